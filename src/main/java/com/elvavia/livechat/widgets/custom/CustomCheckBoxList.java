/*
 * Shows a multi-choice form field as a titled row whose text lists the chosen options, with a
 * required marker and a bottom divider. bind attaches the field definition and its FormField, then
 * displays the stored value with its separators turned into commas. The widget holds no option
 * controls. setCheckBoxListContent is how a new choice is both shown and written back to the bound
 * FormField.
 */
package com.elvavia.livechat.widgets.custom;

import app.util.DebugLog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvavia.livechat.entity.CustomFieldSet;
import com.elvavia.livechat.entity.FormField;
import com.livehelp100.livechat.R;

public class CustomCheckBoxList extends RelativeLayout implements SFieldWidget {


    private static final String logTag = CustomCheckBoxList.class.getSimpleName();

    private Context context;

    private RelativeLayout textArea;

    private TextView titleView;// Customized Field
    private TextView contentView;// To show the value of the checkbox list, which selected


    private ImageView neededIcon;// mark the necessary field

    private CustomFieldSet viewField;// object of  FormField -> view
    private FormField fieldValue;// object of  FormField -> field value

    private View divider;
    private void setDividerVisible(boolean flag){
        if (flag)
            divider.setVisibility(View.VISIBLE);
        else
            divider.setVisibility(View.GONE);
    }

    public CustomCheckBoxList(Context context) {
        super(context);
        initView(context);
    }

    public CustomCheckBoxList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CustomCheckBoxList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // In the layout editor preview the lookups are skipped, so all view fields stay null
        // there.
        if (isInEditMode()) {
            return;
        }

        this.context = context;
        View.inflate(context, R.layout.layout_checkbox_list, this);

        // textArea is kept only as the focus target for requestInputFocus.
        textArea = (RelativeLayout) findViewById(R.id.lly_txt_area);
        titleView = (TextView) findViewById(R.id.txt_tags_title);
        contentView = (TextView) findViewById(R.id.txt_tags_content);
        neededIcon = (ImageView) findViewById(R.id.img_tags_isneeded);
        neededIcon.setVisibility(View.GONE);
        divider = findViewById(R.id.view_divider);

    }


    // shows the '\u2299' separators between the selected options as commas
    private String formatContent(String content){
        // replaceAll takes a regex, but this separator is not a regex metacharacter, so each
        // occurrence is replaced literally.
        content =content.replaceAll("\u2299",",");
        return content;
    }

    private void setCheckBoxListTitle(String content) {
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
     * Stores references to both arguments, so re-keying and later setCheckBoxListContent calls
     * change the caller's FormField.
     */
    public void bind(CustomFieldSet viewField, FormField fieldValue) {
        this.viewField = viewField;
        this.fieldValue = fieldValue;
        // the value belongs to another field: take over this field's data
        if (!fieldValue.fieldId.equals(viewField.id)){
            DebugLog.logDebug(logTag,"init the fieldValue= "+this.fieldValue.fieldId +"; "+this.viewField.id);
            this.fieldValue.fieldId = this.viewField.id;
            this.fieldValue.fieldName = this.viewField.groupName;
            this.fieldValue.position = this.viewField.order;
            // Unlike CustomCheckBox, the value is not reset here, so the existing selection text
            // is kept.
            this.fieldValue.commonFieldId = this.viewField.commonFieldId;
        }

        setNeeded(viewField.required);
        // As in CustomCheckBox, the divider is hidden when the definition's visible flag is true.
        setLastOne(viewField.visible);
        setCheckBoxListTitle(this.fieldValue.fieldName);
        // Only the displayed text gets commas; the stored value keeps its separators.
        String content = formatContent(this.fieldValue.value);
        contentView.setText(content);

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
        textArea.requestFocus();
    }


    /**
     * Needs bind to have run first, since it writes into the bound FormField.
     */
    public void setCheckBoxListContent(String content) {
        String text = formatContent(content);
        DebugLog.logDebug(logTag,"setCheckBoxListContent= "+text);
        contentView.setText(text);
        fieldValue.value = content;
    }

    /**
     * Hides the divider for the last row and shows it otherwise.
     */
    public void setLastOne(boolean isLastOne) {
        setDividerVisible(!isLastOne);
    }
}
