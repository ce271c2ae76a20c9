package com.elvavia.livechat.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Vector;

/**
 * The wrap-up form of one chat, sent as the text of agentSubmitWrapup (215). Servers 9 and later
 * name the chat by the guids, older ones by the numeric ids.
 */
public class WrapUpRequest {
	public String visitorGuid = "";
	public String chatGuid = "";
	public long visitorId;
	public int chatId;
	/** option value of the category drop-down (301) */
	public String dropDownValue = "";
	/** text of the memo field (302) */
	public String memo = "";
	/** FormField answers of the other fields */
	public Vector fieldValues = new Vector();

	/**
	 * {"visitorId","visitorGuid","chatId","chatGuid","category","memo","fields":[FormField.toJson()]}
	 */
	public String buildMessage() {
		JSONObject j = new JSONObject();
		try {
			j.put("visitorId", visitorId);
			j.put("visitorGuid", visitorGuid);
			j.put("chatId", chatId);
			j.put("chatGuid", chatGuid);
			j.put("category", dropDownValue);
			j.put("memo", memo);
			JSONArray fields = new JSONArray();
			for (int i = 0; i < fieldValues.size(); i++) {
				fields.put(((FormField) fieldValues.get(i)).toJson());
			}
			j.put("fields", fields);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return j.toString();
	}
}
