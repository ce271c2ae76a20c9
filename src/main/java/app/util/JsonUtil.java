/*
 * JSON and date helpers that return null on missing or malformed input instead of throwing.
 */
package app.util;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonUtil {
	/**
	 * getJSONObject throws when the name is missing or the value is not an object; both cases give
	 * null here.
	 */
	public static JSONObject getJsonObject(JSONObject json, String name) {
		try {
			return json.getJSONObject(name);
		} catch (JSONException e) {
			return null;
		}
	}

	public static JSONArray getJsonArray(JSONObject json, String name) {
		try {
			return json.getJSONArray(name);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Accepts either /Date(ms)/ or a plain millisecond count. For example, /Date(1000)/ parses the
	 * 1000 between the parentheses. An offset inside the parentheses, such as 1000+0100, fails
	 * parseLong and gives null.
	 */
	public static Date parseMsDate(Object value) {
		if (value == null) {
			return null;
		}
		Date d = null;
		try {
			String v = value.toString();
			if (v.startsWith("/Date")) {
				int start = v.indexOf("(") + 1;
				int end = v.indexOf(")");
				long i = Long.parseLong(v.substring(start, end));
				d = new Date(i);
			} else {
				long i = Long.parseLong(v);
				d = new Date(i);
			}
		} catch (Exception e) {
			return null;
		}
		return d;
	}

	public static Date parseIsoDate(Object value) {
		if (value == null) {
			return null;
		}
		Date d = null;
		try {
			String v = value.toString();
			// Splitting on T, a dot, Z or a trailing offset leaves the date part in parts[0] and
			// the time part in parts[1]. Any fraction of a second is dropped.
			String[] parts = v.split("T|\\.|Z|[+-]\\d\\d:?\\d\\d$");
			String[] dateP = parts[0].split("-");
			String[] timeP = parts[1].split(":");
			int year = Integer.parseInt(dateP[0]) - 1900;
			int month = Integer.parseInt(dateP[1]) - 1;
			int date = Integer.parseInt(dateP[2]);

			int hrs = Integer.parseInt(timeP[0]);
			int mins = Integer.parseInt(timeP[1]);
			int secs = Integer.parseInt(timeP[2]);

			// The Date constructor takes years since 1900 and 0-based months and reads the fields
			// in the device zone. Any Z or offset from the input is therefore ignored.
			d = new Date(year, month, date, hrs, mins, secs);
		} catch (Exception e) {
			return null;
		}
		return d;
	}
}
