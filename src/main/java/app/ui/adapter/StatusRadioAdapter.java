/*
 * Single-choice list rows over OptionItem, showing each label and a check mark that follows the
 * item's isSelected.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

import DorveLix.OptionItem;

/**
 * Single-choice rows over OptionItem: the label, checked when the item is selected.
 */
public class StatusRadioAdapter extends BaseAdapter {
	private Context context;
	private List items;

	public StatusRadioAdapter(Context context, List items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list shows as an empty list.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating with parent and false gives the row the ListView's layout parameters
			// without attaching it; the ListView adds the row itself.
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
		}
		OptionItem item = (OptionItem) items.get(position);
		CheckedTextView text = (CheckedTextView) convertView.findViewById(android.R.id.text1);
		text.setText(item.getLabel());
		// The check state is set from the item on every bind, so a recycled row never keeps the
		// previous item's mark.
		text.setChecked(item.isSelected());
		return convertView;
	}
}
