/*
 * Holds one history record, built from either the compact JSON form or the named X2 form. Both
 * parsers fill the source fields first. They then call setTranscript or setOfflineMessage, which
 * store the nested object and copy its date, name, email, department, title and url into flat
 * fields for the lists. The choice between the two setters follows sessionType. Every flat string
 * starts as empty, so an absent value never reads as null.
 */
package com.elvavia.livechat.entity;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One history record: a chat (sessionType 0, transcript; chat is the same object) or an offline
 * message (sessionType 1, offlineMessage). The flat fields repeat what the lists show. status is
 * 0 for a parsed record and -1 for a blank one.
 */
public class ChatRecord {
    /**
     * Stays -1 until one of the setters runs, and both setters set it to 0 even when given null.
     */
    public int status = -1;
    public int sessionType;
    public long historyId;
    public long id;
    public String historyNewId = "";
    public long visitorId;
    public String visitorGuid = "";
    public Date date;
    public String name = "";
    public String email = "";
    public String department = "";
    public String operators = "";
    public String category = "";
    public String title = "";
    public String url = "";
    public String extra = "";
    public String message = "";
    public ChatTranscript transcript;
    public ChatTranscript chat;
    public OfflineMessage offlineMessage;

    /**
     * Compact form: "a" historyId, "b" historyNewId, "c" sessionType, "d" visitorId, "e"
     * visitorGuid, "f" wrap-up category, "g" the chat (ChatTranscript.parseCompactJson), "h" the
     * offline message (OfflineMessage.parseCompactJson). Null input gives null.
     */
    public static ChatRecord fromJson(JSONObject j) throws JSONException {
        if (j == null) {
            return null;
        }
        ChatRecord record = new ChatRecord();
        record.historyId = j.optLong("a");
        record.historyNewId = j.optString("b");
        record.sessionType = j.optInt("c");
        record.visitorId = j.optLong("d");
        record.visitorGuid = j.optString("e");
        record.category = j.optString("f");
        // Only 0 takes the chat path; every other sessionType is read as an offline message from
        // "h".
        if (record.sessionType == 0) {
            record.setTranscript(ChatTranscript.parseCompactJson(j.optJSONObject("g")));
        } else {
            record.setOfflineMessage(OfflineMessage.parseCompactJson(j.optJSONObject("h")));
        }
        return record;
    }

    /**
     * Named form of the X2 history API: "id" (historyNewId), "visitorId" (guid) and the chat
     * (ChatTranscript.parseChatJson) or offline message (OfflineMessage.parseJson) keys.
     */
    public static ChatRecord parse(JSONObject j, boolean isChats) throws JSONException {
        // Takes no null check, unlike fromJson; the JSON object must be present.
        ChatRecord record = new ChatRecord();
        record.historyNewId = j.optString("id");
        record.visitorGuid = j.optString("visitorId");
        if (isChats) {
            record.sessionType = 0;
            record.setTranscript(ChatTranscript.parseChatJson(j));
            // The category comes from the transcript's wrap-up categories, with null turned into
            // an empty string.
            record.category = record.transcript.wrapupCategories == null ? "" : record.transcript.wrapupCategories;
        } else {
            record.sessionType = 1;
            record.setOfflineMessage(OfflineMessage.parseJson(j));
        }
        return record;
    }

    /**
     * Needs historyId to be set first, because id is copied from it; in parse historyId is not
     * read, so id stays 0.
     */
    private void setTranscript(ChatTranscript t) {
        status = 0;
        id = historyId;
        transcript = t;
        chat = t;
        if (t != null) {
            date = t.startTime;
            name = t.name;
            email = t.email;
            department = t.department;
            title = t.requestingPageTitle;
            url = t.requestingPageUrl;
            // The agents are joined with commas in list order, each by its toString, so agents A
            // and B give "A,B" and none gives "".
            StringBuilder ops = new StringBuilder();
            if (t.chatAgents != null) {
                for (Object agent : t.chatAgents) {
                    ops.append(ops.length() > 0 ? "," : "").append(agent);
                }
            }
            operators = ops.toString();
        }
    }

    /**
     * Fills the same flat fields as setTranscript, but takes the title from the subject and also
     * sets message; operators keeps its empty default.
     */
    private void setOfflineMessage(OfflineMessage m) {
        status = 0;
        id = historyId;
        offlineMessage = m;
        if (m != null) {
            date = m.createdTime;
            name = m.name;
            email = m.email;
            department = m.departmentName;
            title = m.subject;
            url = m.requestingPageUrl;
            message = m.message;
        }
    }
}
