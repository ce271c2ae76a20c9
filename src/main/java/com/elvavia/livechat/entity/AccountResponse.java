/*
 * Turns a JSON account reply with short single-letter keys into an object with public fields. The
 * result code becomes an EnumResponse, and the text fields are optional.
 */
package com.elvavia.livechat.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountResponse {
	 public EnumResponse result;
	 public String message;
	 public String detail;
	 public String extra;
	 public String verificationCodeUrl;
	
	 public static AccountResponse fromJson(JSONObject jObj) throws JSONException{
		 // A null input gives null back instead of throwing.
		 if (null == jObj) {
	            return null;
	        }
		 
		 AccountResponse obj = new AccountResponse();
		 // Key "a" is used as an ordinal, so the enum's constant order must match the server's
		 // numbering. A missing key throws JSONException, and a value outside 0 to 15 throws an
		 // array index exception.
		 obj.result = EnumResponse.values()[jObj.getInt("a")];
		 // optString gives an empty string for an absent key, so these fields are never null after
		 // parsing.
		 obj.message = jObj.optString("b");
		 obj.detail = jObj.optString("c");
		 obj.extra = jObj.optString("d");
		 obj.verificationCodeUrl = jObj.optString("verificationCodeUrl");
		 
		 return obj;
	 }

	public enum EnumResponse {
		 enumLoginSuccess,
		    enumOperatorIPBlock,
		    enumAdminIPBlock,
		    enumNormalError,
		    enumOperatorPasswordExpired,
		    enumOperatorPasswordWillExpired,
		    enumOperatorIPBlockAndShowVCode,
		    enumAdminIPBlockandShowVCode,
		    enumNormalErrorAndShowVCode,
		    enumOperatorPasswordExpiredAndShowVcode,
		    enumOperatorPasswordWillExpiredAndSHowVCode,
		    enumMultipleSites,
		    enumVerificationCodeNotRightAndShowVCode,
		    enumVerificationCodeNotRight,
		    enumSitePurged,
		    enumOperatorExceed
	}
}
