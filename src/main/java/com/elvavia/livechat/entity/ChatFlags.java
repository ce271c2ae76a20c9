/*
 * Builds a flag record from a JSON object whose short keys a, b and c fill enabled, code and
 * count, returning null for a null object.
 */
package com.elvavia.livechat.entity;

import org.json.JSONObject;

public class ChatFlags
{
	public boolean enabled;//a
	public int code;//b
	public int count;//c

	public static ChatFlags fromJson(JSONObject obj)
	{
		if (obj == null) return null;
		ChatFlags rlt = new ChatFlags();
		rlt.enabled = obj.optBoolean("a");
		rlt.code = obj.optInt("b");
		rlt.count = obj.optInt("c");
		return rlt;
	}
}
