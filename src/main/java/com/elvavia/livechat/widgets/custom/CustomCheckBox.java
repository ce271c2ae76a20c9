/*
 * Shows one boolean form field as a titled checkbox row with an optional required marker and a
 * bottom divider, and keeps a FormField value in step with the box. Construction inflates the
 * layout and wires the click listener. bind must then attach a field definition and its value
 * object before any click, because clicks write straight into that FormField. After a click the
 * stored text is "true" or "false", and getSFieldValue hands that same object back.
 */
package com.elvavia.livechat.widgets.custom;

import app.util.DebugLog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvavia.livechat.entity.CustomFieldSet;
import com.elvavia.livechat.entity.FormField;
import com.livehelp100.livechat.R;

public class CustomCheckBox extends RelativeLayout implements SFieldWidget {


    private static final String logTag = CustomCheckBox.class.getSimpleName();

    private Context context;

    private CheckBox checkBox;
    private TextView titleView;// Customized Field

    private ImageView neededIcon;// mark the necessary field

    private CustomFieldSet viewField;// object of  FormField -> view
    private FormField fieldValue;// object of  FormField -> field value

    private View divider;

    private void setDividerVisible(boolean flag) {
        if (flag)
            divider.setVisibility(View.VISIBLE);
        else
            divider.setVisibility(View.GONE);
    }

    /**
     * Clicks are routed by view id, so only a click on the checkbox itself updates the value;
     * initView attaches this listener to the checkbox alone.
     */
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.tog_checkbox) {
                onCheckChanged();
            }
        }
    };

    public CustomCheckBox(Context context) {
        super(context);
        initView(context);
    }

    public CustomCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CustomCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // In the layout editor preview the inflation and lookups are skipped, so every view field
        // stays null there.
        if (isInEditMode()) {
            return;
        }

        this.context = context;
        View.inflate(context, R.layout.layout_check_box, this);

        titleView = (TextView) findViewById(R.id.txt_checkbox_title);
        checkBox = (CheckBox) findViewById(R.id.tog_checkbox);
        checkBox.setOnClickListener(clickListener);
        neededIcon = (ImageView) findViewById(R.id.img_check_isneeded);
        // The required marker starts hidden until bind passes the field's required flag to
        // setNeeded.
        neededIcon.setVisibility(View.GONE);
        divider = findViewById(R.id.view_divider);
    }

    /**
     * Reads the state after the click has already toggled it and writes it into the bound
     * FormField, so bind has to run first.
     */
    private void onCheckChanged() {
        boolean isChecked = checkBox.isChecked();
        fieldValue.value = isChecked ? "true" : "false";
        DebugLog.logDebug(logTag, "The checkbox status: " + fieldValue.value);
    }

    private void setCheckBoxTitle(String content) {
        titleView.setText(content);
    }

    private void setNeeded(boolean needed) {

        if (needed) {
            neededIcon.setVisibility(View.VISIBLE);
        } else {
            neededIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps references to both arguments, not copies, so later clicks change the caller's
     * FormField.
     */
    public void bind(CustomFieldSet viewField, FormField fieldValue) {
        this.viewField = viewField;
        this.fieldValue = fieldValue;
        // the value belongs to another field: take over this field's data and reset it to "false"
        if (!fieldValue.fieldId.equals(viewField.id)){
            DebugLog.logDebug(logTag,"init the fieldValue= "+this.fieldValue.fieldId +"; "+this.viewField.id);
            this.fieldValue.fieldId = this.viewField.id;
            this.fieldValue.fieldName = this.viewField.groupName;
            this.fieldValue.value = "false";
            this.fieldValue.position = this.viewField.order;
            this.fieldValue.commonFieldId = this.viewField.commonFieldId;
        }

        setNeeded(viewField.required);
        // The divider is hidden when the definition's visible flag is true and shown when it is
        // false.
        setLastOne(viewField.visible);
        // The title comes from the value object, which holds the definition's groupName after
        // re-keying.
        setCheckBoxTitle(this.fieldValue.fieldName);
        boolean isChecked = false ;
        // Only the exact text "false" leaves the box unchecked; any other value, such as "true" or
        // "TRUE", checks it.
        if(!this.fieldValue.value.equals("false")){
            isChecked = true;
        }

        // setChecked does not fire the click listener, so binding never rewrites the stored value.
        checkBox.setChecked(isChecked);
    }


    @Override
    public FormField getSFieldValue() {
        return fieldValue;
    }

    @Override
    public CustomFieldSet getViewSField() {
        return viewField;
    }

    @Override
    public void requestInputFocus() {
        checkBox.requestFocus();
    }

    public void setLastOne(boolean isLastOne) {
        setDividerVisible(!isLastOne);
    }
}
