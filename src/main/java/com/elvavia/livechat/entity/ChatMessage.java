/*
 * Builds a chat message from a JSON object with short keys, and returns null for a null object.
 */
package com.elvavia.livechat.entity;

import java.util.Date;

import org.json.JSONObject;

import app.util.JsonUtil;

public class ChatMessage {
	public int type;
	public String sender;
	public String text;
	public long id;
	public String idText;
	public String messageGuid;
	public int sequence;
	public Date timestamp;

	public static ChatMessage fromJson(JSONObject j) {
		if(j == null) {
			return null;
		}
		
		ChatMessage m = new ChatMessage();
		m.id = j.optLong("a");
		// non-numeric ids are kept as text
		if(m.id==0){
			m.idText = j.optString("a");
		}
		m.text = j.optString("b");
		m.sender = j.optString("c");
		m.type = j.optInt("d");
		m.sequence = j.optInt("e");
		m.messageGuid = j.optString("messageGuid");
		m.timestamp = JsonUtil.parseMsDate(j.opt("f"));
		return m;
	}
}
