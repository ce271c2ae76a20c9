/*
 * Parses a raw poll reply string into a status code from "c", an error message from "e",
 * VisitorSnapshot events from "o" and ChatMessage entries from "m". `pending` is created empty,
 * and nothing in the reply fills it.
 */
package PelsaNia;

import app.util.JsonUtil;

import com.elvavia.livechat.entity.ChatMessage;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollResponse {
	public Vector messages;
	public Vector pending;
	public Vector events;

	public int code;
	public String errorMessage;

	/**
	 * Never returns null. A JSONException, including one from malformed content, is printed and
	 * the partly filled result is returned; for example, if an "o" element is not an object,
	 * `messages` and `pending` stay null.
	 */
	public static PollResponse parse(String content) {
		PollResponse result = new PollResponse();

		try {
			JSONObject json = new JSONObject(content);
			result.code = json.optInt("c");
			// `optString` yields an empty string, not null, when "e" is absent.
			result.errorMessage = json.optString("e");

			JSONArray jsonArray = JsonUtil.getJsonArray(json, "o");
			result.events = new Vector();
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					VisitorSnapshot entity = VisitorSnapshot.fromJson(obj);
					result.events.addElement(entity);
				}
			}

			result.messages = new Vector();
			jsonArray = JsonUtil.getJsonArray(json, "m");
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
					ChatMessage entity = ChatMessage.fromJson(obj);
					result.messages.addElement(entity);
				}
			}

			result.pending = new Vector();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
