/*
 * Holds a live chat configuration decoded from a JSON object whose keys are short codes, and
 * writes it back as a JSON string using the same codes. fromJson fills each field from its key,
 * and org.json gives false, 0 or an empty string for a key that is absent. The nested audio/video
 * object under "bi" is kept in avChatInfo and mirrored in the showAvIncoming and showAvEnded
 * flags, which toJson copies back into that object before writing it. featureFlags is a bit mask
 * that the three checks at the end test.
 */
package com.elvavia.livechat.entity;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.json.JSONArray;
import org.json.JSONException;

public class ChatConfig {

    public Boolean soundNewVisitor;
    public Boolean enableSound;
    public Boolean soundTransferringChat;
    public Boolean enableFileUpload;
    public Boolean showAgentName;
    public Boolean enableHistory;
    public Boolean enableAvatar;
    public Boolean showPreChatForm;
    public Boolean enableNotes;
    public Boolean enableCallback;
    public Boolean enableMultiLang;
    public Boolean enableProactive;
    public Boolean enableSatisfaction;
    public Boolean enableGreeting;
    public Boolean enableAutoAssign;
    public Boolean enableSelfService;
    public Boolean enableFaq;
    public Boolean enableKnowledgeBase;
    public Boolean enableChatHistory;
    public Boolean requireEmail;
    public Boolean requireName;
    public Boolean notifyAvChatEnded;
    public Boolean notifyIncomingAvChat;
    public Boolean showAvIncoming;
    public Boolean showAvEnded;

    /**
     * Parsed with fastjson, not org.json, from the string under "bi". toJson writes the current
     * showAvIncoming and showAvEnded into this same object, so it is changed in place on each
     * call.
     */
    public JSONObject avChatInfo;

    public String offlineMessage;
    public String logoUrl;
    public String widgetTitle;
    public String welcomeText;
    public String language;
    public String termsUrl;
    public String supportEmail;
    public String agentAvatar;
    public String preChatTitle;
    public String proactiveText;
    public int proactiveDelay;

    public int ratingScale;
    public int maxFileSize;
    public int sessionTimeout;
    public int maxVisitors;
    public int pollInterval;
    public int maxRetries;
    public int retryDelay;
    public int timeoutSeconds;
    public int priorityLevel;
    public int queueLimit;

    /**
     * Bit mask tested by hasFlagBit15, hasInvitePermission and hasJoinPermission; fromJson reads
     * it from key "an".
     */
    public int featureFlags;

    public Boolean showRating;
    public boolean showPoweredBy;
    public Boolean enableTranscript;

    public JSONArray customFields;

    public String operatorId;
    // id: this login's connection id; guid: the operator id (the call screens compare chat lines with them)
    public String id;
    public String guid;
    public String operatorEmail;
    public String operatorName;
    public String visitorEmail;

    public boolean enableWidget;
    public boolean enableBanner;

    public boolean showEmailField;
    public boolean showCustomFields;
    public boolean showCompanyField;
    public boolean showPhoneField;
    public boolean showQueueInfo;

