/*
 * Lets form code read a widget's bound value and field definition, and focus its input.
 */
package com.elvavia.livechat.widgets.custom;

import com.elvavia.livechat.entity.CustomFieldSet;
import com.elvavia.livechat.entity.FormField;

public interface SFieldWidget {

     FormField getSFieldValue();

    CustomFieldSet getViewSField();

    void requestInputFocus();
}
