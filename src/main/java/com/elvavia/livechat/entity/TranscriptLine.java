/*
 * Parses chat transcript JSON into message lines from two formats. parseMessages reads
 * single-letter keys with epoch-second times, while parseTranscript reads named keys with ISO
 * times and string action and sender types. Both build one line per array element and fill sender
 * details only for a fixed set of action codes, so other lines keep the field defaults.
 */
package com.elvavia.livechat.entity;

import java.util.Date;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.JsonUtil;
import app.util.ChatActionTypes;

public class TranscriptLine {
	public String senderName="";
	public int senderType=2; // 0: visitor; 1: agent; 2: system; 3: chat bot
	public String translatedMessage="";
	public String message="";//c
	public int chatAction=-1;
	public Date time;
	public Date visitorTime;

	public static Vector parseMessages(String json) throws JSONException {
		JSONArray jsonArray = new JSONArray(json);
		Vector<TranscriptLine> messages = new Vector<TranscriptLine>();
		for (int i = 0; i < jsonArray.length(); i++) {
			TranscriptLine msg = new TranscriptLine();
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			msg.chatAction = jsonObject.getInt("b");
			// Only these action codes carry time, sender type and sender name; for any other code
			// senderType stays 2 and senderName stays empty.
			if (msg.chatAction == 102
					|| msg.chatAction == 50
					|| msg.chatAction == 113
					|| msg.chatAction == 361
					|| msg.chatAction == 363
					|| msg.chatAction == 362
					|| msg.chatAction == 364
					|| msg.chatAction == 172) {
				// g holds seconds, so it is multiplied by 1000 for the milliseconds Date expects:
				// 1700000000 becomes 1700000000000.
				msg.time = new Date(1000*jsonObject.getLong("g"));
				msg.senderType=jsonObject.getInt("d");
				msg.senderName =jsonObject.getString("e");
			}
			// A non-empty translation gets the suffix " (Original)"; getString throws
			// JSONException when key i is missing, so the key must exist even when its value is
			// empty.
			if(!jsonObject.getString("i").isEmpty())
				msg.translatedMessage=jsonObject.getString("i")+" (Original)";
			msg.message = jsonObject.getString("c");
			// For action 0 the time goes into visitorTime instead, because time is only set for
			// the sender-detail codes above.
			if(msg.chatAction==0)
				msg.visitorTime = new Date(1000*jsonObject.getLong("g"));
			messages.add(msg);
		}
		return messages;
	}

	public static Vector parseTranscript(String json) throws JSONException {
		JSONArray jsonArray = new JSONArray(json);
		Vector<TranscriptLine> messages = new Vector<TranscriptLine>();
		for (int i = 0; i < jsonArray.length(); i++) {
			TranscriptLine msg = new TranscriptLine();
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			msg.chatAction = ChatActionTypes.getTypeCode(jsonObject.getString("chatAction"));
			if (msg.chatAction == 102
					|| msg.chatAction == 50
					|| msg.chatAction == 113
					|| msg.chatAction == 361
					|| msg.chatAction == 363
					|| msg.chatAction == 362
					|| msg.chatAction == 364
					|| msg.chatAction == 172) {
				msg.time = JsonUtil.parseIsoDate(jsonObject.opt("time"));
				msg.senderName = jsonObject.getString("senderName");
				// A senderType string not listed here leaves the default 2.
				switch (jsonObject.getString("senderType")) {
				case "visitor":
					msg.senderType = 0;
					break;
				case "agent":
					msg.senderType = 1;
					break;
				case "system":
					msg.senderType = 2;
					break;
				case "chatBot":
					msg.senderType = 3;
					break;
				}
			}
			if (!jsonObject.getString("translatedMessage").isEmpty())
				msg.translatedMessage = jsonObject.getString("translatedMessage") + " (Original)";
			msg.message = jsonObject.getString("message");
			if (msg.chatAction == 0)
				msg.visitorTime = JsonUtil.parseIsoDate(jsonObject.opt("time"));
			messages.add(msg);
		}
		return messages;
	}
	
}