    /**
     * Returns null for a null input. Every key is read with an opt method, so an absent key gives
     * false, 0 or an empty string rather than an exception. The boxed Boolean fields therefore
     * come out non-null, except the two audio/video flags set from "bi".
     */
    public static ChatConfig fromJson(org.json.JSONObject j) {
        if (j == null) {
            return null;
        }

        ChatConfig g = new ChatConfig();
        // Each short code here must match the key toJson writes for the same field, or a round
        // trip moves the value.
        g.operatorId = j.optString("a");
        g.id = j.optString("id");
        g.guid = j.optString("guid");
        g.operatorName = j.optString("b");
        g.operatorEmail = j.optString("c");
        g.soundNewVisitor = j.optBoolean("d");
        g.widgetTitle = j.optString("e");
        g.maxRetries = j.optInt("f");
        g.enableFileUpload = j.optBoolean("g");
        g.welcomeText = j.optString("h");
        g.queueLimit = j.optInt("i");
        g.enableSound = j.optBoolean("j");
        g.language = j.optString("k");
        g.pollInterval = j.optInt("l");
        g.showRating = j.optBoolean("m");
        g.logoUrl = j.optString("n");
        g.timeoutSeconds = j.optInt("o");
        g.soundTransferringChat = j.optBoolean("p");
        g.supportEmail = j.optString("q");
        g.maxFileSize = j.optInt("r");
        g.enableTranscript = j.optBoolean("s");
        g.termsUrl = j.optString("t");
        g.retryDelay = j.optInt("u");
        g.showAgentName = j.optBoolean("v");
        g.agentAvatar = j.optString("w");
        g.ratingScale = j.optInt("x");
        g.enableHistory = j.optBoolean("z");
        g.enableAvatar = j.optBoolean("aa");
        g.showPreChatForm = j.optBoolean("ab");
        g.preChatTitle = j.optString("ac");
        g.requireEmail = j.optBoolean("ad");
        g.requireName = j.optBoolean("ae");
        g.enableNotes = j.optBoolean("af");
        g.enableCallback = j.optBoolean("ag");
        // Stays null when "ah" is absent or does not hold an array.
        g.customFields = j.optJSONArray("ah");
        g.maxVisitors = j.optInt("ai");
        g.proactiveDelay = j.optInt("aj");
        // priorityLevel is read from "bj", outside the run of "a" to "aw" codes around it.
        g.priorityLevel = j.optInt("bj");
        g.enableMultiLang = j.optBoolean("ak");
        g.enableProactive = j.optBoolean("al");
        g.proactiveText = j.optString("am");
        g.featureFlags  = j.optInt("an");
        g.enableSatisfaction = j.optBoolean("ao");
        g.enableGreeting = j.optBoolean("ap");
        g.enableAutoAssign = j.optBoolean("aq");
        g.enableSelfService = j.optBoolean("ar");
        g.enableFaq = j.optBoolean("at");
        g.enableKnowledgeBase = j.optBoolean("au");
        g.enableChatHistory = j.optBoolean("av");
        g.offlineMessage = j.optString("aw");

        g.showEmailField = j.optBoolean("ba");
        g.showPhoneField = j.optBoolean("bb");
        g.showCompanyField = j.optBoolean("bc");
        g.showCustomFields = j.optBoolean("bd");
        g.showQueueInfo = j.optBoolean("be");

        // These two flags use full-word keys instead of short codes.
        g.notifyAvChatEnded = j.optBoolean("ifNotificationAudioVideoChatEnded");
        g.notifyIncomingAvChat = j.optBoolean("ifNotificationIncomingAudioVideoChat");

        // "bi" holds a nested JSON string; both flags default to true when it is absent
        String avChatInfoJsonStr = j.optString("bi");

        // A "{}" string is treated like an absent value, so the defaults apply instead of an empty
        // parsed object. Example: "bi" = {"avis":false} gives showAvIncoming false and showAvEnded
        // null, because fastjson getBoolean returns null for a missing key.
        if (!TextUtils.isEmpty(avChatInfoJsonStr) && !avChatInfoJsonStr.equals("{}")) {
            g.avChatInfo = JSON.parseObject(avChatInfoJsonStr);
            g.showAvIncoming = g.avChatInfo.getBoolean("avis");
            g.showAvEnded = g.avChatInfo.getBoolean("aves");
        } else {
            // An empty object is stored on this path so toJson has an object to write the two
            // flags into.
            g.avChatInfo = new JSONObject();
            g.showAvIncoming = g.showAvEnded = true;
        }

        g.showPoweredBy = j.optBoolean("bq");
        g.headerText = j.optString("br");
        g.sessionTimeout = j.optInt("bs");
        g.enableWidget = j.optBoolean("bt");
        g.enableBanner = j.optBoolean("bu");
        return g;
    }

