/*
 * Builds an OfflineMessage, a message left by a visitor, from either of two JSON shapes.
 * parseCompactJson maps single-letter keys directly to fields and reads form fields and custom
 * variables from separate arrays. parseJson reads named keys and nested department and
 * autoInvitation objects. It then splits one fieldResults array into form fields and custom
 * variables by formType. Both return null for a null input, fill text through optString so a
 * missing key becomes "", and leave both Vectors non-null. Dates use parseMsDate in the compact
 * shape and parseIsoDate in the full one.
 */
package com.elvavia.livechat.entity;

import java.util.Date;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineMessage {
    /**
     * FormField objects for the message form's answers.
     */
    public Vector formFields;
    /**
     * CustomVariable objects.
     */
    public Vector customVariables;

    public Date createdTime;
    public String name;
    public String company;
    public String phone;
    public String email;
    public String subject;
    public String message;
    public String departmentName;
    public String attachmentFileName;
    public String source;
    public String autoInvitation;

    public String requestingPageTitle;
    public String requestingPageUrl;

    /**
     * Keys a to m hold the scalar fields in declaration order, n the form fields and u the custom
     * variables. A wrong-typed array entry makes getJSONObject throw JSONException, which reaches
     * the caller.
     */
    public static OfflineMessage parseCompactJson(JSONObject jsonObj) throws JSONException {
        if (jsonObj == null) return null;

        OfflineMessage offlineMessage = new OfflineMessage();
        // The compact shape carries createdTime for parseMsDate.
        offlineMessage.createdTime = app.util.JsonUtil.parseMsDate(jsonObj.opt("a"));
        offlineMessage.name = jsonObj.optString("b");
        offlineMessage.company = jsonObj.optString("c");
        offlineMessage.phone = jsonObj.optString("d");
        offlineMessage.email = jsonObj.optString("e");
        offlineMessage.subject = jsonObj.optString("f");
        offlineMessage.message = jsonObj.optString("g");
        offlineMessage.departmentName = jsonObj.optString("h");
        offlineMessage.attachmentFileName = jsonObj.optString("i");
        offlineMessage.source = jsonObj.optString("j");
        offlineMessage.autoInvitation = jsonObj.optString("k");
        offlineMessage.requestingPageTitle = jsonObj.optString("l");
        offlineMessage.requestingPageUrl = jsonObj.optString("m");

        // A missing "n" array still leaves an empty Vector, so callers can iterate without a null
        // check.
        JSONArray formFieldsJson = app.util.JsonUtil.getJsonArray(jsonObj, "n");
        offlineMessage.formFields = new Vector();
        if (formFieldsJson != null) {
            for (int i = 0; i < formFieldsJson.length(); i++) {
                offlineMessage.formFields.addElement(FormField.fromJson(formFieldsJson.getJSONObject(i)));
            }
        }

        // Custom variables are decoded in array order by CustomVariable.fromJson.
        JSONArray customVariablesJson = app.util.JsonUtil.getJsonArray(jsonObj, "u");
        offlineMessage.customVariables = new Vector();
        if (customVariablesJson != null) {
            for (int i = 0; i < customVariablesJson.length(); i++) {
                offlineMessage.customVariables.addElement(CustomVariable.fromJson(customVariablesJson.getJSONObject(i)));
            }
        }

        return offlineMessage;
    }

    /**
     * Department and auto-invitation are nested objects here, read by name and defaulting to ""
     * when absent. The page URL key is spelled "requestingPageURL" in this shape.
     */
    public static OfflineMessage parseJson(JSONObject jsonObj) throws JSONException{
        if(jsonObj==null){
            return null;
        }

        OfflineMessage offlineMessage = new OfflineMessage();
        offlineMessage.createdTime = app.util.JsonUtil.parseIsoDate(jsonObj.opt("createdTime"));
        offlineMessage.name = jsonObj.optString("name");
        offlineMessage.company = jsonObj.optString("company");
        offlineMessage.phone = jsonObj.optString("phone");
        offlineMessage.email = jsonObj.optString("email");
        offlineMessage.subject = jsonObj.optString("subject");
        offlineMessage.message = jsonObj.optString("message");
        // Set to "" first so a missing or non-object department yields "" rather than null.
        offlineMessage.departmentName = "";
        JSONObject departmentJsonObj = jsonObj.optJSONObject("department");
        if(departmentJsonObj!=null){
            offlineMessage.departmentName = departmentJsonObj.optString("name");
        }
        offlineMessage.attachmentFileName = jsonObj.optString("attachmentFileName");
        offlineMessage.source = jsonObj.optString("source");
        offlineMessage.autoInvitation = "";
        JSONObject autoInvitationJsonObj = jsonObj.optJSONObject("autoInvitation");
        if(autoInvitationJsonObj!=null){
            offlineMessage.autoInvitation = autoInvitationJsonObj.optString("name");
        }
        offlineMessage.requestingPageTitle = jsonObj.optString("requestingPageTitle");
        offlineMessage.requestingPageUrl = jsonObj.optString("requestingPageURL");

        // read from fieldResults array.
        // OfflineMessageFields, CustomVariables
        offlineMessage.formFields = new Vector();
        // Both vectors are created before the loop so they stay non-null when fieldResults is
        // missing.
        offlineMessage.customVariables = new Vector();

        JSONArray fieldResults = jsonObj.optJSONArray("fieldResults");
        if(fieldResults!=null){
            for(int i=0;i<fieldResults.length();++i){
                // A non-object entry makes getJSONObject throw JSONException and ends the parse.
                JSONObject fieldResult = (JSONObject)fieldResults.getJSONObject(i);
                String formType = fieldResult.optString("formType");
                String fieldId = fieldResult.optString("fieldId");
                String fieldName = fieldResult.optString("fieldName");
                JSONArray values = fieldResult.optJSONArray("value");
                String valueStr = "";
                // Multi-valued answers are joined with commas: ["x","y"] gives "x,y", and an empty
                // array or a value that is missing or not an array gives "".
                if(values!=null){
                    for(int j = 0; j < values.length(); ++j){
                        valueStr += values.optString(j) + ",";
                    }
                }
                if(valueStr.length()>0)
                    valueStr = valueStr.substring(0,valueStr.length()-1);

                FormField formField = new FormField();
                formField.fieldId = fieldId;
                formField.fieldName = fieldName;
                formField.value = valueStr;
                // formType is compared in lower case, so "OfflineMessage" matches. A missing
                // formType becomes "", and any other type, such as a chat form's, is dropped.
                switch(formType.toLowerCase()){
                    case "offlinemessage":
                        offlineMessage.formFields.addElement(formField);
                    break;
                    // Keeps only the field name and the joined value. {fieldName "ref", value
                    // ["a","b"]} becomes name "ref", value "a,b".
                    case "customvariable":
                        CustomVariable customVariable = new CustomVariable();
                        customVariable.name = formField.fieldName;
                        customVariable.value = formField.value;
                        offlineMessage.customVariables.addElement(customVariable);
                    break;
                }
            }
        }

        return offlineMessage;
    }
}
