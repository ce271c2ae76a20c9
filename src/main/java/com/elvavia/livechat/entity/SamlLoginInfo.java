/*
 * Copies a single-sign-on login response out of a JSON object into string fields and an error
 * code. Absent keys become empty strings, or 0 for errorCode.
 */
package com.elvavia.livechat.entity;

import org.json.JSONObject;

public class SamlLoginInfo {
    public String protocolType;
    public String samlUrl;
    public String samlConsumerUrl;
    public String samlRequest;
    public String relayState;
    public String jwtEndPoint;
    public int errorCode;
    public String errorMessage;

    /**
     * Returns null for null input. Only opt accessors are used, so a partial object still yields
     * an instance instead of throwing.
     */
    public static SamlLoginInfo fromJson(JSONObject jobj) {
        if (jobj == null)
            return null;

        SamlLoginInfo resp = new SamlLoginInfo();
        resp.protocolType = jobj.optString("protocolType");
        resp.samlUrl = jobj.optString("samlUrl");
        resp.samlConsumerUrl = jobj.optString("samlConsumerUrl");
        resp.samlRequest = jobj.optString("samlRequest");
        resp.relayState = jobj.optString("relayState");
        resp.jwtEndPoint = jobj.optString("jwtEndPoint");
        resp.errorCode = jobj.optInt("errorCode");
        resp.errorMessage = jobj.optString("errorMessage");
        return resp;
    }}
