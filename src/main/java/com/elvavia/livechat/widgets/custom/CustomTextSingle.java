/*
 * Single-line text form field: it inflates a layout with a title, a required-field icon, an edit
 * box and a divider, and bindField ties it to a field definition and a value object. Every text
 * change is copied into that value object, so callers read the user's input through getSFieldValue
 * without polling the view. bindField must run before the user can type, because the value object
 * is null until then.
 */
package com.elvavia.livechat.widgets.custom;

import app.util.DebugLog;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvavia.livechat.entity.CustomFieldSet;
import com.elvavia.livechat.entity.FormField;
import com.livehelp100.livechat.R;

public class CustomTextSingle extends RelativeLayout implements SFieldWidget{

    private static final String TAG = CustomTextSingle.class.getSimpleName();
    private TextView title;
    private ImageView neededIcon;
    private EditText editText;
    private Context context;
    /**
     * Value object shared with the caller; the watcher writes into it in place.
     */
    private FormField sFieldValue;

    private CustomFieldSet viewSField;

    private View viewDivider;

    public CustomTextSingle(Context context) {
        super(context);
        init(context);
    }

    public CustomTextSingle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomTextSingle(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void setDividerVisible(boolean isVisible) {
        if (isVisible)
            viewDivider.setVisibility(VISIBLE);
        else
            viewDivider.setVisibility(GONE);

    }

    private void init(Context context){
        // In the layout editor nothing is inflated and every child view stays null.
        if (isInEditMode())
            return;
        this.context = context;
        View inflatedLayout = View.inflate(context, R.layout.layout_text_single, this);
        title = inflatedLayout.findViewById(R.id.txt_single_title);

        neededIcon = inflatedLayout.findViewById(R.id.img_single_isneeded);
        // Hidden until bindField reports the field as required.
        neededIcon.setVisibility(View.GONE);

        editText = inflatedLayout.findViewById(R.id.txt_single_content);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each edit, including the setText in bindField, so the bound value
                // follows the box.
                String v = s.toString();
                sFieldValue.value = v;
            }
        });

        viewDivider = inflatedLayout.findViewById(R.id.view_divider);
    }

    private void setNeeded(boolean isNeeded) {
        if (isNeeded)
            neededIcon.setVisibility(VISIBLE);
        else
            neededIcon.setVisibility(GONE);
    }

    private void setTextSingleTitle(String titleString) {
        title.setText(titleString);
    }

    @Override
    public FormField getSFieldValue() {
        return sFieldValue;
    }

    /**
     * Reads the box directly, while getSFieldValue returns the bound object the watcher keeps in
     * step.
     */
    public String getText() {
        return editText.getText().toString();
    }

    @Override
    public CustomFieldSet getViewSField() {
        return viewSField;
    }

    public void bindField(CustomFieldSet sField, FormField fieldValue) {
        this.viewSField = sField;
        this.sFieldValue = fieldValue;

        // A value whose id differs from the definition is treated as new: it takes the
        // definition's id, groupName as its name and order as its position. A matching value keeps
        // its stored name and position, and the title then shows that stored name.
        if (this.sFieldValue.fieldId != this.viewSField.id) {
            DebugLog.logDebug(TAG, "init the fieldValue= " + this.sFieldValue.fieldId + "; " + this.viewSField.id);
            this.sFieldValue.fieldId = this.viewSField.id;
            this.sFieldValue.fieldName = this.viewSField.groupName;
            this.sFieldValue.position = this.viewSField.order;
        }
        // Copied on every bind, whether or not the ids matched.
        this.sFieldValue.commonFieldId = this.viewSField.commonFieldId;

        setNeeded(sField.required);
        // The divider is shown only when visible is false.
        setLastOne(sField.visible);
        setTextSingleTitle(this.sFieldValue.fieldName);
        // Runs after sFieldValue is assigned, so the watcher it triggers writes into the new value
        // object.
        editText.setText(this.sFieldValue.value);

    }

    @Override
    public void requestInputFocus() {
        editText.requestFocus();
        InputMethodManager imManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state, so it opens when hidden and closes if already
        // shown.
        imManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void setLastOne(boolean b) {
        setDividerVisible(!b);
    }
}
