package app.cache;

import app.request.ServerResponse;
import app.util.DebugLog;
import com.elvavia.livechat.entity.Agent;
import com.elvavia.livechat.entity.AccountResponse;
import com.elvavia.livechat.entity.ChatConfig;
import com.elvavia.livechat.entity.ChatFlags;
import com.elvavia.livechat.entity.ChatRecord;
import com.elvavia.livechat.entity.ChatSystemConfig;
import com.elvavia.livechat.entity.Visitor;
import com.elvavia.livechat.entity.VisitorSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Manages chat operations through the session client and forwards client events to the registered listeners.
 */
public class ChatManager {

    /**
     * The same forwarder instance is handed to the client for the manager's whole life; only the
     * listener list behind it changes.
     */
    private final ChatEventListener eventForwarder;
    private VectorStringListener operatorListener;
    private List listeners;
    private ChatSessionClient apiClient;
    private CannedResponseLoader visitorBroadcaster;
    private CannedMessageLoader operatorHandler;
    private static ChatManager instance = null;
    private static final String logTag = "OoO0\u018aOoO0\u0458\u018a";

    /**
     * Construction order matters: operatorListener must exist before both loaders receive it, and
     * eventForwarder before the client receives it. The listener list is created before the
     * client, so an event raised while the client is being built finds an empty list rather than
     * null.
     */
    private ChatManager() {
        this.operatorListener = new OperatorEventForwarder();
        this.eventForwarder = new ChatEventForwarder();
        listeners = new ArrayList();
        apiClient = new ChatSessionClient(eventForwarder);
        visitorBroadcaster = new CannedResponseLoader(operatorListener);
        operatorHandler = new CannedMessageLoader(operatorListener);
    }