    /**
     * Builds an org.json object with the short keys that fromJson reads and returns its text. A
     * boxed field that is null is left out, because org.json put removes the key when it is given
     * a null value.
     */
    public String toJson() {
        org.json.JSONObject j = new org.json.JSONObject();
        try {
            j.put("a", operatorId);
            j.put("b", operatorName);
            j.put("c", operatorEmail);
            j.put("d", soundNewVisitor);
            j.put("e", widgetTitle);
            j.put("f", maxRetries);
            j.put("g", enableFileUpload);
            j.put("h", welcomeText);
            j.put("i", queueLimit);
            j.put("j", enableSound);
            j.put("k", language);
            j.put("l", pollInterval);
            j.put("m", showRating);
            j.put("n", logoUrl);
            j.put("o", timeoutSeconds);
            j.put("p", soundTransferringChat);
            j.put("q", supportEmail);
            j.put("r", maxFileSize);
            j.put("s", enableTranscript);
            j.put("t", termsUrl);
            j.put("u", retryDelay);
            j.put("v", showAgentName);
            j.put("w", agentAvatar);
            j.put("x", ratingScale);
            j.put("z", enableHistory);
            j.put("aa", enableAvatar);
            j.put("ab", showPreChatForm);
            j.put("ac", preChatTitle);
            j.put("ad", requireEmail);
            j.put("ae", requireName);
            j.put("af", enableNotes);
            j.put("ag", enableCallback);
            j.put("ah", customFields);
            j.put("ai", maxVisitors);
            j.put("bj", priorityLevel);
            j.put("aj", proactiveDelay);
            j.put("ak", enableMultiLang);
            j.put("al", enableProactive);
            j.put("am", proactiveText);
            j.put("an", featureFlags);
            j.put("ao", enableSatisfaction);
            j.put("ap", enableGreeting);
            j.put("aq", enableAutoAssign);
            j.put("ar", enableSelfService);
            j.put("at", enableFaq);
            j.put("au", enableKnowledgeBase);
            j.put("av", enableChatHistory);
            j.put("aw", offlineMessage);

            j.put("ba", showEmailField);
            j.put("bb", showPhoneField);
            j.put("bc", showCompanyField);
            j.put("bd", showCustomFields);
            j.put("be", showQueueInfo);

            j.put("ifNotificationIncomingAudioVideoChat", notifyIncomingAvChat);
            j.put("ifNotificationAudioVideoChatEnded", notifyAvChatEnded);

            // This mutates the stored avChatInfo rather than a copy, and it needs avChatInfo to be
            // non-null, which fromJson provides on both of its paths.
            JSONObject avChatInfo = this.avChatInfo;
            avChatInfo.put("avis", showAvIncoming);
            avChatInfo.put("aves", showAvEnded);

            // The nested object is written as a string, not as a nested JSON object, which matches
            // fromJson reading "bi" with optString and parsing it again.
            j.put("bi", avChatInfo.toString());

            j.put("bq", showPoweredBy);
            j.put("br", headerText);
            j.put("bs", sessionTimeout);
            j.put("bt", enableWidget);
            j.put("bu", enableBanner);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return j.toString();
    }

    /**
     * Read from and written to key "br" like the other fields, although it is declared after the
     * methods.
     */
    public String headerText;

    /**
     * 0x8000 is 1 << 15. Example: flags 0x18000 (98304) set bits 15 and 16, so this and
     * hasInvitePermission return true and hasJoinPermission returns false.
     */
    public boolean hasFlagBit15() {
        return (featureFlags & 0x8000) == (0x8000);
    }

    /**
     * 0x20000 is 1 << 17. Example: flags 0x20000 (131072) return true here, while
     * hasInvitePermission and hasFlagBit15 return false.
     */
    public boolean hasJoinPermission() {
        return (featureFlags & 0x20000) == (0x20000);
    }

    /**
     * 0x10000 is 1 << 16. Only that bit is tested, so flags 0x10001 also return true.
     */
    public boolean hasInvitePermission() {
        return (featureFlags & 0x10000) == (0x10000);
    }
}
