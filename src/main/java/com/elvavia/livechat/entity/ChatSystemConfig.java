/*
 * Builds a chat system configuration from a JSON object: the static fromJson copies single-letter
 * keys into siteId and the lettered flag fields, and named keys into the descriptive fields.
 * Absent keys fall back to the opt accessors' defaults (false, 0 or an empty string). Five fields
 * are read only behind an isNull check, so their field initialisers survive when the key is absent
 * or null.
 */
package com.elvavia.livechat.entity;

import org.json.JSONObject;

import app.util.DebugLog;

public class ChatSystemConfig {    
    private static final String TAG = "OoO0\u018aOoO0\u0458\u018a";
    
    public int siteId;    
	/**
	 * The lettered flags are Boolean wrappers, so an instance made with the no-arg constructor
	 * leaves them null; fromJson always autoboxes a primitive into them, so after fromJson they
	 * are never null.
	 */
	public Boolean flagB;
	public Boolean flagC;
	
	public Boolean flagD;
	public Boolean flagE;
	public Boolean flagF;
	public Boolean flagG;
	public Boolean flagH;
	public Boolean flagI;
	public Boolean flagJ;
	public Boolean flagK;
	public Boolean flagL;
	public Boolean flagM;
	public Boolean flagO;
	public String encoding;
	public Boolean flagS;
	public boolean flagT;
	
	public String hostExternalUrl;
    public  String globalAPIUrl;
	public boolean ifEnableAudioVideoChat;
	/**
	 * Default false is kept when "ae" is absent or JSON null, because fromJson assigns this only
	 * behind an isNull check.
	 */
	public Boolean ifEnableWrapupChat = false;
	public Boolean ifEnableCannedMessageShortcuts = false;

	public boolean ifEnableAutoAllocation = false;
	/**
	 * The empty-string defaults here and below stay in place whenever fromJson skips the key.
	 */
	public String ssoLogoutUrl = "";
	public String cannedResponseSetting = "";
	// named keys (chats): operator online badge, transfer and attach-ticket permissions
	public boolean online;
	public boolean transferEnabled;
	public boolean attachTicketEnabled;
	// named keys (visprefs): join/invite permissions, hidden simulate button and install-code row, department row
	public boolean canJoin;
	public boolean canInvite;
	public boolean hideSimulate;
	public boolean hideInstallCode;
	public boolean autoWrapup;

	public ChatSystemConfig(){
	}

    /**
     * Returns null for null input. Otherwise every field is set or left at its initialiser; no key
     * is required and nothing throws.
     */
    public static ChatSystemConfig fromJson(JSONObject jObj) {
        if (null == jObj) {
            return null;
        }
        
        ChatSystemConfig config = new ChatSystemConfig();
        config.siteId = jObj.optInt("a");
        config.flagB = jObj.optBoolean("b");
        config.flagC = jObj.optBoolean("c");
        config.flagD = jObj.optBoolean("d");
        config.flagE = jObj.optBoolean("e");
        config.flagF = jObj.optBoolean("f");
        config.flagG = jObj.optBoolean("g");
        config.flagH = jObj.optBoolean("h");
        config.flagI = jObj.optBoolean("i");
        config.flagJ = jObj.optBoolean("j");
        config.flagK = jObj.optBoolean("k");
        config.flagL = jObj.optBoolean("l");
        config.flagM = jObj.optBoolean("m");
        config.flagO = jObj.optBoolean("o");
        config.flagS = jObj.optBoolean("s");
        config.flagT = jObj.optBoolean("t");
        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // keeps the initialiser value instead of overwriting it.
        if (!jObj.isNull("ae"))
        	config.ifEnableWrapupChat = jObj.optBoolean("ae");
        if (!jObj.isNull("af"))
        	config.ifEnableCannedMessageShortcuts = jObj.optBoolean("af");
        // Logged after the two guarded reads so the output shows the final value, default or
        // parsed.
        DebugLog.logDebug(TAG, "ifEnableWrapupChat= " + config.ifEnableWrapupChat);
        DebugLog.logDebug(TAG, "ifEnableCannedMessageShortcuts= " + config.ifEnableCannedMessageShortcuts);
        if (!jObj.isNull("ifEnableAutoAllocation"))
        	config.ifEnableAutoAllocation = jObj.optBoolean("ifEnableAutoAllocation");
        if (!jObj.isNull("ssoLogoutUrl"))
        	config.ssoLogoutUrl = jObj.optString("ssoLogoutUrl");
        if (!jObj.isNull("cannedResponseSetting"))
        	config.cannedResponseSetting = jObj.optString("cannedResponseSetting");
        
        // Unlike the guarded keys above, these always overwrite, so an absent key yields "" or
        // false.
        config.encoding = jObj.optString("encoding");
        config.hostExternalUrl = jObj.optString("hostExternalUrl");
        config.globalAPIUrl = jObj.optString("globalAPIUrl");
        config.ifEnableAudioVideoChat = jObj.optBoolean("ifEnableAudioVideoChat");
        config.online = jObj.optBoolean("online");
        config.transferEnabled = jObj.optBoolean("transferEnabled");
        config.attachTicketEnabled = jObj.optBoolean("attachTicketEnabled");
        config.canJoin = jObj.optBoolean("canJoin");
        config.canInvite = jObj.optBoolean("canInvite");
        config.hideSimulate = jObj.optBoolean("hideSimulate");
        config.hideInstallCode = jObj.optBoolean("hideInstallCode");
        config.autoWrapup = jObj.optBoolean("autoWrapup");
        return config;
    }
}
