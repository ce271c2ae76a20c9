/*
 * Turns one chat's JSON into a ChatTranscript in one of two shapes. parseCompactJson reads
 * single-letter keys and typed arrays. parseChatJson reads named keys, nested objects and one
 * mixed fieldResults array. Both return null for a null input and otherwise build a new instance.
 * Text values come through optString, so a missing key yields "" rather than null. Dates go
 * through separate JsonUtil parsers: millisecond values for the compact shape, ISO strings for the
 * full one. The two message strings go to different TranscriptLine parsers.
 */
package com.elvavia.livechat.entity;

import java.util.Date;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flat view of one chat, filled from either the compact single-letter payload or the full named
 * payload. Both parsers give every Vector field a fresh instance, except messages, which comes
 * from TranscriptLine.
 */
public class ChatTranscript {
    public String name;
    public String email;
    public String company;
    public String phone;
    public String productService;
    public String wrapupComment;
    public String wrapupCategories;
    public Date startTime;
    public Date endTime;
    /**
     * Agent names as Strings: copied as-is in the compact shape, taken from each entry's agent
     * displayName in the full shape.
     */
    public Vector chatAgents;
    public Vector messages;
    /**
     * Attachment names as Strings.
     */
    public Vector attachments;
    public String department;
    public String source;
    public String autoInvitation;
    public String requestingPageUrl;
    public String requestingPageTitle;
    /**
     * FormField objects; only the compact parser fills this, while parseChatJson leaves it empty
     * and sorts answers into the three typed vectors instead.
     */
    public Vector formFields;
    /**
     * CustomVariable objects.
     */
    public Vector customVariables;
    public Vector wrapupFields;
    public Vector preChatFields;
    public Vector postChatFields;
    public String ratingGrade;
    public String ratingComment;

    public String campaignId;
    /**
     * Set only by parseChatJson; the compact parser leaves botId and wrapupCategories null.
     */
    public String botId;

    /**
     * Each single-letter key maps to one field. Every array key that is missing ends up as an
     * empty Vector, never null. A wrong-typed array entry makes getJSONObject throw JSONException,
     * which reaches the caller.
     */
    public static ChatTranscript parseCompactJson(JSONObject jsonObj) throws JSONException {
        if (jsonObj == null) return null;

        ChatTranscript transcript = new ChatTranscript();
        transcript.name = jsonObj.optString("a");
        transcript.email = jsonObj.optString("b");
        transcript.company = jsonObj.optString("c");
        transcript.phone = jsonObj.optString("d");
        transcript.productService = jsonObj.optString("e");
        transcript.wrapupComment = jsonObj.optString("f");
        // The compact shape carries dates for parseMsDate, unlike the ISO strings read by
        // parseChatJson.
        transcript.startTime = app.util.JsonUtil.parseMsDate(jsonObj.opt("g"));
        transcript.endTime = app.util.JsonUtil.parseMsDate(jsonObj.opt("h"));
        JSONArray chatAgents = jsonObj.optJSONArray("i");
        transcript.chatAgents = new Vector();
        if (chatAgents != null) {
            for (int i = 0; i < chatAgents.length(); i++) {
                transcript.chatAgents.addElement(chatAgents.getString(i));
            }
        }
        // The message text under "k" is handed to TranscriptLine.parseMessages, and the Vector it
        // returns is stored as is.
        transcript.messages = TranscriptLine.parseMessages(jsonObj.optString("k"));
        JSONArray customVariables = app.util.JsonUtil.getJsonArray(jsonObj, "l");
        transcript.attachments = new Vector();
        if (customVariables != null) {
            for (int i = 0; i < customVariables.length(); i++) {
                transcript.attachments.addElement(customVariables.getString(i));
            }
        }
        transcript.department = jsonObj.optString("m");
        transcript.source = jsonObj.optString("n");
        transcript.autoInvitation = jsonObj.optString("o");
        transcript.requestingPageUrl = jsonObj.optString("p");
        transcript.requestingPageTitle = jsonObj.optString("q");
        JSONArray formFields = app.util.JsonUtil.getJsonArray(jsonObj, "r");
        transcript.formFields = new Vector();
        if (formFields != null) {
            for (int i = 0; i < formFields.length(); i++) {
                transcript.formFields.addElement(FormField.fromJson(formFields.getJSONObject(i)));
            }
        }
        transcript.ratingGrade = jsonObj.optString("s");
        transcript.ratingComment = jsonObj.optString("t");

        // Custom variables are decoded one object at a time by CustomVariable.fromJson, keeping
        // array order.
        JSONArray customVariableJsons = app.util.JsonUtil.getJsonArray(jsonObj, "u");
        transcript.customVariables = new Vector();
        if (customVariableJsons != null) {
            for (int i = 0; i < customVariableJsons.length(); i++) {
                transcript.customVariables.addElement(CustomVariable.fromJson(customVariableJsons.getJSONObject(i)));
            }
        }
        // WrapupFields, PreChatFields, PostChatFields
        JSONArray wrapupFieldResultsJsons = app.util.JsonUtil.getJsonArray(jsonObj, "w");
        transcript.wrapupFields = new Vector();
        if (wrapupFieldResultsJsons != null) {
            for (int i = 0; i < wrapupFieldResultsJsons.length(); i++) {
                transcript.wrapupFields.addElement(FormField.fromJson(wrapupFieldResultsJsons.getJSONObject(i)));
            }
        }

        JSONArray preFieldResultsJsons = app.util.JsonUtil.getJsonArray(jsonObj, "r");
        transcript.preChatFields = new Vector();
        if (preFieldResultsJsons != null) {
            for (int i = 0; i < preFieldResultsJsons.length(); i++) {
                transcript.preChatFields.addElement(FormField.fromJson(preFieldResultsJsons.getJSONObject(i)));
            }
        }

        JSONArray postFieldResultsJsons = app.util.JsonUtil.getJsonArray(jsonObj, "v");
        transcript.postChatFields = new Vector();
        if (postFieldResultsJsons != null) {
            for (int i = 0; i < postFieldResultsJsons.length(); i++) {
                transcript.postChatFields.addElement(FormField.fromJson(postFieldResultsJsons.getJSONObject(i)));
            }
        }

        // An absent "x" gives "".
        transcript.campaignId = jsonObj.optString("x");

        return transcript;
    }

