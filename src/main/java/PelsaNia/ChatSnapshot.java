/*
 * Parses one visitor snapshot from JSON: unchanged visitor ids from "n", Visitor objects from "v",
 * VisitorState logs from "l", VisitorChatDetail messages from "m" and a timestamp from "t". Each
 * element is passed to the entity's JSON constructor. The three Vectors are always created, and
 * stay empty when their key is absent.
 */
package PelsaNia;

import app.util.JsonUtil;

import com.elvavia.livechat.entity.Visitor;
import com.elvavia.livechat.entity.VisitorChatDetail;
import com.elvavia.livechat.entity.VisitorState;

import java.util.Date;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatSnapshot {
	public String[] unchangedVisitorIds;

	public Vector logs;
	public Vector visitors;
	public Vector messages;

	public Date time;

	/**
	 * Returns null for null input; any JSONException aborts the parse and propagates to the
	 * caller.
	 */
	public static ChatSnapshot parse(JSONObject json) throws JSONException {
		if (json == null) return null;

		ChatSnapshot result = new ChatSnapshot();
		JSONArray jsonArray = JsonUtil.getJsonArray(json, "n");
		// Unlike the vectors below, unchangedVisitorIds stays null when "n" is missing or empty.
		if ((jsonArray != null) && (jsonArray.length() > 0)) {
			result.unchangedVisitorIds = new String[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				result.unchangedVisitorIds[i] = jsonArray.getString(i);
			}
		}

		jsonArray = JsonUtil.getJsonArray(json, "v");
		result.visitors = new Vector();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				Visitor visitor = new Visitor(jsonArray.getJSONObject(i));
				result.visitors.addElement(visitor);
			}
		}

		jsonArray = JsonUtil.getJsonArray(json, "l");
		result.logs = new Vector();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				VisitorState state = new VisitorState(jsonArray.getJSONObject(i));
				result.logs.addElement(state);
			}
		}

		jsonArray = JsonUtil.getJsonArray(json, "m");
		result.messages = new Vector();
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				VisitorChatDetail log = new VisitorChatDetail(jsonArray.getJSONObject(i));
				result.messages.addElement(log);
			}
		}

		// `get` throws JSONException when "t" is absent, so a snapshot without a time fails even
		// if every list parsed.
		result.time = JsonUtil.parseMsDate(json.get("t"));
		return result;
	}
}
