/*
 * Extends the base visitor state with chat-session detail parsed from a JSON object with short
 * keys. The JSON constructor first lets the base class read its keys, then reads names, pre-chat
 * answers, operator id lists, custom fields, custom variables and wrap-up fields.
 * updateVisitorWithDiff replaces this object's state with another's: base fields always, and
 * detail fields only when the other object is also a VisitorChatDetail.
 */
package com.elvavia.livechat.entity;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitorChatDetail extends VisitorState{
	public String latestName;
	public String latestEmail;	
	public int totalChatTimesAllSessions;
	
	public String preChatName;
	public String preChatEmail;
	public String preChatPhone;
	public String preChatCompany;
	public String preChatProductService;
	
	/**
	 * After the JSON constructor these two lists are always non-null, even if empty. With the
	 * no-arg constructor they stay null until updateVisitorWithDiff copies them from another
	 * instance.
	 */
	public Vector<String> involvedInChatOpIds;
	public Vector<String> activeInChatOpIds;
	public String voiceChatOpId;
	public String operatorComment;
	public String ticketId;
	public String departmentId;
	public long visitorOrUserOrContactId;
	public String chatRequestingUrl;
	public boolean ifCapture;
	public String chatRequestingTitle;
	public Vector<FormField> customFields;
	public int chatId;
	public long realVisitorId;
	public Vector<CustomVariable> customVariables;
	public Vector<FormField> wrapupCustomeFields;
	public String categoryId;
	public int enumChatType;
	public int audioVideoChatStatus;
	public String autoInvitationId;
	public String codePlanId;
	public int enumIdentityType;
	public String ssoId;
	public boolean isSupportWebRtc;
	public String chatGuid;


	
    public VisitorChatDetail() {
        super();
    }

    /**
     * Null input changes nothing. A plain VisitorState argument updates only the base fields,
     * leaving every detail field below as it was.
     */
    @Override
    public void updateVisitorWithDiff(VisitorState visitor) {
        if (null != visitor) {
            // The base call runs first and moves the current status into enumVisitorStatusPrevious
            // before overwriting it, so the status history follows the same rule as a plain
            // VisitorState.
            super.updateVisitorWithDiff(visitor);
            if (visitor instanceof VisitorChatDetail) {
                VisitorChatDetail visitorChatDetail = (VisitorChatDetail) visitor;
                this.latestName = visitorChatDetail.latestName;
                this.latestEmail = visitorChatDetail.latestEmail;
                this.totalChatTimesAllSessions = visitorChatDetail.totalChatTimesAllSessions;
                this.preChatName = visitorChatDetail.preChatName;
                this.preChatEmail = visitorChatDetail.preChatEmail;
                this.preChatPhone = visitorChatDetail.preChatPhone;
                this.preChatCompany = visitorChatDetail.preChatCompany;
                this.preChatProductService = visitorChatDetail.preChatProductService;
                // Lists are assigned by reference, not copied, so after this call both objects
                // share the same Vector instances and a change through one is seen through the
                // other.
                this.involvedInChatOpIds = visitorChatDetail.involvedInChatOpIds;
                this.activeInChatOpIds = visitorChatDetail.activeInChatOpIds;
                this.voiceChatOpId = visitorChatDetail.voiceChatOpId;
                this.operatorComment = visitorChatDetail.operatorComment;
                this.ticketId = visitorChatDetail.ticketId;
                this.departmentId = visitorChatDetail.departmentId;
                this.visitorOrUserOrContactId = visitorChatDetail.visitorOrUserOrContactId;
                this.chatRequestingUrl = visitorChatDetail.chatRequestingUrl;
                this.ifCapture = visitorChatDetail.ifCapture;
                this.chatRequestingTitle = visitorChatDetail.chatRequestingTitle;
                this.customFields = visitorChatDetail.customFields;
                this.chatId = visitorChatDetail.chatId;
                this.chatGuid = visitorChatDetail.chatGuid;
                this.realVisitorId = visitorChatDetail.realVisitorId;
                this.customVariables = visitorChatDetail.customVariables;
                this.wrapupCustomeFields = visitorChatDetail.wrapupCustomeFields;
                this.categoryId = visitorChatDetail.categoryId;
                this.enumChatType = visitorChatDetail.enumChatType;
                this.audioVideoChatStatus = visitorChatDetail.audioVideoChatStatus;
                this.autoInvitationId = visitorChatDetail.autoInvitationId;
                this.codePlanId = visitorChatDetail.codePlanId;
                this.enumIdentityType = visitorChatDetail.enumIdentityType;
                this.ssoId = visitorChatDetail.ssoId;
                this.isSupportWebRtc = visitorChatDetail.isSupportWebRtc;
            }
        }
    }

    /**
     * super(jObj) must run first, as Java requires. For null input the base fields keep their
     * defaults and this constructor also returns early, leaving every detail list null.
     */
    public VisitorChatDetail(JSONObject jObj) throws JSONException {
        super(jObj);
        if (null == jObj) {
            return;
        }

        this.latestName = jObj.optString("n");
        this.latestEmail = jObj.optString("o");
        this.totalChatTimesAllSessions = jObj.optInt("v");

        this.preChatName = jObj.optString("z");
        this.preChatEmail = jObj.optString("aa");
        this.preChatPhone = jObj.optString("ab");
        this.preChatCompany = jObj.optString("ac");
        this.preChatProductService = jObj.optString("ad");

        // A missing "ae" gives an empty list rather than null. A non-string element can make
        // getString throw JSONException, which abandons the whole constructor.
        JSONArray jChatIds = jObj.optJSONArray("ae");
        this.involvedInChatOpIds = new Vector<>();
        if (null != jChatIds) {
            for (int i = 0; i < jChatIds.length(); i++) {
                this.involvedInChatOpIds.addElement(jChatIds.getString(i));
            }
        }

        jChatIds = jObj.optJSONArray("af");
        this.activeInChatOpIds = new Vector<>();
        if (null != jChatIds) {
            for (int i = 0; i < jChatIds.length(); i++) {
                this.activeInChatOpIds.addElement(jChatIds.getString(i));
            }
        }
        // "co" is read here, ahead of the other scalar keys; order does not matter because each
        // key is read independently.
        this.audioVideoChatStatus = jObj.optInt("co");

        this.voiceChatOpId = jObj.optString("ah");
        this.operatorComment = jObj.optString("ai");
        this.ticketId = jObj.optString("al");
        this.departmentId = jObj.optString("an");
        this.autoInvitationId = jObj.optString("aq");
        this.codePlanId = jObj.optString("ar");
        this.enumIdentityType = jObj.optInt("av");
        this.visitorOrUserOrContactId = jObj.optLong("aw");
        this.chatRequestingUrl = jObj.optString("ax");
        this.ifCapture = jObj.optBoolean("ba");
        this.chatRequestingTitle = jObj.optString("bb");
        // Each element must be a JSON object: getJSONObject throws JSONException otherwise.
        // Whatever FormField.fromJson returns is added as is, so the list can hold whatever that
        // method yields.
        JSONArray jcfs = jObj.optJSONArray("bc");
        this.customFields = new Vector<FormField>();
        if (null != jcfs) {
            for (int i = 0; i < jcfs.length(); i++) {
                FormField ff = FormField.fromJson(jcfs.getJSONObject(i));
                this.customFields.addElement(ff);
            }
        }
        this.chatId = jObj.optInt("bd");
        this.chatGuid = jObj.optString("bk");
        this.realVisitorId = jObj.optLong("be");
        this.ssoId = jObj.optString("bu");
        // Same pattern as the custom fields: the list is always created, and a non-object element
        // throws JSONException out of the constructor.
        JSONArray jcvs = jObj.optJSONArray("bi");
        this.customVariables = new Vector<CustomVariable>();
        if (null != jcvs) {
            for (int i = 0; i < jcvs.length(); i++) {
                CustomVariable cv = CustomVariable.fromJson(jcvs.getJSONObject(i));
                this.customVariables.addElement(cv);
            }
        }
        // The wrap-up fields reuse FormField parsing from key "br" under the same rules as "bc".
        JSONArray jrfs = jObj.optJSONArray("br");
        this.wrapupCustomeFields = new Vector<FormField>();
        if (null != jrfs) {
            for (int i = 0; i < jrfs.length(); i++) {
                FormField ff = FormField.fromJson(jrfs.getJSONObject(i));
                this.wrapupCustomeFields.addElement(ff);
            }
        }
        this.categoryId = jObj.optString("bs");
        // Assigned only when "da" is present; otherwise enumChatType keeps its int default of 0.
        if (jObj.has("da"))
            this.enumChatType = jObj.optInt("da");
        this.isSupportWebRtc = jObj.optBoolean("cr");
    }
}
