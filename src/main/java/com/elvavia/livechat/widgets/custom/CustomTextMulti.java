/*
 * Shows a titled multi-line text field and keeps a bound FormField in step with what the user
 * types. bind copies the field definition into the FormField and fills the editor with its stored
 * value. A TextWatcher set up in initView then writes every edit back into that FormField's value.
 * bind has to run before any text is entered, because the watcher writes into fieldValue.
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

public class CustomTextMulti extends RelativeLayout implements SFieldWidget {
    private static final String TAG = CustomTextMulti.class.getSimpleName();

    private TextView titleText;
    private ImageView neededIcon;
    private EditText contentEdit;
    private View dividerView;

    private FormField fieldValue;
    private CustomFieldSet sField;
    private Context context;

    /**
     * The divider sits below the field and is hidden for the last field in the form.
     */
    private void setDividerVisible(boolean visible) {
        if (visible) {
            dividerView.setVisibility(View.VISIBLE);
        } else {
            dividerView.setVisibility(View.GONE);
        }
    }

    public CustomTextMulti(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        if (isInEditMode()) {
            return;
        }
        this.context = context;
        View view = View.inflate(context, R.layout.layout_text_multi, this);
        titleText = (TextView) view.findViewById(R.id.txt_single_title);
        neededIcon = (ImageView) view.findViewById(R.id.img_single_isneeded);
        contentEdit = (EditText) view.findViewById(R.id.txt_single_content);
        dividerView = view.findViewById(R.id.view_divider);

        neededIcon.setVisibility(View.GONE);
        // Only afterTextChanged does work: it copies the complete text into fieldValue.value after
        // each edit, so getSFieldValue always reflects the editor.
        contentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String val = s.toString();
                fieldValue.value = val;
            }
        });
    }

    public CustomTextMulti(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CustomTextMulti(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void setNeeded(boolean isNeeded) {
        if (isNeeded) {
            neededIcon.setVisibility(View.VISIBLE);
        } else {
            neededIcon.setVisibility(View.GONE);
        }
    }

    private void setTextMultiTitle(String title) {
        titleText.setText(title);
    }

    @Override
    public FormField getSFieldValue() {
        return fieldValue;
    }

    public String getText() {
        return contentEdit.getText().toString();
    }

    @Override
    public CustomFieldSet getViewSField() {
        return sField;
    }

    /**
     * fieldValue is assigned before setText further down, so the watcher fired by that setText
     * writes into the FormField being bound.
     */
    public void bind(CustomFieldSet singleLineSField, FormField fieldValue) {
        this.sField = singleLineSField;
        this.fieldValue = fieldValue;
        // The FormField's id, name and position are reset only when it came from a different
        // field; commonFieldId is copied in every case.
        if (fieldValue.fieldId != singleLineSField.id) {
            DebugLog.logDebug(TAG, "init the fieldValue= " + this.fieldValue.fieldId + "; " + sField.id);
            this.fieldValue.fieldId = sField.id;
            this.fieldValue.fieldName = sField.groupName;
            this.fieldValue.position = sField.order;
        }
        this.fieldValue.commonFieldId = sField.commonFieldId;
        setNeeded(singleLineSField.required);
        setLastOne(singleLineSField.visible);
        // The title always uses groupName, even when the FormField keeps a different name.
        setTextMultiTitle(singleLineSField.groupName);
        contentEdit.setText(this.fieldValue.value);
    }

    @Override
    public void requestInputFocus() {
        contentEdit.requestFocus();
        // Besides moving focus to the editor, this asks the input method service to bring up the
        // soft keyboard with the SHOW_FORCED flag.
        InputMethodManager inputManager = (InputMethodManager) contentEdit.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Passing true hides the divider, so only the last field in the form is shown without one.
     */
    public void setLastOne(boolean isLastOne) {
        setDividerVisible(!isLastOne);
    }

}
