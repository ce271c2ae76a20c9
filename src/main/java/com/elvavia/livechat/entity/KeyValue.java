/*
 * Reads a key and value pair from keys "a" and "b", and returns null for a null object.
 */
package com.elvavia.livechat.entity;

import org.json.JSONObject;

public class KeyValue {
	public String key;
	public String value;

	public static KeyValue fromJson(JSONObject j) {
		if( j == null ) {
			return null;
		}
		
		KeyValue kv = new KeyValue();
		kv.key = j.optString("a");
		kv.value = j.optString("b");
		return kv;
	}
}
