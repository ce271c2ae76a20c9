/*
 * Holds a code, a URL and a message parsed from JSON. Null input gives null, and absent keys give
 * 0 or "".
 */
package com.elvavia.livechat.entity;

import org.json.JSONObject;

public class VerificationCodeResult {
	public int code;
	public String verificationCodeUrl;
	public String message;
	
	public VerificationCodeResult(){
	}
	
	public static VerificationCodeResult fromJson(JSONObject jobj){
		if(null == jobj) return null;
		
		VerificationCodeResult result = new VerificationCodeResult();
		result.code = jobj.optInt("code");
		result.verificationCodeUrl = jobj.optString("verificationCodeUrl");
		result.message = jobj.optString("message");
		
		return result;
	}
}