    /**
     * Values that live in nested objects (chatWrapup, department, autoInvitation, postChatSurvey)
     * are first set to "". A missing node then leaves an empty string instead of null. Form
     * answers of every kind arrive mixed in fieldResults and are sorted by formType.
     */
    public static ChatTranscript parseChatJson(JSONObject jsonObj) throws JSONException{
        if (jsonObj == null) {
            return null;
        }

        ChatTranscript transcript = new ChatTranscript();

        transcript.name = jsonObj.optString("preChatName");
        transcript.email = jsonObj.optString("preChatEmail");
        transcript.company = jsonObj.optString("preChatCompany");
        transcript.phone = jsonObj.optString("preChatPhone");
        transcript.productService = jsonObj.optString("preChatProductService");

        transcript.wrapupComment="";
        JSONObject wrapupJson = jsonObj.optJSONObject("chatWrapup");
        if(wrapupJson!=null)
            transcript.wrapupComment = wrapupJson.optString("comment");

        // Option names from all groups are joined in order with commas. Groups [{options
        // A,B},{options C}] give "A,,B"-free "A,B,C", and an option without a name adds an empty
        // slot, as in "A,,C".
        transcript.wrapupCategories = "";
        JSONArray wrapupCategoryGroups = jsonObj.optJSONArray("wrapupCategoryGroups");
        if(wrapupCategoryGroups!=null){
            for(int i=0;i<wrapupCategoryGroups.length();++i){
                JSONArray wrapupCategoryOptions = wrapupCategoryGroups.getJSONObject(i).optJSONArray("wrapupCategoryOptions");
                if(wrapupCategoryOptions!=null){
                    for(int j=0;j<wrapupCategoryOptions.length();++j){
                        transcript.wrapupCategories += wrapupCategoryOptions.getJSONObject(j).optString("name") + ",";
                    }
                }

            }
            // Only the trailing comma is cut. Groups with no options leave "", which needs no
            // trimming.
            if(transcript.wrapupCategories.length()>0)
                transcript.wrapupCategories = transcript.wrapupCategories.substring(0, transcript.wrapupCategories.length() - 1);
        }

        // Dates here come as ISO strings, so parseIsoDate is used.
        transcript.startTime = app.util.JsonUtil.parseIsoDate(jsonObj.opt("startTime"));
        transcript.endTime = app.util.JsonUtil.parseIsoDate(jsonObj.opt("endTime"));

        transcript.chatAgents = new Vector();
        JSONArray chatAgents = jsonObj.optJSONArray("chatAgents");
        if(chatAgents!=null){
            for(int i=0;i<chatAgents.length();++i){
                // An entry without an agent object is skipped, so chatAgents can be shorter than
                // the source array.
                JSONObject agentObj = (JSONObject)chatAgents.getJSONObject(i).optJSONObject("agent");
                if(agentObj!=null)
                    transcript.chatAgents.addElement(agentObj.optString("displayName"));
            }
        }

        // The "messages" string goes to TranscriptLine.parseTranscript, a different parser from
        // the compact path.
        transcript.messages=  TranscriptLine.parseTranscript(jsonObj.optString("messages"));

        transcript.attachments = new Vector();
        JSONArray customVariables = app.util.JsonUtil.getJsonArray(jsonObj, "attachments");
        transcript.attachments = new Vector();
        if (customVariables != null) {
            for (int i = 0; i < customVariables.length(); i++) {
                // Each attachment entry is reduced to its name.
                transcript.attachments.addElement(customVariables.optJSONObject(i).optString("name"));
            }
        }

        transcript.department = "";
        JSONObject departmentObj = jsonObj.optJSONObject("department");
        if(departmentObj!=null)
            transcript.department = departmentObj.optString("name");

        transcript.source = jsonObj.optString("source");
        transcript.autoInvitation = "";
        JSONObject autoInvitationObj = jsonObj.optJSONObject("autoInvitation");
        if(autoInvitationObj!=null)
            transcript.autoInvitation = autoInvitationObj.optString("name");
        transcript.requestingPageUrl = jsonObj.optString("requestingPageURL");
        transcript.requestingPageTitle = jsonObj.optString("requestingPageTitle");
        transcript.formFields = new Vector();

        transcript.ratingGrade="";
        transcript.ratingComment="";
        // Grade and comment stay "" when no survey object is present.
        JSONObject postChatSurveyObj = jsonObj.optJSONObject("postChatSurvey");
        if(postChatSurveyObj!=null) {
            transcript.ratingGrade = postChatSurveyObj.optString("ratingGrade");
            transcript.ratingComment = postChatSurveyObj.optString("ratingComment");
        }
        // read from fieldResults array.
        // WrapupFields, PreChatFields, PostChatFields
        transcript.customVariables = new Vector();
        // All four vectors exist before the loop, so each is non-null even when fieldResults is
        // missing.
        transcript.wrapupFields = new Vector();
        transcript.preChatFields = new Vector();
        transcript.postChatFields = new Vector();

        JSONArray fieldResults = jsonObj.optJSONArray("fieldResults");
        if(fieldResults!=null){
            for(int i=0;i<fieldResults.length();++i){
                // A non-object entry makes getJSONObject throw JSONException, which aborts the
                // whole parse.
                JSONObject fieldResult = (JSONObject)fieldResults.getJSONObject(i);
                String formType = fieldResult.optString("formType");
                String fieldId = fieldResult.optString("fieldId");
                String fieldName = fieldResult.optString("fieldName");
                // The value array is joined with commas: ["a","b"] becomes "a,b", and [] or a
                // value that is missing or not an array becomes "".
                JSONArray values = fieldResult.optJSONArray("value");
                String valueStr = "";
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
                // Matching is case-insensitive, so "PreChat" and "PRECHAT" both land in
                // preChatFields. A missing formType becomes "", and any unmatched type is dropped.
                switch (formType.toLowerCase()){
                    case "postchat":
                        transcript.postChatFields.addElement(formField);
                        break;
                    case "prechat":
                        transcript.preChatFields.addElement(formField);
                        break;
                    case "wrapup":
                        transcript.wrapupFields.addElement(formField);
                        break;

                    // Only name and joined value are kept. {formType "CustomVariable", fieldName
                    // "plan", value ["pro"]} gives name "plan", value "pro", and fieldId is
                    // discarded.
                    case "customvariable":
                        CustomVariable customVariable = new CustomVariable();
                        customVariable.name = formField.fieldName;
                        customVariable.value = formField.value;
                        transcript.customVariables.addElement(customVariable);
                        break;
                }
            }
        }

        // Both default to "" when absent.
        transcript.campaignId=jsonObj.optString("campaignId");
        transcript.botId=jsonObj.optString("botId");

        return transcript;
    }
}
