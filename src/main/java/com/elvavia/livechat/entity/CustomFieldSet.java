/*
 * Decodes one custom field definition from a JSON object with short keys. It includes an optional
 * list of options, and FieldOption.fromJson builds each element of that list.
 */
package com.elvavia.livechat.entity;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.DebugLog;

// custom field sets
public class CustomFieldSet
{
    /**
     * Log tag passed to DebugLog, assigned once in the static initializer.
     */
    private static final String tag;

    public String id;
    public String groupName;
    public String commonFieldId;
    public int order;
    public boolean required;
    public Vector options;  // when there are options
    public boolean visible = false;

    public static CustomFieldSet fromJson(JSONObject j) throws JSONException{
        // The input is logged before the null check, so a null object is logged too before null is
        // returned.
        DebugLog.logDebug(tag, "SField: " + j);
        if( j == null ) {
            return null;
        }

        CustomFieldSet f = new CustomFieldSet();
        f.id = j.optString("a");
        f.commonFieldId = j.optString("commonFieldId");
        f.order = j.optInt("b");
        f.required = j.optBoolean("c");
        f.groupName = j.optString("d");

        // Options are built only when "e" is present and not JSON null; otherwise options stays
        // null. Each element must be a JSON object, or getJSONObject throws.
        if(!j.isNull("e")){
            JSONArray os = j.optJSONArray("e");
            f.options = new Vector();
            for(int i = 0 ; i <  os.length(); i++){
                f.options.addElement(FieldOption.fromJson(os.getJSONObject(i)));
            }

        }
        return f;
    }

    static {
        tag = "OOoO\u017dOOoO\u08d7\u017d";
    }


}
