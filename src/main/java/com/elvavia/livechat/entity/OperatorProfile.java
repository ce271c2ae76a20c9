package com.elvavia.livechat.entity;

import org.json.JSONObject;

public class OperatorProfile {
    public String operatorIdA;
    public String operatorNameB;
    public int operatorType;
    public String operatorField;
    public String avatar;


    /**
     * Returns null for null input. Absent keys give "" for the string fields and 0 for
     * operatorType.
     */
    public static OperatorProfile fromJson(JSONObject jobj) {
        if (jobj == null) {
            return null;
        }

        OperatorProfile resp = new OperatorProfile();
        resp.operatorIdA = jobj.optString("a");
        resp.operatorNameB = jobj.optString("b");
        resp.operatorType = jobj.optInt("c");
        resp.operatorField = jobj.optString("d");
        resp.avatar = jobj.optString("avatar");

        return resp;
    }
}
