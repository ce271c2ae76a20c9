/*
 * Shows a titled drop-down form field and records the chosen option in a FormField. bind copies
 * the field definition into the FormField and calls loadOptions, which builds one OptionItem per
 * option, keyed by its position. loadOptions also attaches a click listener that opens a
 * StatusDialog listing those items. Picking an item calls selectItem, which marks it, shows its
 * label and writes the label and option value back through refreshSelection. setListType must be
 * called before bind, because loadOptions picks the listener then, and setParent must be called
 * before the first click, because the dialog is built on parentContext.
 */
package com.elvavia.livechat.widgets.custom;

import DorveLix.OptionItem;

import app.util.DebugLog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvavia.livechat.entity.CustomFieldSet;
import com.elvavia.livechat.entity.FieldOption;
import com.elvavia.livechat.entity.FormField;
import com.elvavia.livechat.widgets.StatusDialog;
import com.livehelp100.livechat.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CustomDropDownList extends RelativeLayout implements SFieldWidget {
    private static final String TAG = CustomDropDownList.class.getSimpleName();

    private TextView titleText;
    private ImageView neededIcon;
    private RelativeLayout selectLayout;
    private TextView selectText;
    private View dividerView;

    private int listType;

    private CustomFieldSet sField;
    private FormField fieldValue;
    /**
     * Stays -1 until the user picks an item in the dialog, so getSelectedField and
     * refreshSelection are only meaningful after a pick.
     */
    private int selectedIndex = -1;

    private Vector<FieldOption> fieldOptions;
    private List<OptionItem> items = new ArrayList<>();

    private Context parentContext;
    private StatusDialog dialog;
    private Context context;

    public void setParent(Context parent) {
        this.parentContext = parent;
    }

    /**
     * Item keys are position strings, so index 2 selects the item keyed "2"; every other item is
     * cleared first so that only one item stays marked.
     */
    private void selectItem(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        for (OptionItem i : items) {
            if (i.isSelected()) {
                i.setSelected(false);
            }
            if (i.getKey().equals(String.valueOf(this.selectedIndex))) {
                i.setSelected(true);
            }
        }
        refreshSelection();
    }

    public CustomDropDownList(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        // In the layout editor nothing is inflated, so every view field stays null there.
        if (isInEditMode()) {
            return;
        }
        this.context = context;
        // The layout is inflated with this view as its parent, so the child views are attached
        // directly to the widget.
        View view = View.inflate(context, R.layout.layout_drop_down_list, this);
        titleText = (TextView) view.findViewById(R.id.txt_drop_down_title);
        neededIcon = (ImageView) view.findViewById(R.id.img_drop_down_isneeded);
        selectLayout = (RelativeLayout) view.findViewById(R.id.lly_drop_down_select);
        selectText = (TextView) view.findViewById(R.id.txt_drop_down_select);
        dividerView = view.findViewById(R.id.view_divider);

        neededIcon.setVisibility(View.GONE);
    }

    private void refreshSelection() {
        // items and fieldOptions stay index-aligned because loadOptions builds item i from option
        // i, so the same index reads the label and the option value.
        String itemTxt = items.get(selectedIndex).getLabel();
        DebugLog.logDebug(TAG, "The dropDown selected: " + itemTxt + "; index=" + selectedIndex);
        selectText.setText(itemTxt);
        // The FormField keeps the visible label as value and the option's own value as typeId.
        fieldValue.value = itemTxt;
        final FieldOption option = fieldOptions.get(selectedIndex);
        fieldValue.typeId = option.value;
    }

    public CustomDropDownList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CustomDropDownList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void setDividerVisible(boolean visible) {
        if (visible) {
            dividerView.setVisibility(View.VISIBLE);
        } else {
            dividerView.setVisibility(View.GONE);
        }
    }

    private void setDropDownListListener(OnClickListener listener) {
        selectLayout.setOnClickListener(listener);
    }

    private void setDropdownListTitle(String title) {
        titleText.setText(title);
    }

    private void setNeeded(boolean isNeeded) {
        if (isNeeded) {
            neededIcon.setVisibility(View.VISIBLE);
        } else {
            neededIcon.setVisibility(View.GONE);
        }
    }

    public void loadOptions(Vector<FieldOption> options) {
        this.fieldOptions = options;
        for (int i = 0; i < options.size(); i++) {
            FieldOption op = options.elementAt(i);
            // The key is the option's position as text, which the dialog callbacks parse back into
            // the index for selectItem.
            OptionItem item = new OptionItem(String.valueOf(i), op.text, R.color.dropdown_list_item_txt);
            items.add(item);
        }
        // A listType of 2 opens a plain dialog; any other value uses the dialog that is also given
        // listType.
        if (listType == 2) {
            setDropDownListListener(new ListClickListener());
        } else {
            setDropDownListListener(new TypedListDialogClickListener());
        }
    }

    public void bind(CustomFieldSet dropDownListSField, FormField fieldValue) {
        this.sField = dropDownListSField;
        this.fieldOptions = dropDownListSField.options;
        this.fieldValue = fieldValue;
        // The FormField's id, name and position are only reset when it belongs to another field; a
        // FormField already bound to this field keeps its own name and position.
        if (fieldValue.fieldId != dropDownListSField.id) {
            DebugLog.logDebug(TAG, "init the fieldValue= " + this.fieldValue.fieldId + "; " + sField.id);
            this.fieldValue.fieldId = sField.id;
            this.fieldValue.fieldName = sField.groupName;
            this.fieldValue.position = sField.order;
        }
        this.fieldValue.commonFieldId = sField.commonFieldId;
        setNeeded(dropDownListSField.required);
        loadOptions(dropDownListSField.options);
        setLastOne(dropDownListSField.visible);
        // The title comes from the FormField's name, so it only matches groupName when the
        // FormField was just reset above.
        setDropdownListTitle(this.fieldValue.fieldName);
        // Shows the previously stored value without choosing an index, so selectedIndex stays -1
        // until the user picks again.
        selectText.setText(this.fieldValue.value);
    }

    public Vector<FieldOption> getFieldOptions() {
        return fieldOptions;
    }

    public int getListType() {
        return listType;
    }

    /**
     * 获得选择的值；
     */
    @Override
    public FormField getSFieldValue() {
        return fieldValue;
    }

    public FieldOption getSelectedField() {
        return fieldOptions.elementAt(selectedIndex);

    }

    @Override
    public CustomFieldSet getViewSField() {
        return sField;
    }

    @Override
    public void requestInputFocus() {
        selectLayout.requestFocus();
    }

    public void setFieldOptions(Vector<FieldOption> fieldOptions) {
        this.fieldOptions = fieldOptions;
    }

    /**
     * The divider is shown for every field except the last one, so passing true hides it.
     */
    public void setLastOne(boolean isOne) {
        setDividerVisible(!isOne);
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    public void setSelectText(String selectText) {
        this.selectText.setText(selectText);
    }

    private class ListClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // The dialog is kept in a field so that the item callback can dismiss it after a
            // choice.
            dialog = new StatusDialog.StatusDialogBuilder(parentContext).setTitle(sField.groupName).setItems(items, new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    selectItem(Integer.parseInt(items.get(position).getKey()));
                    dialog.dismiss();
                }

            }).create();
            dialog.show();
        }

    }

    private class TypedListDialogClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Same flow as ListClickListener, except the builder also receives listType.
            dialog = new StatusDialog.StatusDialogBuilder(parentContext).setTitle(sField.groupName).setListType(listType).setItems(items, new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    selectItem(Integer.parseInt(items.get(position).getKey()));
                    dialog.dismiss();
                }

            }).create();
            dialog.show();
        }

    }

}
