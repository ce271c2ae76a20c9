/*
 * Holds the reply of the X2 login parsed from named JSON keys.
 */
package com.elvavia.livechat.entity;

import org.json.JSONObject;

/**
 * Answer of the X2 login (jwtToken/Login): result code and message, the 2FA step to take, the
 * tokens and the licence.
 */
public class AuthResponse {
    public int code;
    public String message;
    public String action;
    public boolean required;
    public String email;
    public int siteId;
    public String token;
    public String loginJwt;
    public LicenseInfo license;

    /**
     * Keys: code, message, action, required, email, siteId, token, loginJwt, license (an object
     * read by LicenseInfo.fromJson). Absent keys read as 0/""/false/null. Null input gives null.
     */
    public static AuthResponse fromJson(JSONObject j) {
        if (j == null) {
            return null;
        }
        AuthResponse r = new AuthResponse();
        r.code = j.optInt("code");
        r.message = j.optString("message");
        r.action = j.optString("action");
        r.required = j.optBoolean("required");
        r.email = j.optString("email");
        r.siteId = j.optInt("siteId");
        r.token = j.optString("token");
        r.loginJwt = j.optString("loginJwt");
        // A missing or non-object "license" is passed to LicenseInfo.fromJson as null.
        r.license = LicenseInfo.fromJson(j.optJSONObject("license"));
        return r;
    }
}
