package com.elvavia.livechat.entity;

import org.json.JSONObject;

public class OperatorProfile {
    public String operatorId;
    public String status;
    public int statusCode;
    public String name;
    public String avatar;


    /**
     * Returns null for null input. Absent keys give "" for the string fields and 0 for
     * statusCode.
     */
    public static OperatorProfile fromJson(JSONObject jobj) {
        if (jobj == null) {
            return null;
        }

        OperatorProfile resp = new OperatorProfile();
        resp.operatorId = jobj.optString("a");
        resp.status = jobj.optString("b");
        resp.statusCode = jobj.optInt("c");
        resp.name = jobj.optString("d");
        resp.avatar = jobj.optString("avatar");

        return resp;
    }
}
