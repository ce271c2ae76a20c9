/*
 * Shows the options of one checkbox-style wrap-up field as a toggleable list and writes the chosen
 * labels back to shared application state. On each resume, resetState clears the item and
 * selection lists. Then refreshData reads the field from application.currentCustomCheckBoxList and
 * looks up its stored value among the current wrap-up's field values. populateListView rebuilds
 * the items, preselecting any option whose text appears in that stored value. Taps go through
 * toggleItem, and the on-screen back button saves the joined labels before setting the wrap-up
 * status and switching the main tab.
 */
package com.elvavia.livechat.activity.chats;

import app.ui.adapter.StatusListAdapter;

import DorveLix.OptionItem;

import app.constants.VerifyErrorCodes;

import app.util.DebugLog;
import app.util.IconTypefaceUtil;
import app.util.SymbolConstants;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elvavia.livechat.activity.BaseActivity;
import com.elvavia.livechat.entity.FieldOption;
import com.elvavia.livechat.entity.CustomFieldSet;
import com.elvavia.livechat.entity.FormField;
import com.livehelp100.livechat.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class WrapUpCheckBoxActivity extends BaseActivity {

	private static final String TAG = WrapUpCheckBoxActivity.class
			.getSimpleName();

	private TextView titleText;
	/**
	 * Holds OptionItem objects whose key is the option's position in checkBoxList.options, as a
	 * string; toggleItem and saveCheckBoxContent use that key as an index into this list, so the
	 * two orders must match.
	 */
	private List items = new ArrayList();

	/**
	 * Holds Integer keys in item order, so the saved string lists labels in option order, not tap
	 * order.
	 */
	private Vector selectedIndexes = new Vector();

	private FormField wrapUpValue;
	private CustomFieldSet checkBoxList;

	private ListView checkBoxListView;
	private StatusListAdapter adapter;
	private View headerView;

	private Button backButton;

	private void toggleItem(int index) {
		OptionItem item = (OptionItem) items.get(index);
		boolean currentFlag = item.isSelected();
		item.setSelected(!currentFlag);

		// Rebuilding from every item's flag keeps the vector sorted and free of duplicates;
		// selecting item 2 and then item 0 yields [0, 2].
		selectedIndexes = new Vector();
		for (OptionItem i : (List<OptionItem>) items) {
			if (i.isSelected()) {
				selectedIndexes.add(Integer.valueOf(i.getKey()));
			}
		}

		adapter.notifyDataSetChanged();
	}

	private void resetState() {
		selectedIndexes.clear();
		items.clear();
	}

	/**
	 * Scans for the value whose fieldId equals the field's id; with no match it logs and returns a
	 * new FormField instead of null.
	 */
	private FormField findWrapUpValue() {
		Vector<FormField> vvalues = application
				.getFieldValue(application.currentWrapupID);

		for (int i = 0; i < vvalues.size(); i++) {
			FormField value = vvalues.get(i);

			if (value.fieldId.equals(checkBoxList.id)) {
				return value;
			}
		}

		DebugLog.logError(TAG,
				"Can't find the value from GB: " + checkBoxList.id);
		return new FormField();
	}

	private void saveCheckBoxContent() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < selectedIndexes.size(); i++) {
			// Each stored key is a valid index into items because both were built from the same
			// options list in populateListView.
			int index = ((Integer) selectedIndexes.get(i)).intValue();
			sb.append(((OptionItem) items.get(index)).getLabel()).append(
					SymbolConstants.bulletSymbol);
		}

		// Drops the separator after the last label. For example, "A⊙B⊙" becomes "A⊙B". With
		// nothing selected the buffer is empty, pos is -1 and nothing is deleted.
		int pos = sb.lastIndexOf(SymbolConstants.bulletSymbol);
		if (pos > 0) {
			sb = sb.delete(pos, sb.length());
		}
		String checkBoxListValues = sb.toString();

		// The result goes onto the same shared object that refreshData reads the field from.
		application.currentCustomCheckBoxList
				.setCheckBoxListContent(checkBoxListValues);

		DebugLog.logDebug(TAG, "checkBoxListValues= " + checkBoxListValues);
	}

	private void refreshData() {
		// refreshData must run after resetState; otherwise populateListView would append the
		// options after the previous items.
		checkBoxList = application.currentCustomCheckBoxList.getViewSField();
		wrapUpValue = findWrapUpValue();
		titleText.setText(checkBoxList.groupName);

		populateListView();
	}

	private void populateListView() {

		Vector oitems = checkBoxList.options;

		for (int i = 0; i < oitems.size(); i++) {

			FieldOption oi = (FieldOption) oitems.elementAt(i);
			// The key is the position i, so options [Yes, No, Maybe] get keys "0", "1" and "2",
			// matching their indexes in the freshly cleared items list.
			OptionItem item = new OptionItem(String.valueOf(i), oi.text,
					R.color.dropdown_list_item_txt);
			if (this.isValueSelected(oi.text)) {
				item.setSelected(true);
				selectedIndexes.add(Integer.valueOf(item.getKey()));
			}

			items.add(item);

		}

		adapter = new StatusListAdapter(this, items);
		checkBoxListView.setAdapter(adapter);
		checkBoxListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// With a header added, position 1 is the first option; taking the adapter's item
				// and parsing its key gives the index into items without subtracting the header.
				OptionItem item = (OptionItem) parent.getAdapter().getItem(
						position);
				WrapUpCheckBoxActivity.this.toggleItem(Integer.parseInt(item
						.getKey()));
			}

		});

	}

	/**
	 * An option counts as selected only if its text exactly equals one of the labels that the
	 * bullet symbol separates in the stored value.
	 */
	private boolean isValueSelected(String value) {
		if (wrapUpValue.value.equals("")) {
			return false;
		}
		String[] selectedLabels = wrapUpValue.value
				.split(SymbolConstants.bulletSymbol);

		for (int i = 0; i < selectedLabels.length; i++) {
			if (selectedLabels[i].equals(value)) {
				return true;
			}
		}

		return false;
	}

	private void setWrapUpStatus() {
		application.wrapupUIStatus = VerifyErrorCodes.CODE_VERIFY_FAILED;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.wrap_up_checkbox);

		// initialize UI
		checkBoxListView = (ListView) super
				.findViewById(R.id.wrapup_checkbox_list);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(this.LAYOUT_INFLATER_SERVICE);
		headerView = inflater.inflate(R.layout.wrap_up_checkbox_header,
				checkBoxListView, false);

		// Added in onCreate, before populateListView sets the adapter in onResume; older ListView
		// versions only accept headers added before the adapter is set. Not selectable, so a tap on
		// it reaches no item listener.
		checkBoxListView.addHeaderView(headerView, null, false);

		backButton = (Button) super.findViewById(R.id.checkbox_back_btn);
		IconTypefaceUtil.applyIconTypeface(this, backButton);
		backButton.setOnClickListener(new BackButtonClickListener());

		titleText = (TextView) super.findViewById(R.id.checkbox_title_txt);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// back button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Sets the status and switches the tab without calling saveCheckBoxContent, so toggles
			// made here are not stored; returning false leaves the key event unhandled.
			try {
				setWrapUpStatus();
				ChatsMainActivity.getInstance().setChatMainTab(6);
			} catch (Exception e) {
			}

			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private class BackButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			try {
				// Saving runs before the status and tab steps; any exception from these steps is
				// swallowed.
				saveCheckBoxContent();
				setWrapUpStatus();
				ChatsMainActivity.getInstance().setChatMainTab(6);
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs on first display and on every return, so clearing first keeps the list
		// from doubling.
		resetState();
		refreshData();
	}

}
