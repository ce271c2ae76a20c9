/*
 * Builds a login response from JSON. The loginResult key is required, since getJSONObject throws
 * JSONException when it is absent, while token, trialInfo and ssoLogoutUrl fall back to opt
 * defaults.
 */
package com.elvavia.livechat.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginInfo {
    public VerificationCodeResult loginResult;
    public String token;
    public LicenseInfo trialInfo;
    public String ssoLogoutUrl;

    public static LoginInfo fromJson(JSONObject obj) throws JSONException {
        if (obj == null) return null;
        LoginInfo res = new LoginInfo();
        res.loginResult = VerificationCodeResult.fromJson(obj.getJSONObject("loginResult"));
        res.token = obj.optString("token");
        res.trialInfo = LicenseInfo.fromJson(obj.optJSONObject("trialInfo"));
        res.ssoLogoutUrl = obj.optString("ssoLogoutUrl");
        return res;
    }
}
