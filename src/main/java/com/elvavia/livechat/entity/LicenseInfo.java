/*
 * Maps a license-status JSON object onto flat fields through the opt accessors, so absent keys
 * give false, 0 or an empty string.
 */
package com.elvavia.livechat.entity;

import org.json.JSONObject;

public class LicenseInfo {
    public boolean ifEnableLicense;
    public int daysRemaining;
    public int trialPeriodReminderDays;
    public boolean haveBillingInfo;
    public int licenseId;
    public int code;
    public String message;

    /**
     * Returns null for null input; otherwise never throws, since only opt accessors are used.
     */
    public static LicenseInfo fromJson(JSONObject jsonObject) {
        if (jsonObject == null){
            return null;
        }
        LicenseInfo licenseInfo = new LicenseInfo();
        // The key starts with a capital letter unlike the others; JSON key lookup is
        // case-sensitive, so "ifHaveBillingInfo" would read as absent and give false.
        licenseInfo.haveBillingInfo = jsonObject.optBoolean("IfHaveBillingInfo");
        licenseInfo.daysRemaining = jsonObject.optInt("daysRemaining");
        licenseInfo.trialPeriodReminderDays = jsonObject.optInt("trialPeriodReminderDays");
        licenseInfo.ifEnableLicense = jsonObject.optBoolean("ifEnableLicense");
        licenseInfo.licenseId = jsonObject.optInt("licenseId");
        licenseInfo.code = jsonObject.optInt("code");
        licenseInfo.message = jsonObject.optString("message");

        return licenseInfo;
    }
}
