/*
 * Keeps one lazily created ChatManager in front of a ChatSessionClient and forwards events from
 * that client to registered listeners. Almost every public method passes its arguments to a single
 * client call. It passes either the caller's MessageText or a fresh one, which some methods
 * pre-fill with a failure text. Events flow the other way through two inner classes.
 * ChatEventForwarder is handed to the client and OperatorEventForwarder to both canned loaders,
 * and each one walks the shared copy-on-write listener list and calls the matching
 * LiveChatListener method. addListener, removeListener and reset maintain that list, so listeners
 * must be registered before the events they care about are raised.
 */
package app.cache;

import PelsaNia.MessageText;
import app.util.DebugLog;
import com.elvavia.livechat.entity.Agent;
import com.elvavia.livechat.entity.AccountResponse;
import com.elvavia.livechat.entity.ChatConfig;
import com.elvavia.livechat.entity.ChatFlags;
import com.elvavia.livechat.entity.ChatRecord;
import com.elvavia.livechat.entity.ChatSystemConfig;
import com.elvavia.livechat.entity.Visitor;
import com.elvavia.livechat.entity.CodePlan;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Manages chat operations through the session client and forwards client events to the registered listeners.
 */
public class ChatManager {

    /**
     * The single ChatEventListener given to the client in the constructor; it is final, so every
     * client event for the life of this manager goes through the same forwarder.
     */
    private final ChatEventListener eventForwarder;
    /**
     * Shared by both canned loaders, so results from either loader arrive through the same
     * onLoaded and onError callbacks and cannot be told apart there.
     */
    private VectorStringListener cannedListener;
    /**
     * Declared as a raw List but only ever filled by addListener, which is why the forwarders'
     * casts to List<LiveChatListener> hold.
     */
    private List listeners;
    /**
     * Created once in the constructor and never reassigned; reset() resets the existing client in
     * place rather than replacing it.
     */
    private ChatSessionClient apiClient;
    private CannedResponseLoader cannedResponseLoader;
    private CannedMessageLoader cannedMessageLoader;
    /**
     * Set only inside getInstance, under the class lock.
     */
    private static ChatManager instance = null;
    /**
     * Used only as the tag for the debug line in fetchUnfinishedWrapups.
     */
    private static final String logTag = "OoO0\u018aOoO0\u0458\u018a";

    /**
     * Construction order matters: cannedListener must exist before both loaders receive it, and
     * eventForwarder before the client receives it. The listener list is created before the
     * client, so an event raised while the client is being built finds an empty list rather than
     * null.
     */
    private ChatManager() {
        this.cannedListener = new OperatorEventForwarder();
        this.eventForwarder = new ChatEventForwarder();
        // Each add or remove copies the backing array, and each for-each over the list walks a
        // snapshot taken when the loop starts, so a listener removed during a callback still
        // receives the rest of that event.
        listeners = new java.util.concurrent.CopyOnWriteArrayList();
        apiClient = new ChatSessionClient(eventForwarder);
        cannedResponseLoader = new CannedResponseLoader(cannedListener);
        cannedMessageLoader = new CannedMessageLoader(cannedListener);
    }

