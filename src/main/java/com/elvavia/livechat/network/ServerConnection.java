/*
 * Turns polled server responses into typed calls on a ChatCallback, and sends chat state requests
 * through a NetClient it owns. The constructor, reconnect and setServer each build a NetClient
 * with this object as its listener, so responses come back through onMessage, which drops any from
 * a client that is no longer current. onMessage walks a response's events in order, switches on
 * each event's numeric type, pulls the matching payload or snapshot lists with null guards and
 * makes one callback call, and some types also post an EventMessage to the ChatEventBus. The
 * session key is shared state between the two directions: status-0 events of the session-start
 * group overwrite it, and sendRequest reads it on each call.
 */
package com.elvavia.livechat.network;

import PelsaNia.ChatSnapshot;
import PelsaNia.ChatState;
import PelsaNia.PollResponse;
import PelsaNia.ChatBootstrap;
import PelsaNia.MessageText;
import PelsaNia.VisitorSnapshot;

import app.cache.DataCache;
import app.eventbus.ChatEventBus;
import app.util.DebugLog;
import app.util.EntityConverter;

import com.elvavia.livechat.entity.AccountResponse;
import com.elvavia.livechat.entity.ChatConfig;
import com.elvavia.livechat.entity.ChatFlags;
import com.elvavia.livechat.entity.ChatRecord;
import com.elvavia.livechat.entity.ChatSystemConfig;
import com.elvavia.livechat.entity.EventMessage;
import com.elvavia.livechat.entity.CodePlan;
import com.elvavia.livechat.entity.Visitor;

import java.util.Vector;

/**
 * Bridges a NetClient to a ChatCallback. Each polled event is turned into one listener
 * callback, and the session key is kept and attached to every outgoing request.
 */
public class ServerConnection implements NetworkEventListener {
    /**
     * Tag passed to DebugLog for the two wrapup-related debug messages in onMessage.
     */
    private final static String logTag = "oOOoo\u015foOOoo\u0cb5\u015f";
    /**
     * Receives every decoded event and every error; assigned in the constructor and never
     * replaced.
     */
    private ChatCallback listener;
    /**
     * Current transport; replaced by reconnect, and onMessage compares each sender against it by
     * reference.
     */
    private NetClient client;
    /**
     * Kept together with port so reconnect can build a fresh NetClient for the same endpoints.
     */
    private String[] hosts;
    private int port;
    /**
     * Written by setSessionKey or by a status-0 event of type 100, 167, 501 or 600, and read by
     * sendRequest on each call.
     */
    private String sessionKey = "";

    public ServerConnection(String[] hosts, int port, ChatCallback listener) {
        this.hosts = hosts;
        this.port = port;
        // The client is created straight away with this object as its event listener.
        client = new NetClient(hosts, port, this);
        this.listener = listener;
    }

