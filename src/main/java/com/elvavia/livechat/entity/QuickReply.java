/*
 * Builds quick reply records from JSON in two key layouts: full field names, or the short codes
 * "a" to "d" in the same field order. Each factory returns null for a null object.
 */
package com.elvavia.livechat.entity;

import org.json.JSONObject;

public class QuickReply {
	public String id;
	public String name;
	public String message;
	public String categoryId;

	public static QuickReply fromJson(JSONObject j) {
		if( j == null ) {
			return null;
		}
		
		QuickReply i = new QuickReply();
		i.id = j.optString("id");
		i.name = j.optString("name");
		i.message = j.optString("message");
		i.categoryId = j.optString("categoryId");
		
		return i;
	}
	
	/**
	 * Reads the short-code layout: "a" id, "b" name, "c" message, "d" categoryId.
	 */
	public static QuickReply fromAliasJson(JSONObject j) {
		if( j == null ) {
			return null;
		}
		
		QuickReply i = new QuickReply();
		i.id = j.optString("a");
		i.name = j.optString("b");
		i.message = j.optString("c");
		i.categoryId = j.optString("d");
		
		return i;
	}
	
	/**
	 * Reads the same named keys as fromJson and gives the same result.
	 */
	public static QuickReply fromNamedJson(JSONObject j) {
		if( j == null ) {
			return null;
		}
		
		QuickReply i = new QuickReply();
		i.id = j.optString("id");
		i.name = j.optString("name");
		i.message = j.optString("message");
		i.categoryId = j.optString("categoryId");
		
		return i;
	}
}