    /**
     * The synchronized modifier makes the null check and the construction one step, so two threads
     * calling for the first time end up with the same instance; every later call still takes the
     * class lock.
     */
    public static synchronized ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
        }

        return instance;
    }

    /**
     * Returns the client's int unchanged; the caller's response and isAddEvents flag are passed
     * through as given.
     */
    public int ssoLogin(int siteId, String email, String uuid, String status, String versionId, MessageText response, boolean isAddEvents) {
        return apiClient.sendSsoLogin(siteId, email, uuid, status, versionId, response, isAddEvents);
    }

    /**
     * Same pass-through as ssoLogin, with password, operatorName and groupName in place of the
     * uuid.
     */
    public int login(int siteId, String email, String password, String operatorName, String groupName, String status, String versionId, MessageText response, boolean isAddEvents) {
        return apiClient.sendLogin(siteId, email, password, operatorName, groupName, status, versionId, response, isAddEvents);
    }

    public int logout(MessageText response) {
        // Asks the client for the logout (101 agentLogout) and returns the client's request result.
        return apiClient.sendLogout(response);
    }

    public void attachNewTicket(long visitorSerialNumber, String visitSessionId) {
        // A fresh MessageText is created here, so the caller keeps no handle on the outcome of
        // this request.
        apiClient.sendAttachNewTicket(visitorSerialNumber, visitSessionId, new MessageText());
    }

    /**
     * As in attachNewTicket, the MessageText is made here and dropped, so the caller sees no
     * outcome text from this call.
     */
    public void attachExistingTicket(long visitorSerialNumber, String visitSessionId, String message) {
        apiClient.sendAttachExistingTicket(visitorSerialNumber, visitSessionId, message,
                new MessageText());
    }

    /**
     * Unlike the ticket methods, the caller's MessageText is passed through, so the caller holds
     * the object the client is given.
     */
    public void fetchVisitorHistory(long visitorSerialNumber, String visitSessionId, MessageText response) {
        apiClient.sendGetVisitorHistory(visitorSerialNumber, visitSessionId, response);
    }

    public void fetchContactHistoryDetails(long historyId, int sessionType, MessageText response) {
        apiClient.sendGetContactHistoryDetails(historyId, sessionType, response);
    }

    public void submitWrapup(long visitorSerialNumber, String visitSessionId, String text, MessageText response) {
        apiClient.sendSubmitWrapup(visitorSerialNumber, visitSessionId, text, response);
    }

    /**
     * chatId is an int here, while sendTyping and endChat take a long; the MessageText is again a
     * throwaway.
     */
    public void useCannedMessage(int chatId, String chatGuid, String cannedMessageId) {
        apiClient.sendUseCannedMessage(chatId, chatGuid, cannedMessageId, new MessageText());
    }

    /**
     * The only chat action that goes to queueTyping rather than a send method, and it takes no
     * MessageText at all.
     */
    public void sendTyping(long chatId, String chatGuid) {
        apiClient.queueTyping(chatId, chatGuid);
    }

    /**
     * Listeners are cleared before the client is reset, so any event the client raises during its
     * reset finds an empty list. Callers must call addListener again afterwards, while the
     * singleton itself stays.
     */
    public void reset() {
        // clear the listeners
        listeners.clear();
        apiClient.reset();
    }

    public void fetchAutoInvitations() {

        // The response is given its failure text before the request is sent, then passed to
        // sendGetAutoInvitations.
        MessageText response = new MessageText();
        response.setText("Get Auto Invitation Failure");
        apiClient.sendGetAutoInvitations(response);
    }

    public Vector getVisitorHistory() {
        // Returns the client's visitor-history vector (reply 130).
        return apiClient.getVisitorHistory();
    }

    public Vector getCannedMessages() {
        // Returns the cached canned messages.
        return apiClient.getCannedMessages();
    }

    /**
     * getCannedMessage wins over isGetDepartments. For example, (true, true) runs only
     * cannedResponseLoader, (false, true) runs cannedMessageLoader, and (false, false) sends the
     * client request. The pre-filled response is built on every call but used only in that last
     * branch. Results from the two loaders come back through OperatorEventForwarder.
     */
    public void fetchCannedMessages(boolean getCannedMessage, boolean isGetDepartments) {
        MessageText response = new MessageText();
        response.setText("Get Canned Message Failure");
        if (getCannedMessage) {
            // Before the login response has arrived there is no cannedResponseSetting; the loader
            // then asks without one.
            cannedResponseLoader.loadAll(getSelf() != null ? getSelf().cannedResponseSetting : null);
        } else if (isGetDepartments) {
            cannedMessageLoader.loadAll();
        } else {
            apiClient.sendGetCannedMessages(response);
        }
    }

    /**
     * Same pattern as fetchAutoInvitations: a fresh MessageText carrying its failure text goes to
     * the client's request.
     */
    public void fetchCannedUrls() {
        MessageText response = new MessageText();
        response.setText("Get Canned URL Failure");
        apiClient.sendGetCannedUrls(response);
    }

    public Vector getCannedUrls() {
        return apiClient.getCannedUrls();
    }

    public void fetchCodePlans() {
        MessageText response = new MessageText();
        response.setText("Get Code Plan Failure");
        // Pre-fills a failure text, then sends the code plans request.
        apiClient.sendGetCodePlans(response);
    }

    /**
     * Looks up one plan by id through the client; nothing is cached in this class.
     */
    public CodePlan getCodePlan(String codePlanId) {
        return apiClient.getCodePlan(codePlanId);
    }

    /**
     * Returns the ChatConfig that the client's getCurrentSession gives back, unchanged.
     */
    public ChatConfig getCurrentOperator() {
        return apiClient.getCurrentSession();
    }

    public String getSessionId() {
        return apiClient.getSessionId();
    }

    /**
     * Returns false whenever getSelf returns null. With a non-null config, the result is exactly
     * its ifEnableWrapupChat flag, so true gives true and false gives false.
     */
    public boolean isWrapupEnabled() {
        ChatSystemConfig config = getSelf();
        return config != null && config.ifEnableWrapupChat;
    }

    /**
     * The groupId string is passed as the key to the client's getOperatorById.
     */
    public Agent findOperator(String groupId) {
        return apiClient.getOperatorById(groupId);
    }

    public Vector getCannedGroups() {
        return apiClient.getCannedGroups();
    }

    public boolean isConnected() {
        return apiClient.isConnected();
    }

    public String getSessionKey() {
        // Returns the chat session key (stored for resuming the session).
        return apiClient.getSessionKey();
    }

    /**
     * Pre-fills the failure text, then sends the request for all current agents.
     */
    public void fetchAllOperators() {
        MessageText response = new MessageText();
        response.setText("Get All Current Operators Failure");
        apiClient.sendGetAllAgents(response);
    }

    /**
     * Each call asks the client again, and the result may be null. fetchCannedMessages and
     * isWrapupEnabled both check for that before reading a field.
     */
    public ChatSystemConfig getSelf() {
        return apiClient.getSystemConfig();
    }

    /**
     * The only request in this class that writes a debug line first; its pre-set text is a plain
     * label rather than a failure message.
     */
    public void fetchUnfinishedWrapups() {
        DebugLog.logDebug(logTag, "get Unfinished Wrapup:");
        MessageText response = new MessageText();
        response.setText("Get unfinished Wrap Up");
        apiClient.sendGetUnfinishedWrapups(response);
    }

    public Vector getCannedUrlGroups() {
        return apiClient.getCannedUrlGroups();
    }

    /**
     * Unlike the other collection getters, which return Vector, this returns the client's List as
     * is.
     */
    public List getVisitors() {
        return apiClient.getVisitors();
    }

    public void acceptChat(long visitorSerialNumber, String visitSessionId, MessageText response) {
        // Sends the accept (104 agentAcceptChat) for the given visitor and session.
        apiClient.sendAcceptChat(visitorSerialNumber, visitSessionId, response);
    }

    /**
     * Sends no request of its own and calls the client's dispatchRequest with the caller's
     * response and true.
     */
    public void pollMessages(MessageText response) {
        apiClient.dispatchRequest(response, true);
    }

    public void endChat(long chatId, String chatGuid, MessageText response) {
        apiClient.sendEndChat(chatId, chatGuid, response);
    }

    public void acceptTransfer(long visitorSerialNumber, String visitSessionId, MessageText response) {
        apiClient.sendAcceptTransfer(visitorSerialNumber, visitSessionId, response);
    }

    public void inviteChat(long visitorSerialNumber, String visitSessionId, MessageText response) {
        apiClient.sendInviteChat(visitorSerialNumber, visitSessionId, response);
    }

    public void refuseTransfer(long visitorSerialNumber, String visitSessionId, MessageText response) {
        apiClient.sendRefuseTransfer(visitorSerialNumber, visitSessionId, response);
    }

    public void requestCurrentAgent(int siteId, String sessionKey, MessageText response) {
        apiClient.sendGetCurrentAgent(siteId, sessionKey, response);
    }

    public void inviteChatWithText(long visitorSerialNumber, String visitSessionId, String message, MessageText response) {
        apiClient.sendInviteChatWithText(visitorSerialNumber, visitSessionId, message, response);
    }

    /**
     * Identifies the chat by id and guid, as endChat does, rather than by visitor serial number
     * and visit session.
     */
    public void refuseChat(long id, String guid, MessageText response) {
        apiClient.sendRefuseChat(id, guid, response);
    }

    public void markMessagesSeen(long visitorSerialNumber, String visitSessionId, int sendType, String message, MessageText response) {
        apiClient.sendMessagesSeen(visitorSerialNumber, visitSessionId, sendType, message, response);
    }

    public void acceptAudioChat(long visitorSerialNumber, String visitSessionId, String message, MessageText response) {
        apiClient.sendAudioChatAccept(visitorSerialNumber, visitSessionId, message, response);
    }

    public void joinChat(long visitorSerialNumber, String visitSessionId, MessageText response) {
        apiClient.sendJoinChat(visitorSerialNumber, visitSessionId, response);
    }

    public void cancelAudioChatRequest(long visitorSerialNumber, String visitSessionId, String message, MessageText response) {
        apiClient.sendAudioChatCancelRequest(visitorSerialNumber, visitSessionId, message, response);
    }

    public void refuseAudioChat(long visitorSerialNumber, String visitSessionId, String message, MessageText response) {
        apiClient.sendAudioChatRefuse(visitorSerialNumber, visitSessionId, message, response);
    }

    public void stopAudioChat(long visitorSerialNumber, String visitSessionId, String message, MessageText response) {
        apiClient.sendAudioChatStop(visitorSerialNumber, visitSessionId, message, response);
    }

    public void acceptVideoChat(long visitorSerialNumber, String visitSessionId, String message, MessageText response) {
        apiClient.sendVideoChatAccept(visitorSerialNumber, visitSessionId, message, response);
    }

    public void cancelVideoChatRequest(long visitorSerialNumber, String visitSessionId, String message, MessageText response) {
        apiClient.sendVideoChatCancelRequest(visitorSerialNumber, visitSessionId, message, response);
    }

    public void requestVideoChat(long visitorSerialNumber, String visitSessionId, String message, MessageText response) {
        apiClient.sendVideoChatRequest(visitorSerialNumber, visitSessionId, message, response);
    }

    public void stopVideoChat(long visitorSerialNumber, String visitSessionId, String message, MessageText response) {
        apiClient.sendVideoChatStop(visitorSerialNumber, visitSessionId, message, response);
    }

    public void refuseVideoChat(long visitorSerialNumber, String visitSessionId, String message, MessageText response) {
        apiClient.sendVideoChatRefuse(visitorSerialNumber, visitSessionId, message, response);
    }

    public void endAudioChat(long visitorSerialNumber, String visitSessionId, String message, MessageText response) {
        apiClient.sendAudioChatEnd(visitorSerialNumber, visitSessionId, message, response);
    }

    /**
     * sendText and sendUrl have identical signatures and differ only in which client method they
     * call.
     */
    public void sendText(long visitorSerialNumber, String visitSessionId, String message, MessageText response) {
        apiClient.sendText(visitorSerialNumber, visitSessionId, message, response);
    }

    public void sendUrl(long visitorSerialNumber, String visitSessionId, String message, MessageText response) {
        apiClient.sendUrl(visitorSerialNumber, visitSessionId, message, response);
    }

    /**
     * One of the few actions that returns the client's int result instead of void.
     */
    public int sendRemoveIpBlockEmail(int siteId, String email) {
        // The returned int is whatever sendRemoveIpBlockEmail returns; its MessageText is created
        // here and not exposed.
        return apiClient.sendRemoveIpBlockEmail(siteId, email, new MessageText());
    }

    public void endVideoChat(long visitorSerialNumber, String visitSessionId, String message, MessageText response) {
        apiClient.sendVideoChatEnd(visitorSerialNumber, visitSessionId, message, response);
    }

    /**
     * Passes the status string and the caller's response through to sendSetStatus.
     */
    public void setStatus(String status, MessageText response) {
        apiClient.sendSetStatus(status, response);
    }

    public void setPreference(ChatConfig config, MessageText response) {
        apiClient.sendSetPreference(config, response);
    }

    /**
     * The seconds value is passed through with no range check here.
     */
    public void setTimeOut(int seconds, MessageText response) {
        apiClient.sendSetTimeOut(seconds, response);
    }

    public void transferChat(long visitorSerialNumber, String visitSessionId, String note, MessageText response) {
        apiClient.sendTransferChat(visitorSerialNumber, visitSessionId, note, response);
    }

    /**
     * Removes only by visitor guid through the client; the listener list is untouched.
     */
    public void removeVisitorGuid(String visitorGuid) {
        apiClient.removeVisitorGuid(visitorGuid);
    }

    /**
     * No duplicate check is made, so a listener added twice receives every event twice and needs
     * two removeListener calls to go away completely.
     */
    public void addListener(LiveChatListener listener) {
        listeners.add(listener);
    }

    public void setAndroidToken(String token, MessageText response) {
        apiClient.sendSetAndroidToken(token, response);
    }

    /**
     * Wraps the single string in a one-element array and restores from index 0. setServerUrl("x")
     * is therefore the same call as restoreSession(new String[]{"x"}, 0).
     */
    public void setServerUrl(String note) {
        apiClient.restoreSession(new String[]{note}, 0);
    }

    /**
     * Hands the path array and index straight to the client's restoreSession; no bounds are
     * checked here.
     */
    public void restoreSession(String[] path, int index) {
        apiClient.restoreSession(path, index);
    }

    public void setConnected(boolean sent) {
        apiClient.setConnected(sent);
    }

    /**
     * List.remove drops only the first equal element and does nothing for a listener that is
     * absent. Any exception is printed and swallowed, so callers never see one.
     */
    public void removeListener(LiveChatListener listener) {
        try {
            listeners.remove(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the client's int for the operator login, passing the caller's response through.
     */
    public int requestOperatorLogin(int siteId, String email, String password, String operatorName, String groupName, String status, String versionId, MessageText response) {
        return apiClient.sendOperatorLogin(siteId, email, password, operatorName, groupName, status, versionId, response);
    }

    /**
     * The forced form of ssoLogin, with the same arguments in the same order.
     */
    public int forceSsoLogin(int siteId, String email, String uuid, String status, String versionId, MessageText response, boolean isAddEvents) {
        return apiClient.sendForceSsoLogin(siteId, email, uuid, status, versionId, response, isAddEvents);
    }

    /**
     * Sends the sync request with a throwaway MessageText, so the caller gets no outcome text
     * back.
     */
    public void requestSync() {
        apiClient.sendSync(new MessageText());
    }

    /**
     * The forced form of login, with an extra isChatServer9OrLater flag passed between versionId
     * and response.
     */
    public int forceLogin(int siteId, String email, String password, String operatorName, String groupName, String status, String versionId, boolean isChatServer9OrLater, MessageText response, boolean isAddEvents) {
        return apiClient.sendForceLogin(siteId, email, password, operatorName, groupName, status, versionId, isChatServer9OrLater, response, isAddEvents);
    }

    public void requestAudioChat(long visitorSerialNumber, String visitSessionId, String message, MessageText response) {
        apiClient.sendAudioChatRequest(visitorSerialNumber, visitSessionId, message, response);
    }

    /**
     * Each callback loops over the outer class's listeners and calls the method of the same name
     * with the same arguments. The one exception is showCannedMessages, which is renamed.
     * Callbacks run on whatever thread the client uses to call them.
     */
    private class ChatEventForwarder implements ChatEventListener {       //monitor events, and upon, pass on to Observer.

        @Override
        public void onError(int requestType, String message) {
            // Every forwarder loops over the list with a for-each; the copy-on-write list lets a
            // listener add or remove listeners from inside a callback. The unchecked cast holds
            // because addListener only accepts LiveChatListener.
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onError(requestType, message);
            }
        }


        @Override
        public void showSessions(Vector visitorList) {
            // A listener that throws ends the loop, so the listeners after it in the list miss
            // that event, and the exception propagates back into the client.
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.showSessions(visitorList);
            }
        }

        @Override
        public void showVisitor(Visitor visitor) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.showVisitor(visitor);
            }
        }

        @Override
        public void onConfigLoaded(int requestType, String message, ChatRecord response) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onConfigLoaded(requestType, message, response);
            }
        }

        @Override
        public void onChatStartFailed(int requestType, String message, AccountResponse response) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onChatStartFailed(requestType, message, response);
            }
        }

        @Override
        public void onMessagesRead() {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onMessagesRead();
            }
        }

        @Override
        public void onAccountUpdated(int requestType, String message, AccountResponse response) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onAccountUpdated(requestType, message, response);
            }
        }

        /**
         * Carries no arguments, so listeners learn only that a timeout happened.
         */
        @Override
        public void onTimeout() {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onTimeout();
            }
        }

        @Override
        public void onChatStarted(AccountResponse response, ChatFlags flags) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onChatStarted(response, flags);
            }
        }

        /**
         * userId and reason are relayed unchanged, in the same order.
         */
        @Override
        public void onTimestamp(int userId, String reason) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onTimestamp(userId, reason);
            }
        }

        @Override
        public void onSyncFinished() {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onSyncFinished();
            }
        }

        @Override
        public void onEvent(String note) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onEvent(note);
            }
        }

        @Override
        public void onVisitorInfo(long visitorSerialNumber, String visitSessionId, CodePlan message) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onVisitorInfo(visitorSerialNumber, visitSessionId, message);
            }
        }

        /**
         * The same Vector instance is handed to every listener in turn, so a change one listener
         * makes is seen by the next.
         */
        @Override
        public void showTransfers(Vector operatorList) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.showTransfers(operatorList);
            }
        }

        @Override
        public void showVisitorHistory(Vector histories) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.showVisitorHistory(histories);
            }
        }

        @Override
        public void showCannedUrls(Vector cannedUrlList) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.showCannedUrls(cannedUrlList);
            }
        }

        /**
         * The client's unfinished wrap-ups arrive here, presumably after fetchUnfinishedWrapups,
         * and are relayed unchanged.
         */
        @Override
        public void showUnfinishedWrapups(Vector codePlanList) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.showUnfinishedWrapups(codePlanList);
            }
        }

        @Override
        public void onStatusChanged(int requestType, String message) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onStatusChanged(requestType, message);
            }
        }

        @Override
        public void showCannedMessages(Vector cannedMessages) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                // The chat server's canned messages reach listeners through onCannedMessagesLoaded,
                // the callback OperatorEventForwarder uses for the portal's too. Listeners cannot tell
                // the two apart by callback alone.
                listener.onCannedMessagesLoaded(cannedMessages);
            }
        }

        /**
         * The int status is passed through untouched.
         */
        @Override
        public void onVisitorsSynced(int status) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onVisitorsSynced(status);
            }
        }
    }

    /**
     * Adapts the loaders' two-callback interface to LiveChatListener, using the same outer
     * listener list as ChatEventForwarder.
     */
    private class OperatorEventForwarder implements VectorStringListener {
        @Override
        public void onLoaded(Vector cannedMessages) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {

                listener.onCannedMessagesLoaded(cannedMessages);
            }
        }

        @Override
        public void onError(String error) {
            for (LiveChatListener listener : (List<LiveChatListener>) listeners) {
                listener.onError(0, error);
            }
        }
    }
}