    /**
     * Returns null for a null or empty Vector, so callers need no separate size check.
     */
    private Object firstElementOf(Vector collection) {
        return collection != null && collection.size() > 0 ? collection.get(0) : null;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    /**
     * The old client is stopped before being replaced; anything it still delivers afterwards fails
     * the sender check in onMessage. The session key survives a reconnect.
     */
    public void reconnect() {
        client.stop();
        client = new NetClient(hosts, port, this);
    }

    public void setServer(String[] hosts, int port) {
        this.hosts = hosts;
        this.port = port;
        // The endpoint fields are set first so the client built by reconnect uses the new hosts
        // and port.
        reconnect();
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /**
     * Returns 0 once the request has been handed to client.send, or 1 if building or sending
     * threw, in which case the exception's message is written into errorMessage, so errorMessage
     * must be non-null.
     */
    public int sendRequest(int siteId, String operatorId, Vector markers, Vector entries, MessageText errorMessage) {
        int code = 0;
        try {
            ChatState request = new ChatState();
            request.siteId = siteId;
            request.operatorId = operatorId;
            // Entity vectors are converted into the wire list types before sending.
            request.markers = EntityConverter.convertItemList(markers);
            request.entries = EntityConverter.convertEntityList(entries);
            // The key is copied at send time, so a key that arrives later applies only to later
            // requests.
            request.sessionKey = sessionKey;
            client.send(request);
        } catch (Exception ex) {
            errorMessage.setText(ex.getMessage());
            code = 1;
        }
        return code;
    }

    @Override
    public void onError(int code, String message) {
        // Passed straight on with no sender check, so errors from a replaced client still reach
        // the callback.
        listener.onErrorReceived(code, message);
    }

    @Override
    public void onMessage(PollResponse response, NetClient sender) {
        // ignore responses of a client that has since been replaced
        if (sender != client) {
            return;
        }

        // A non-zero response code rejects the whole batch. No event is dispatched, and the
        // response's errorMessage is passed as the error message.
        if (response.code == 0) {
            Vector events = response.events;
            // The size is read without a null check, so events must be present whenever the code
            // is 0.
            int count = events.size();
            for (int i = 0; i < count; ++i) {
                // Each event has its own try, so a failure in one is reported with code 12 and the
                // loop moves on to the next event.
                try {
                    // Every element is assumed to be a VisitorSnapshot; any other element makes
                    // the cast throw into the catch below.
                    VisitorSnapshot event = (VisitorSnapshot) events.elementAt(i);
                    int sequence = event.sequence;
                    int status = event.status;
                    String text = event.text;
                    switch (event.type) {
                        case 100:
                        case 167:
                        case 501:
                        case 600: {
                            // with status 0 the event text carries the new session key
                            if (status == 0) {
                                sessionKey = text;
                            }

                            // A missing payload leaves all four parts null instead of failing the
                            // event.
                            ChatBootstrap session = event.payload;
                            ChatConfig chat = session == null ? null : session.session;
                            ChatSystemConfig chatSystemConfig = session == null ? null : session.settings;
                            AccountResponse owner = session == null ? null : session.account;
                            ChatFlags personal = session == null ? null : session.profile;
                            // The key update runs before this call, so the listener can already
                            // read the new key through getSessionKey; the timestamp is narrowed to
                            // int here.
                            listener.onChatStarted(sequence, status, text, chat, (int)event.timestamp, chatSystemConfig, owner, personal);
                            break;
                        }

                        case 101:
                            listener.onStatusUpdated(sequence, status, text);
                            break;

                        case 103: {
                            ChatBootstrap snapshot103 = event.payload;
                            Vector info103 = snapshot103 == null ? null : snapshot103.codePlans;
                            CodePlan qvs = null;
                            if (info103 != null) {
                                // Only the first code plan in the payload is looked at.
                                qvs = (CodePlan) firstElementOf(info103);
                            }
                            if (qvs != null) {
                                // The callback gets what the cache returns for that plan's
                                // visitorId, not the object parsed from the event.
                                qvs = DataCache.getInstance().findCodePlan(qvs.visitorId);
                            }
                            listener.onVisitorInfoReceived(sequence, status, text, event.timestamp, event.chatGuid, qvs);
                            break;
                        }

                        case 136: {
                            ChatSnapshot chatSnapshot = event.snapshot;
                            Vector visitors = chatSnapshot == null ? null : chatSnapshot.visitors;
                            // Only the first visitor is passed on; null when the snapshot or its
                            // list is missing or empty.
                            Visitor visitor = visitors == null || visitors.size() <= 0 ? null : (Visitor) visitors.firstElement();
                            listener.onVisitorUpdated(sequence, status, text, visitor);
                            break;
                        }

                        case 146:
                            listener.onSessionClosed(sequence, status, text);
                            break;

                        case 315: {
                            ChatBootstrap snapshot315 = event.payload;
                            Vector records = snapshot315 == null ? null : snapshot315.chatRecords;
                            // Passes the first chat record, or null when the payload or its list
                            // is missing or empty.
                            listener.onChatRecordLoaded(sequence, status, text, (ChatRecord) firstElementOf(records));
                            break;
                        }

                        case 330:
                        case 342:
                            // For 330 and 342 the bus event is posted before the close callback
                            // runs.
                            ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumCallStatue));
                            listener.onSessionClosed(sequence, status, text);
                            break;

                        case 114: {
                            ChatBootstrap snapshot114 = event.payload;
                            Vector operators = snapshot114 == null ? null : snapshot114.operators;
                            listener.onOperatorProfilesLoaded(sequence, status, text, operators);
                            break;
                        }

                        case 115:
                            // When the snapshot is absent, all four lists are passed as null.
                            listener.onSessionsSynced(sequence,
                                    status,
                                    text,
                                    event.timestamp,
                                    event.snapshot == null ? null : event.snapshot.unchangedVisitorIds,
                                    event.snapshot == null ? null : event.snapshot.visitors,
                                    event.snapshot == null ? null : event.snapshot.logs,
                                    event.snapshot == null ? null : event.snapshot.messages);
                            // The bus event goes out only when visitor data is present and at
                            // least one of visitors, logs or messages is non-empty. The
                            // unchangedVisitorIds list is not considered.
                            if (event.snapshot != null
                                    && (event.snapshot.visitors.size() > 0
                                    || event.snapshot.logs.size() > 0
                                    || event.snapshot.messages.size() > 0)) {
                                ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumOperatorGetAllCurrentVisitors));
                            }
                            break;

                        case 127: {
                            ChatBootstrap grq = event.payload;
                            Vector categories = grq == null ? null : grq.cannedCategories;
                            Vector messages = grq == null ? null : grq.cannedMessages;
                            listener.onCannedMessagesLoaded(sequence, status, text, categories, messages);
                            break;
                        }

                        case 128: {
                            ChatBootstrap crq = event.payload;
                            Vector categories = crq == null ? null : crq.cannedCategories;
                            Vector websites = crq == null ? null : crq.cannedWebsites;
                            listener.onCannedWebsitesLoaded(sequence, status, text, categories, websites);
                            break;
                        }

                        case 130: {
                            ChatBootstrap qf = event.payload;
                            Vector records = qf == null ? null : qf.chatRecords;
                            listener.onVisitorHistoryLoaded(sequence, status, text, records);
                            break;
                        }

                        case 131:
                            // The messages and pending lists come from the response, not the event, so
                            // every 131 event in one batch passes the same values.
                            listener.onSessionListLoaded(sequence, status, text, response.messages, response.pending);
                            break;

                        case 140:
                        case 141:
                            // Both types reach the same callback, and the type itself is not
                            // passed, so the listener cannot tell 140 from 141.
                            listener.onEventReceived(sequence, status, text, event.timestamp, event.chatGuid);
                            break;

                        case 166:
                            listener.onAckSent(sequence, status, text);
                            break;

                        case 206: {
                            ChatBootstrap close = event.payload;
                            AccountResponse ob = close == null ? null : close.account;
                            listener.onAccountUpdated(sequence, status, text, ob);
                            break;
                        }

                        case 207:
                            listener.onMessageRead(sequence, status, text);
                            break;

                        case 214: {
                            ChatBootstrap unfinishedWrapup = event.payload;
                            Vector unfinished = unfinishedWrapup == null ? null : unfinishedWrapup.unfinishedWrapups;
                            // Logs the number of unfinished wrapups, counting a missing list as 0.
                            DebugLog.logDebug(logTag, "enumOperatorGetUnfinishedWrapups: " + (unfinished == null ? 0 : unfinished.size()));
                            listener.onUnfinishedWrapupsLoaded(sequence, status, text, unfinished);
                            break;
                        }

                        case 215:
                            DebugLog.logDebug(logTag, "EnumChatAction.enumOperatorSumitWrapup: action result!");
                            // Only the event's timestamp is delivered beyond sequence, status and
                            // text.
                            listener.onTimestampReceived(sequence, status, text, event.timestamp);
                            break;

                        case 148: {
                            ChatBootstrap gbrq = event.payload;
                            Vector departments = gbrq == null ? null : gbrq.departments;
                            listener.onDepartmentsLoaded(sequence, status, text, departments);
                            break;
                        }

                        case 149: {
                            ChatBootstrap gtrq = event.payload;
                            Vector invitations = gtrq == null ? null : gtrq.autoInvitations;
                            listener.onAutoInvitationsLoaded(sequence, status, text, invitations);
                            break;
                        }

                        case 150: {
                            ChatBootstrap groq = event.payload;
                            Vector codePlans = groq == null ? null : groq.codePlans;
                            listener.onCodePlansLoaded(sequence, status, text, codePlans);
                            break;
                        }

                        default:
                            // Any type not listed above, including unknown ones, is reported as a
                            // closed session.
                            listener.onSessionClosed(sequence, status, text);
                            break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Error code 12 marks a failure while handling a single event; the message is
                    // the exception's, which can be null.
                    listener.onErrorReceived(12, ex.getMessage());
                }
            }
        } else {
            // The event list is not read at all in this branch.
            listener.onErrorReceived(response.code, response.errorMessage);
        }
    }
}
