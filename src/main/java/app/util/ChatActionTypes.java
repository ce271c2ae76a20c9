/*
 * Maps chat action names to integer codes, built lazily from an inline JSON object. loadTypeCodes
 * parses that JSON into the shared static typeCodes map the first time it finds the map null.
 * getTypeCode calls it before every lookup, so callers never have to load the table themselves.
 * After the first parse, every lookup is a plain read against the same HashMap instance.
 */
package app.util;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;

/**
 * Declared abstract and holding only static members, so it is used through the class name and
 * cannot be instantiated with new.
 */
public abstract class ChatActionTypes {
    /**
     * A raw HashMap that fastjson fills from the JSON below: keys are action name strings and
     * values are the boxed codes. It is null until the first loadTypeCodes call. Because the field
     * is public and static, any code can read or replace it, and once it holds a non-null map,
     * loadTypeCodes never rebuilds it. Lookups are exact, case-sensitive string matches, so
     * "agentLogin" and "agentLogin1" are separate entries with codes 600 and 100. The map is keyed
     * by name only; finding the name for a code means scanning its values.
     */
    public static HashMap typeCodes;

    /**
     * After the first parse, the null check makes repeated calls return at once, so only the first
     * caller pays the parse cost. If parsing throws, the assignment never happens, typeCodes stays
     * null, and the next call tries again.
     */
    public static void loadTypeCodes() {
        // Concurrent first calls can each pass this check, and each then assigns a freshly parsed
        // map with the same contents, so either result serves the same lookups.
        if (typeCodes == null){
            // Each entry has the form "name": code. The tabs, spaces and blank lines between
            // groups are whitespace between JSON tokens and do not change the result. The codes
            // fall in ranges with gaps: 0–5, 49–64, 80–95, 100–178, 200–245, 300–347 (missing 309,
            // 312–314 and 316–319), 360–382 (missing 365 and 367–370), 400–410, 501–504 and
            // 600–603. Not every integer in a range has a name, so a new action needs a code that
            // no existing entry uses.
            String typeCodesJson = "{\n" +
                    "\t\"systemEndChat\": 0,\n" +
                    "\t\"systemPromoteOfflineMesage\": 1,\n" +
                    "\t\"systemEndVoiceChat\": 2,\n" +
                    "\t\"visitorNotRespond\": 3,\n" +
                    "\t\"visitorNotRespondAndEndChat\": 4,\n" +
                    "    \"systemStartChatbot\": 5,\n" +
                    "\t\"visitorEndChatRequest\": 49,\n" +
                    "\t\"visitorAddTextMessage\": 50,\n" +
                    "\t\"visitorRequestChat\": 51,\n" +
                    "\t\"visitorAcceptChat\": 52,\n" +
                    "\t\"visitorRefuseChat\": 53,\n" +
                    "\t\"visitorEndChat\": 54,\n" +
                    "\t\"visitorRequestVoice\": 55,\n" +
                    "\t\"visitorAcceptVoice\": 56,\n" +
                    "\t\"visitorRefuseVoice\": 57,\n" +
                    "\t\"visitorEndVoice\": 58,\n" +
                    "\t\"visitorSetName\": 59,\n" +
                    "\t\"visitorSetEmail\": 60,\n" +
                    "\t\"visitorSendFile\": 61,\n" +
                    "\t\"visitorSendImage\": 62,\n" +
                    "    \"agentSendImage\": 63,\n" +
                    "    \"agentSendImageStart\": 64,\n" +
                    "\t\"visitorHeartBeatForSite\": 80,\n" +
                    "\t\"visitorAutoInvitationShowed\": 81,\n" +
                    "\t\"visitorRefuseInvitation\": 82,\n" +
                    "\t\"visitorHeartBeatForChat\": 83,\n" +
                    "\t\"visitorHeartBeatForPreChat\": 84,\n" +
                    "\t\"visitorHeartBeatForOfflineMessage\": 85,\n" +
                    "\t\"visitorAcceptCobrowse\": 86,\n" +
                    "\t\"visitorRefuseCobrowse\": 87,\n" +
                    "\t\"visitorCobrowseSource\": 88,\n" +
                    "\t\"visitorCobrowseFullValueChange\": 89,\n" +
                    "\t\"visitorCobrowseFullStyleChange\": 90,\n" +
                    "\t\"visitorCobrowseDiffValueChange\": 91,\n" +
                    "\t\"visitorCobrowseDiffStyleChange\": 92,\n" +
                    "\t\"visitorTyping\": 93,\n" +
                    "\t\"visitorRequestChatWithQueue\": 94,\n" +
                    "\t\"visitorRequestChatExceedChatQueueLimit\": 95,\n" +
                    "\t\"agentLogin1\": 100,\n" +
                    "\t\"agentLogout\": 101,\n" +
                    "\t\"agentSendText\": 102,\n" +
                    "\t\"agentInviteChat\": 103,\n" +
                    "\t\"agentAcceptChat\": 104,\n" +
                    "\t\"agentRefuseChat\": 105,\n" +
                    "\t\"agentEndChat\": 106,\n" +
                    "\t\"agentJoinChat\": 107,\n" +
                    "\t\"agentTransferChat\": 108,\n" +
                    "\t\"agentRequestVoice\": 109,\n" +
                    "\t\"agentAccepVoice\": 110,\n" +
                    "\t\"agentRefuseVoice\": 111,\n" +
                    "\t\"agentEndVoice\": 112,\n" +
                    "\t\"agentSendUrl\": 113,\n" +
                    "\t\"agentGetAllAgents\": 114,\n" +
                    "\t\"agentGetAllCurrentVisitors\": 115,\n" +
                    "\t\"agentGetNavigations\": 116,\n" +
                    "\t\"agentGetVisitorAllChatHistory\": 117,\n" +
                    "\t\"agentGetVisitorAllSessionHistory\": 118,\n" +
                    "\t\"agentSendPrivateMessageToAgent\": 119,\n" +
                    "\t\"agentSetPreChatForm\": 120,\n" +
                    "\t\"agentSetPreChatName\": 121,\n" +
                    "\t\"agentSetPreChatEmail\": 122,\n" +
                    "\t\"agentSetPreChatPhone\": 123,\n" +
                    "\t\"agentSetPreChatCompany\": 124,\n" +
                    "\t\"agentSetPreChatProductService\": 125,\n" +
                    "\t\"agentSetPreference\": 126,\n" +
                    "\t\"agentGetCannedMessages\": 127,\n" +
                    "\t\"agentGetCannedUrls\": 128,\n" +
                    "\t\"agentSendErrorMessageLog\": 129,\n" +
                    "\t\"agentGetVisitorAllChatAndOfflineMessageHistory\": 130,\n" +
                    "\t\"agentGetMessagesFromAllChats\": 131,\n" +
                    "\t\"agentRequestCobrowse\": 132,\n" +
                    "\t\"agentStopCobrowse\": 133,\n" +
                    "\t\"agentCobrowseDiffValueChange\": 134,\n" +
                    "\t\"agentGetAllCurrentVisitorsForMobile\": 135,\n" +
                    "\t\"agentGetVisitorDetails\": 136,\n" +
                    "\t\"agentGetVisitorContactHistoryDetails\": 137,\n" +
                    "\t\"agentGetDashboardMessage\": 138,\n" +
                    "\t\"agentTyping\": 139,\n" +
                    "\t\"agentAttachNewTicket\": 140,\n" +
                    "\t\"agentAttachExistingTicket\": 141,\n" +
                    "\t\"agentSendFile\": 142,\n" +
                    "\t\"agentSetStatus\": 143,\n" +
                    "\t\"agentMonitorChat\": 144,\n" +
                    "    \"agentSetIphoneToken\": 145,\n" +
                    "\t\"agentSetIfNotifyIphone\": 146,\n" +
                    "\t\"agentSetTimeOut\": 147,\n" +
                    "\t\"agentGetDepartments\": 148,\n" +
                    "\t\"agentGetAutoInvitations\": 149,\n" +
                    "\t\"agentGetCodePlans\": 150,\n" +
                    "\t\"agentSetColumns\": 151,\n" +
                    "\t\"agentCaptureVisitor\": 152,\n" +
                    "\t\"agentBanVisitor\": 153,\n" +
                    "    \"agentGetLastChat\": 154,\n" +
                    "    \"agentSendEmail\": 155,\n" +
                    "    \"agentGetSounds\": 156,\n" +
                    "    \"agentPromoteToUser\": 157,\n" +
                    "    \"agentPromoteToContact\": 158,\n" +
                    "    \"agentInviteChatWithText\": 159,\n" +
                    "    \"agentEnableModule\": 160,\n" +
                    "    \"agentSetDashboardMessageNotShow\": 161,\n" +
                    "    \"agentGetUserOrContactInfo\": 162,\n" +
                    "    \"agentGetCustomerSegmentation\": 163,\n" +
                    "    \"agentAutoLogin\": 164,\n" +
                    "    \"agentSetAnotherAgentStatus\": 165,\n" +
                    "    \"agentSetNewAndroidToken\": 166,\n" +
                    "    \"agentGetCurrentAgent\": 167,\n" +
                    "    \"agentGetSiteDunningInfo\": 168,\n" +
                    "    \"agentExtendChargeDate\": 169,\n" +
                    "    \"visitorMsgSeenByAgent\": 170,\n" +
                    "    \"agentGetLatestMsgSeen\": 171,\n" +
                    "\t\"agentSendNoteText\": 172,\n" +
                    "\t\"agentSendNoteFile\": 173,\n" +
                    "\t\"agentSendNoteImage\": 174,\n" +
                    "\t\"agentSendNoteImageStart\": 175,\n" +
                    "    \"agentGetShifts\": 176,\n" +
                    "    \"agentPushPage\": 177,\n" +
                    "    \"agentGetRestriectedWords\": 178,\n" +
                    "\t\"agentCheckProductVersion\": 200,\n" +
                    "\t\"agentGetDedicatedPlatformConfig\": 201,\n" +
                    "\t\"agentSetTimezone\": 202,\n" +
                    "\t\"agentGetVisitorHistoryNew\": 203,\n" +
                    "\t\"visitorGetAgentName\": 204,\n" +
                    "\t\"agentRecoverChat\": 205,\n" +
                    "    \"agentChangePassword\": 206,\n" +
                    "    \"agentSendRemoveIPBlockEmail\": 207,\n" +
                    "\t\"agentEnableTranslate\": 208,\n" +
                    "\t\"agentDisableTranslate\": 209,\n" +
                    "\t\"agentDetectLanguage\": 210,\n" +
                    "\t\"agentCheckG2MAccount\": 211,\n" +
                    "\t\"agentCreateG2MMeeting\": 212,\n" +
                    "\t\"agentCheckG2MBeforeSavePre\": 213,\n" +
                    "\t\"agentGetUnfinishedWrapups\": 214,\n" +
                    "\t\"agentSubmitWrapup\": 215,\n" +
                    "\t\"agentUseCannedMessage\": 216,\n" +
                    "\t\"agentGetCustomAwayStatusList\": 217,\n" +
                    "\t\"agentTransferChatToDepartment\": 218,\n" +
                    "\t\"agentAcceptTransfer\": 219,\n" +
                    "\t\"agentRefuseTransfer\": 220,\n" +
                    "\t\"systemAgentIsBusy\": 221,\n" +
                    "\t\"systemGotoOfflineMessage\": 222,\n" +
                    "    \"agentGetCustomVariables\": 223,\n" +
                    "\t\"agentInviteChatWithText2\": 224,\n" +
                    "\t\"agentCancelManualInvitation\": 225,\n" +
                    "\t\"agentAddInvitationText\": 226,\n" +
                    "    \"agentGetCustomerSegment\": 227,\n" +
                    "\t\"agentSendJoinMePresenterLink\": 228,\n" +
                    "    \"agentGetSFIntegrationConfig\": 229,\n" +
                    "\t\"agentGetSFObjectField\": 230,\n" +
                    "\t\"agentCreateSFContactAndAttachCase\": 231,\n" +
                    "\t\"agentEditSFContact\": 232,\n" +
                    "    \"agentCreateSFLead\": 233,\n" +
                    "\t\"agentEditSFLead\": 234,\n" +
                    "\t\"agentCreateSFCase\": 235,\n" +
                    "\t\"agentAttachSFCaseToContact\": 236,\n" +
                    "\t\"agentAttachSFTaskToLead\": 237,\n" +
                    "\t\"agentLookupSFObject\": 238,\n" +
                    "    \"getSFErrorMessageSFChatEnded\": 239,\n" +
                    "    \"agentGetExtensions\": 240,\n" +
                    "    \"agentCreateSFContactAndAttachTask\": 241,\n" +
                    "    \"agentAttachSFTaskToContact\": 242,\n" +
                    "    \"agentEditSFCase\": 243,\n" +
                    "    \"agentEditSFTask\": 244,\n" +
                    "    \"agentSwitchSFObject\": 245,\n" +
                    "    \"agentGetSecureForms\": 300,\n" +
                    "\t\"agentRequestSecureForm\": 301,\n" +
                    "\t\"visitorGetSecureFormFailure\": 302,\n" +
                    "\t\"visitorSubmitSecureForm\": 303,\n" +
                    "\t\"visitorCancelSecureForm\": 304,\n" +
                    "\t\"visitorCreditCardMasked\": 305,\n" +
                    "\t\"agentSendFileToAgent\": 306,\n" +
                    "\t\"agentBeginSendImageToAgent\": 307,\n" +
                    "\t\"agentEndSendImageToAgent\": 308,\n" +
                    "    \"agentGetVisitorWrapupHistory\": 310,\n" +
                    "    \"agentGetVisitorContanctWrapupDetails\": 311,\n" +
                    "    \"agentGetVisitorContactHistoryDetailsNew\": 315,\n" +
                    "\t\"agentVideoChatRequest\": 320,\n" +
                    "\t\"agentVideoChatCancelRequest\": 321,\n" +
                    "\t\"agentVideoChatAccept\": 322,\n" +
                    "\t\"agentVideoChatRefuse\": 323,\n" +
                    "\t\"agentVideoChatStop\": 324,\n" +
                    "\t\"visitorVideoChatRequest\": 325,\n" +
                    "\t\"visitorVideoChatCancelRequest\": 326,\n" +
                    "\t\"visitorVideoChatAccept\": 327,\n" +
                    "\t\"visitorVideoChatRefuse\": 328,\n" +
                    "\t\"visitorVideoChatStop\": 329,\n" +
                    "\t\"systemVideoChatNoAnswer\": 330,\n" +
                    "\t\"systemVideoChatEnd\": 331,\n" +
                    "\t\"agentAudioChatRequest\": 332,\n" +
                    "\t\"agentAudioChatCancelRequest\": 333,\n" +
                    "\t\"agentAudioChatAccept\": 334,\n" +
                    "\t\"agentAudioChatRefuse\": 335,\n" +
                    "\t\"agentAudioChatStop\": 336,\n" +
                    "\t\"visitorAudioChatRequest\": 337,\n" +
                    "\t\"visitorAudioChatCancelRequest\": 338,\n" +
                    "\t\"visitorAudioChatAccept\": 339,\n" +
                    "\t\"visitorAudioChatRefuse\": 340,\n" +
                    "\t\"visitorAudioChatStop\": 341,\n" +
                    "\t\"systemAudioChatNoAnswer\": 342,\n" +
                    "\t\"systemAudioChatEnd\": 343,\n" +
                    "\t\"systemIfSupportWebrtc\": 344,\n" +
                    "\t\"agentStartRecordingAudioVideo\": 345,\n" +
                    "\t\"systemAudioIsBeingRecorded\": 346,\n" +
                    "\t\"systemVideoIsBeingRecorded\": 347,\n" +
                    "    \"chatbotRequestQuestionGuid\": 360,\n" +
                    "    \"chatbotHighConfidenceAnswer\": 361,\n" +
                    "    \"chatbotPossibleAnswer\": 362,\n" +
                    "    \"chatbotBadAnswer\": 363,\n" +
                    "    \"chatbotSendGreetingMessage\": 364,\n" +
                    "    \"chatbotSetAnswerIfHelpful\": 366,\n" +
                    "    \"chatbotJoinChat\": 371,\n" +
                    "    \"chatbotNone\": 372,\n" +
                    "    \"visitorCancelBotForm\": 373,\n" +
                    "    \"visitorSubmitBotForm\": 374,\n" +
                    "    \"visitorConfirmBotForm\": 375,\n" +
                    "\n" +
                    "\t\"botSignIn\": 376,\n" +
                    "\t\"botForm\": 377,\n" +
                    "\t\"botConfirmForm\": 378,\n" +
                    "\t\"botPrompt\": 379,\n" +
                    "\t\"botRequestLocation\": 380,\n" +
                    "\t\"agentSendBotIntent\": 381,\n" +
                    "\t\"cancelBotForm\": 382,\n" +
                    "\n" +
                    "    \"cobrowseRequest\": 400,\n" +
                    "    \"cobrowseAccept\": 401,\n" +
                    "    \"cobrowseRefuse\": 402,\n" +
                    "    \"cobrowseNoAnswer\": 403,\n" +
                    "    \"cobrowseEnd\": 404,\n" +
                    "    \"cobrowseNotSupport\": 405,\n" +
                    "    \"cobrowseCancel\": 406,\n" +
                    "    \"cobrowseBrowserNotSupport\": 407,\n" +
                    "    \"cobrowseStart\": 408,\n" +
                    "    \"cobrowseHttpNotSupport\": 409,\n" +
                    "    \"agentGetGlanceLoginKey\": 410,\n" +
                    "\t\n" +
                    "    \"agentSSOLogin\": 501,\n" +
                    "    \"visitorSingleLogout\": 502,\n" +
                    "    \"agentPushSSO\": 503,\n" +
                    "    \"agentPushSSOSysMsg\": 504,\n" +
                    "\t\n" +
                    "\t\"agentLogin\": 600,\n" +
                    "\t\"agentAttachTicketFail\": 601,\n" +
                    "    \"agentRecoverChatOld\": 602,\n" +
                    "    \"agentGetFileUploadToken\": 603\n" +
                    "}";
            // fastjson builds a new HashMap from the text. Whole numbers this small come back as
            // Integer objects, which is what the cast in getTypeCode unboxes. Keys must stay
            // unique, because a map holds one value per key and a repeated name would leave only
            // one of its codes. When appending after "agentGetFileUploadToken", add a comma to
            // that line, since standard JSON allows no trailing comma and the last entry must have
            // none.
            typeCodes = JSON.parseObject(typeCodesJson, HashMap.class);
        }
    }

    /**
     * Returns the code for an exact action name. For example, getTypeCode("agentSendText") loads
     * the table if needed and returns 102, and getTypeCode("chatbotJoinChat") returns 371.
     * ChatHtmlUtils compares chatAction values with literal numbers such as 172 and 364 instead of
     * calling this method, so changing a code in the JSON does not update those comparisons.
     */
    static public int getTypeCode(String type){
        // Called on every lookup so the map is always built before get runs; after the first call
        // this costs only a null check.
        loadTypeCodes();
        // The (int) cast on an Object value unboxes through Integer. A name missing from the
        // table, including one in the wrong case such as "AgentSendText", makes get return null,
        // and the unboxing throws NullPointerException instead of giving a default code. Callers
        // must therefore pass names exactly as spelled in the JSON, for example "agentAccepVoice"
        // for 110.
        return (int)typeCodes.get(type);
    }

}
