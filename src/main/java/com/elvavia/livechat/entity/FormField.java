/*
 * Holds one form answer and converts it to and from a JSON form whose keys a, b and c carry its
 * id, name and value.
 */
package com.elvavia.livechat.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class FormField
{
    public String fieldId = "-1";
    public String fieldName = "";
    public String value = "";
    public int position;
    public String formFieldId = "";
    public String typeId = "0";
    public String commonFieldId = "";

    /**
     * Absent keys become "" through optString, which replaces the "-1" default of fieldId.
     * position and typeId are not read and keep 0 and "0".
     */
    public static FormField fromJson(JSONObject jsonObj) {
        if (jsonObj == null) return null;

        FormField formField = new FormField();
        formField.fieldId = jsonObj.optString("a");
        formField.fieldName = jsonObj.optString("b");
        formField.value = jsonObj.optString("c");
        formField.formFieldId = jsonObj.optString("formfieldId");
        formField.commonFieldId = jsonObj.optString("commonFieldId");

        return formField;
    }

    /**
     * A JSONException from put is printed, and the object built so far is returned.
     */
    public JSONObject toJson() {
        JSONObject jsonObj = new JSONObject();
        try
        {
            jsonObj.put("a", this.fieldId);
            jsonObj.put("b", this.fieldName);
            jsonObj.put("c", this.value);
            jsonObj.put("id", this.formFieldId);
            jsonObj.put("commonFieldId", this.commonFieldId);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonObj;
    }

    @Override
    public String toString() {
        return null;
    }
}