    /**
     * Synchronized so that two threads calling this first never build two managers, each with its
     * own client and listener list.
     */
    public static synchronized ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
        }

        return instance;
    }

    public int sendGroupChatMessage(int groupId, String from, String message, String visitorId, String queueId, ServerResponse response, boolean needStatusBar) {
        return apiClient.sendGroupChatMessage(groupId, from, message, visitorId, queueId, response, needStatusBar);
    }

    public int requestCannedMessages(int messageId, String messageTitle, String messageText, String operatorName, String groupName, String intergrateId, String visitorName, ServerResponse response, boolean needStatusBar) {
        return apiClient.sendTransferChat(messageId, messageTitle, messageText, operatorName, groupName, intergrateId, visitorName, response, needStatusBar);
    }

    public int requestVisitorInfo(ServerResponse response) {
        // Asks the client for the operators list and returns the client's request result.
        return apiClient.requestOperatorsList(response);
    }

    public void sendChatMessage(long visitorSerialNumber, String visitSessionId) {
        // A fresh ServerResponse is created here, so the caller keeps no handle on the outcome of
        // this request.
        apiClient.sendChatInvitation(visitorSerialNumber, visitSessionId, new ServerResponse());
    }

    public void sendVisitorMessage(long visitorSerialNumber, String visitSessionId, String message) {
        apiClient.sendChatNote(visitorSerialNumber, visitSessionId, message,
                new ServerResponse());
    }

    public void acceptChat(long visitorSerialNumber, String visitSessionId, ServerResponse response) {
        apiClient.acceptChat(visitorSerialNumber, visitSessionId, response);
    }

    public void setChatPriority(long visitorSerialNumber, int priority, ServerResponse response) {
        apiClient.setChatPriority(visitorSerialNumber, priority, response);
    }

    public void sendFeedback(long visitorSerialNumber, String visitSessionId, String text, ServerResponse response) {
        apiClient.sendFeedback(visitorSerialNumber, visitSessionId, text, response);
    }

    public void requestAccountSettings(int visitorId, String deviceType, String sessionId) {
        apiClient.requestAccountSettings(visitorId, deviceType, sessionId, new ServerResponse());
    }

    public void setSessionKey(long visitorSerialNumber, String authenticationToken) {
        apiClient.sendSetSessionKey(visitorSerialNumber, authenticationToken);
    }

    public void reset() {
        // clear the listeners
        listeners.clear();
        // Listeners are cleared before the client is reset, so any event the client raises while
        // resetting reaches no one. Callers must register again after a reset.
        apiClient.reset();
    }

    public void fetchAutoInvitations() {

        // The response is given its failure text before the request is sent, then passed to
        // sendWorkStart.
        ServerResponse response = new ServerResponse();
        response.setText("Get Auto Invitation Failure");
        apiClient.sendWorkStart(response);
    }

    public Vector getOperators() {
        // Returns the client's online-visitor vector.
        return apiClient.getOnlineVisitors();
    }

    public Vector getCannedMessages() {
        // Returns the client's agent list.
        return apiClient.getAgentList();
    }

    public void fetchCannedMessages(boolean getCannedMessage, boolean isGetDepartments) {
        ServerResponse response = new ServerResponse();
        response.setText("Get Canned Message Failure");
        // getCannedMessage takes precedence over isGetDepartments. The client request and its
        // failure-text response are used only when both flags are false.
        if (getCannedMessage) {
            // This reads the login response's cannedResponseSetting directly, so it requires
            // getSelf() to already return a login response.
            visitorBroadcaster.loadAll(getSelf().cannedResponseSetting);
        } else if (isGetDepartments) {
            operatorHandler.loadAll();
        } else {
            apiClient.fetchCannedMessages(response);
        }
    }

    public void fetchCannedUrls() {
        ServerResponse response = new ServerResponse();
        response.setText("Get Canned URL Failure");
        apiClient.sendGetSettings(response);
    }

    public Vector getChatList() {
        return apiClient.getChatList();
    }

    public void fetchCodePlans() {
        ServerResponse response = new ServerResponse();
        response.setText("Get Code Plan Failure");
        // Pre-fills a failure text, then sends sendWorkEnd.
        apiClient.sendWorkEnd(response);
    }

    public VisitorSession getVisitor(String sessionId) {
        return apiClient.getVisitor(sessionId);
    }

    public ChatConfig getCurrentOperator() {
        return apiClient.getChatConfig();
    }

    public String getSessionId() {
        return apiClient.getSessionId();
    }

    public boolean isOnline() {
        ChatSystemConfig config = getSelf();
        // False whenever no login response has been received yet; otherwise it is the login
        // response's ifEnableWrapupChat flag.
        return config != null && config.ifEnableWrapupChat;
    }

    public Agent findOperator(String groupId) {
        return apiClient.getOperatorById(groupId);
    }

    public Vector getOperatorList() {
        return apiClient.getOperatorList();
    }

    public boolean isBusy() {
        return apiClient.isBusy();
    }

    public String getLastError() {
        // Returns the client's server URL.
        return apiClient.getServerUrl();
    }

    public void fetchAllOperators() {
        ServerResponse response = new ServerResponse();
        response.setText("Get All Current Operators Failure");
        apiClient.fetchAllOperators(response);
    }

    public ChatSystemConfig getSelf() {
        return apiClient.getLoginResponse();
    }

    public void fetchUnfinishedWrapups() {
        DebugLog.logDebug(logTag, "get Unfinished Wrapup:");
        ServerResponse response = new ServerResponse();
        response.setText("Get unfinished Wrap Up");
        apiClient.fetchUnfinishedWrapups(response);
    }

    public Vector getUnfinishedWrapups() {
        return apiClient.getUnfinishedWrapups();
    }

    public List getAllOperatorList() {
        return apiClient.getAllOperatorList();
    }

    public void acceptAutoInvitation(long visitorSerialNumber, String visitSessionId, ServerResponse response) {
        // Sends requestChatClose for the given visitor and session.
        apiClient.requestChatClose(visitorSerialNumber, visitSessionId, response);
    }

    public void loadCodePlans(ServerResponse response) {
        apiClient.loadCodePlans(response);
    }

    public void deleteCannedUrl(long chatId, String url, ServerResponse response) {
        apiClient.sendVisitorRequest(chatId, url, response);
    }

    public void rejectChat(long visitorSerialNumber, String visitSessionId, ServerResponse response) {
        apiClient.sendRejectChat(visitorSerialNumber, visitSessionId, response);
    }

    public void getChatInfo(long visitorSerialNumber, String visitSessionId, ServerResponse response) {
        apiClient.sendGetChatInfo(visitorSerialNumber, visitSessionId, response);
    }

    public void pollChatState(long visitorSerialNumber, String visitSessionId, ServerResponse response) {
        apiClient.pollChatState(visitorSerialNumber, visitSessionId, response);
    }

    public void sendTypingStatus(int typing, String message, ServerResponse response) {
        apiClient.sendAcceptChat(typing, message, response);
    }

    public void updateVisitor(long visitorSerialNumber, String visitSessionId, String message, ServerResponse response) {
        apiClient.sendUpdateVisitor(visitorSerialNumber, visitSessionId, message, response);
    }

    public void closeChat(long chatId, String url, ServerResponse response) {
        apiClient.closeChat(chatId, url, response);
    }

    public void updateVisitorInfo(long visitorSerialNumber, String visitSessionId, int sendType, String message, ServerResponse response) {
        apiClient.sendSetVisitorInfo(visitorSerialNumber, visitSessionId, sendType, message, response);
    }

    public void inviteOperator(long visitorSerialNumber, String visitSessionId, String message, ServerResponse response) {
        apiClient.sendGetGroups(visitorSerialNumber, visitSessionId, message, response);
    }

    public void sendChatCommand(long visitorSerialNumber, String visitSessionId, ServerResponse response) {
        apiClient.sendChatCommand(visitorSerialNumber, visitSessionId, response);
    }

    public void rateChat(long visitorSerialNumber, String visitSessionId, String message, ServerResponse response) {
        apiClient.sendGetAgents(visitorSerialNumber, visitSessionId, message, response);
    }

    public void sendInvitation(long visitorSerialNumber, String visitSessionId, String message, ServerResponse response) {
        apiClient.sendAttachment(visitorSerialNumber, visitSessionId, message, response);
    }

    public void sendEmailTranscript(long visitorSerialNumber, String visitSessionId, String message, ServerResponse response) {
        apiClient.sendGetTags(visitorSerialNumber, visitSessionId, message, response);
    }

    public void saveChatNote(long visitorSerialNumber, String visitSessionId, String message, ServerResponse response) {
        apiClient.sendGetSurvey(visitorSerialNumber, visitSessionId, message, response);
    }

    public void requestChatStatus(long visitorSerialNumber, String visitSessionId, String message, ServerResponse response) {
        apiClient.sendGetFiles(visitorSerialNumber, visitSessionId, message, response);
    }

    public void pauseChat(long visitorSerialNumber, String visitSessionId, String message, ServerResponse response) {
        apiClient.sendGetLinks(visitorSerialNumber, visitSessionId, message, response);
    }

    public void resumeChat(long visitorSerialNumber, String visitSessionId, String message, ServerResponse response) {
        apiClient.sendGetCannedResponses(visitorSerialNumber, visitSessionId, message, response);
    }

    public void getChatStatus(long visitorSerialNumber, String visitSessionId, String message, ServerResponse response) {
        apiClient.getChatStatus(visitorSerialNumber, visitSessionId, message, response);
    }

    public void flagChat(long visitorSerialNumber, String visitSessionId, String message, ServerResponse response) {
        apiClient.sendGetHistoryReports(visitorSerialNumber, visitSessionId, message, response);
    }

    public void reopenChat(long visitorSerialNumber, String visitSessionId, String message, ServerResponse response) {
        apiClient.sendGetQueuedVisitors(visitorSerialNumber, visitSessionId, message, response);
    }

    public void archiveChat(long visitorSerialNumber, String visitSessionId, String message, ServerResponse response) {
        apiClient.sendGetOperatorInfo(visitorSerialNumber, visitSessionId, message, response);
    }

    public int getUnreadCount(int groupId, String itemId) {
        // The returned int is whatever sendSetCurrentChat returns; its ServerResponse is created
        // here and not exposed.
        return apiClient.sendSetCurrentChat(groupId, itemId, new ServerResponse());
    }

    public void unarchiveChat(long visitorSerialNumber, String visitSessionId, String message, ServerResponse response) {
        apiClient.sendGetVisitorList(visitorSerialNumber, visitSessionId, message, response);
    }

    public void setOperatorStatus(String status, ServerResponse response) {
        apiClient.sendSetLanguage(status, response);
    }

    public void sendOperatorStatus(ChatConfig config, ServerResponse response) {
        apiClient.sendVisitorAction(config, response);
    }

    public void requestHistoryPage(int status, ServerResponse response) {
        apiClient.sendSetWorkStatus(status, response);
    }

    public void sendVisitorNote(long visitorSerialNumber, String visitSessionId, String note, ServerResponse response) {
        apiClient.sendGetVisitorNotes(visitorSerialNumber, visitSessionId, note, response);
    }

    public void logMessage(String msg) {
        apiClient.setDeviceId(msg);
    }

    public void addListener(LiveChatListener listener) {
        // Duplicates are not checked. A listener added twice receives every event twice and needs
        // two removeListener calls.
        listeners.add(listener);
    }

    public void requestNotice(String recipient, ServerResponse response) {
        apiClient.requestNotice(recipient, response);
    }

    public void logInfo(String note) {
        // Wraps the single note in a one-element array and restores from index 0.
        apiClient.restoreSession(new String[]{note}, 0);
    }

    public void restoreSession(String[] path, int index) {
        apiClient.restoreSession(path, index);
    }

    public void setAutoRefresh(boolean sent) {
        apiClient.setConnected(sent);
    }

    public void removeListener(LiveChatListener listener) {
        // List.remove drops only the first equal entry and returns false when there is none.
        // Removing an unregistered listener therefore does nothing. Any exception is printed and
        // not rethrown.
        try {
            // Removal happens on the same list the forwarders iterate, so it must not run during a
            // dispatch.
            listeners.remove(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int requestOperatorLogin(int requestType, String responseType, String message, String operatorName, String groupName, String visitorId, String visitorName, ServerResponse response) {
        return apiClient.sendWelcomeMessage(requestType, responseType, message, operatorName, groupName, visitorId, visitorName, response);
    }

    public int requestVisitorSearch(int requestType, String responseType, String message, String visitorId, String queueId, ServerResponse response, boolean callType) {
        return apiClient.sendVisitorMessage(requestType, responseType, message, visitorId, queueId, response, callType);
    }

    public void sendGreeting() {
        apiClient.startSession(new ServerResponse());
    }

    public int requestChatTransfer(int requestType, String responseType, String message, String operatorName, String groupName, String visitorId, String visitorName, boolean callType, ServerResponse response, boolean flag) {
        return apiClient.sendChatMessage(requestType, responseType, message, operatorName, groupName, visitorId, visitorName, callType, response, flag);
    }

    public void sendAttachment(long visitorSerialNumber, String visitSessionId, String message, ServerResponse response) {
        apiClient.sendGetOperatorSettings(visitorSerialNumber, visitSessionId, message, response);
    }

    /**
     * Receives every client event and replays it, unchanged and in registration order, to each
     * registered LiveChatListener.
     */
    private class ChatEventForwarder implements ChatEventListener {       //monitor events, and upon, pass on to Observer.

        @Override
        public void onError(int requestType, String message) {
            // Every forwarder loops over the live list with a for-each. A listener that adds or
            // removes listeners from inside a callback makes the ArrayList iterator throw
            // ConcurrentModificationException. The unchecked cast holds because addListener only
            // accepts LiveChatListener.
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onError(requestType, message);
            }
        }


        @Override
        public void onVisitorList(Vector visitorList) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onVisitorList(visitorList);
            }
        }

        @Override
        public void onVisitorUpdated(Visitor visitor) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onVisitorUpdated(visitor);
            }
        }

        @Override
        public void onVisitorJoined(int requestType, String message, ChatRecord response) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onVisitorJoined(requestType, message, response);
            }
        }

        @Override
        public void onAccountResponse(int requestType, String message, AccountResponse response) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onAccountResponse(requestType, message, response);
            }
        }

        @Override
        public void onConnected() {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onConnected();
            }
        }

        @Override
        public void onAccountChanged(int requestType, String message, AccountResponse response) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onAccountChanged(requestType, message, response);
            }
        }

        @Override
        public void onDisconnected() {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onDisconnected();
            }
        }

        @Override
        public void onLoginResult(AccountResponse response, ChatFlags flags) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onLoginResult(response, flags);
            }
        }

        @Override
        public void onOperatorLeft(int userId, String reason) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onOperatorLeft(userId, reason);
            }
        }

        @Override
        public void onSessionReady() {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onSessionReady();
            }
        }

        @Override
        public void onNotice(String note) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onNotice(note);
            }
        }

        @Override
        public void onVisitorSelected(long visitorSerialNumber, String visitSessionId, VisitorSession message) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onVisitorSelected(visitorSerialNumber, visitSessionId, message);
            }
        }

        @Override
        public void onOperatorsLoaded(Vector operatorList) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onOperatorsLoaded(operatorList);
            }
        }

        @Override
        public void onCannedMessagesLoaded(Vector cannedMessageList) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onCannedMessagesLoaded(cannedMessageList);
            }
        }

        @Override
        public void onCannedUrlsLoaded(Vector cannedUrlList) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onCannedUrlsLoaded(cannedUrlList);
            }
        }

        @Override
        public void onCodePlansLoaded(Vector codePlanList) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onCodePlansLoaded(codePlanList);
            }
        }

        @Override
        public void onRequestFailed(int requestType, String message) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onRequestFailed(requestType, message);
            }
        }

        @Override
        public void onWrapupsLoaded(Vector wrapupList) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                // Wrap-up lists reach listeners through onOperatorsUpdated, the same callback
                // OperatorEventForwarder uses for operator lists. Listeners cannot tell the two
                // apart by callback alone.
                listener.onOperatorsUpdated(wrapupList);
            }
        }

        @Override
        public void onStatusChanged(int status) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onStatusChanged(status);
            }
        }
    }

    /**
     * Receives events from both canned loaders and maps them onto LiveChatListener callbacks.
     */
    private class OperatorEventForwarder implements VectorStringListener {
        @Override
        public void onOperatorsUpdated(Vector operators) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {

                listener.onOperatorsUpdated(operators);
            }
        }

        @Override
        public void onOperatorError(String error) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                // Operator errors carry no request type of their own, so they are reported through
                // onError with request type 0.
                listener.onError(0, error);
            }
        }
    }
}
