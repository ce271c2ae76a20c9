/*
 * Holds an item's code, name, description and extra text, read from keys "a" to "d". Absent keys
 * give empty strings, and a null object gives null.
 */
package com.elvavia.livechat.entity;

import org.json.JSONObject;

public class ItemDetail {
	public String code;
	public String name;
	public String description;
	public String extra;

	public static ItemDetail fromJson(JSONObject j) {
		if( j == null ) {
			return null;
		}
		
		ItemDetail i = new ItemDetail();
		i.code = j.optString("a");
		i.name = j.optString("b");
		i.description = j.optString("c");
		i.extra = j.optString("d");
		return i;
	}
}
