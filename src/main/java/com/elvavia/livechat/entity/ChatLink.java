/*
 * Turns JSON link data with short keys into link records and makes both URLs start with a scheme.
 * parseLinks walks an array and hands each element to parseLink, so a null array gives an empty
 * Vector.
 */
package com.elvavia.livechat.entity;

import java.util.Date;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.JsonUtil;

public class ChatLink {

    public int linkId;//a
    public String url;//d
    public String shortUrl;
    public String title;
    public Date startTime;
	public Date expireTime;

    public static Vector parseLinks(JSONArray arr) throws JSONException {
        Vector<ChatLink> list = new Vector<>();
        if (arr != null) {
            int len = arr.length();
            for (int i = 0; i < len; i++) {
                // getJSONObject throws JSONException when an element is not an object, which
                // aborts the whole array parse.
                JSONObject link = arr.getJSONObject(i);
                list.add(parseLink(link));
            }
        }
        return list;
    }

    public static ChatLink parseLink(JSONObject object) {
        if (object == null) return null;
        ChatLink rlt = new ChatLink();
        rlt.linkId = object.optInt("a");
		rlt.startTime = JsonUtil.parseMsDate(object.opt("j"));
		rlt.expireTime = JsonUtil.parseMsDate(object.opt("k"));
        rlt.url = object.optString("d");
        rlt.shortUrl = object.optString("o");
        rlt.title = object.optString("p");
        if (rlt.url != null && rlt.url.indexOf("http") != 0) {
            rlt.url = "https://" + rlt.url;
        }
        if (rlt.shortUrl != null && rlt.shortUrl.indexOf("http") != 0) {
            rlt.shortUrl = "https://" + rlt.shortUrl;
        }
        return rlt;
    }
}
