/*
 * Connects a chat client's requests to server responses. Each send method queues one or more typed
 * messages in the PendingMessageCache and then calls one of two dispatch methods. A dispatch
 * method sends a batch through ServerConnection only when no earlier batch is still selected.
 * ServerConnection answers through the ChatCallback methods below, which drop the answered message
 * by request id, store results in the DataCache singleton and notify the ChatEventListener. The
 * session id, the sync timestamp, the request clock and the error-12 counter are shared state, and
 * dispatching and response handling lock on the request queue.
 */
package app.cache;

import com.elvavia.livechat.activity.GlobalBean;
import com.elvavia.livechat.entity.AccountResponse;
import com.elvavia.livechat.entity.ChatConfig;
import com.elvavia.livechat.entity.ChatFlags;
import com.elvavia.livechat.entity.ChatMessage;
import com.elvavia.livechat.entity.ChatRecord;
import com.elvavia.livechat.entity.ChatSystemConfig;
import com.elvavia.livechat.entity.Agent;
import com.elvavia.livechat.entity.Visitor;
import com.elvavia.livechat.entity.CodePlan;
import com.elvavia.livechat.network.ServerConnection;
import com.elvavia.livechat.network.ChatCallback;
import PelsaNia.MessageText;
import app.util.DebugLog;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Both dispatch methods and every callback lock on requestQueue, while most send methods call
 * addMessage before taking that lock; their messages are picked up by the dispatch call each of
 * them ends with.
 */
public class ChatSessionClient implements ChatCallback {
	/**
	 * Tag passed to DebugLog by the wrapup send and callback.
	 */
	private static final String LOG_TAG = "Oo0oO\u0186Oo0oO\u0842\u0186";
	private ChatEventListener listener;
	private ServerConnection connection;
	private PendingMessageCache requestQueue;
	/**
	 * Time of the last real send, restart or server change, in epoch milliseconds;
	 * isRequestTimedOut measures a stuck batch from this value.
	 */
	private long lastRequestTime;
	/**
	 * Static and not final, so one value of 60,000 ms is shared by every instance.
	 */
	private static int RESPONSE_TIMEOUT_MS = 60000;
	/**
	 * Set by the login, current-agent and IP-block sends, passed to every sendRequest call and
	 * written as field "a" of the canned-message JSON.
	 */
	private int sessionId;
	/**
	 * Stays -1 until the first successful onSessionsSynced; every type 115 message carries this
	 * value as its id, and reset() puts it back to -1.
	 */
	private long syncTimestamp = -1L;
	/**
	 * Changed only through setConnected; nothing else in this class reads or writes it.
	 */
	private boolean connected = false;
	/**
	 * Counts error 12 reports in onErrorReceived; every login send presets it to 10, so the first
	 * error 12 after a login reaches the listener at once.
	 */
	int failureCount = 0;

	/**
	 * The connection starts with a null server and port 0, and restoreSession supplies the address
	 * through setServer; the request clock starts here, so a timeout can be measured before
	 * anything was sent.
	 */
	public ChatSessionClient(ChatEventListener eventListener) {
		lastRequestTime = new Date().getTime();
		connection = new ServerConnection(null, 0, this);
		requestQueue = new PendingMessageCache();
		listener = eventListener;
	}

	/**
	 * Strictly greater than the limit: with the last request at 1,000 ms, a check at 61,000 ms
	 * gives 60,000 and is not timed out, while 61,001 ms is.
	 */
	private boolean isRequestTimedOut() {
		long currentTimeMillis = new Date().getTime();
		return currentTimeMillis - lastRequestTime > RESPONSE_TIMEOUT_MS;
	}

	@Override
	public void onCannedMessagesLoaded(int requestId, int errorCode, String errorMsg,
			Vector cannedGroups, Vector cannedMessages) {
		// Each callback first removes the answered message by its request id; here the cache is
		// filled before the listener runs, so a listener reading DataCache already sees the new
		// lists.
		synchronized (requestQueue) {
			requestQueue.removeMessageById(requestId);
			if (errorCode == 0) {
				DataCache.getInstance().setCannedMessages(cannedMessages);
				DataCache.getInstance().setCannedGroups(cannedGroups);
				listener.showCannedMessages(cannedMessages);
			} else {
				listener.onError(errorCode, errorMsg);
			}
		}
	}

	@Override
	public void onAckSent(int requestId, int errorCode, String errorMsg) {
		// On success this chains straight into sendSetNotifyPhone while still holding the lock;
		// the nested synchronized block in dispatchRequest re-enters the same monitor.
		synchronized (requestQueue) {
			requestQueue.removeMessageById(requestId);
			if (errorCode == 0) {
				sendSetNotifyPhone();
			} else {
				listener.onError(errorCode, errorMsg);
			}
		}
	}

	@Override
	public void onAccountUpdated(int requestId, int errorCode, String errorMsg,
			AccountResponse response) {
		// No branch on errorCode: the listener gets the code, message and response together and
		// must handle failures itself.
		synchronized (requestQueue) {
			requestQueue.removeMessageById(requestId);
			listener.onAccountUpdated(errorCode, errorMsg, response);
		}
	}

	@Override
	public void onVisitorUpdated(int requestId, int errorCode, String errorMsg,
			Visitor visitor) {
		synchronized (requestQueue) {
			requestQueue.removeMessageById(requestId);
			if (errorCode == 0) {
				listener.showVisitor(visitor);
			} else {
				listener.onError(errorCode, errorMsg);
			}
		}
	}

	@Override
	public void onSessionListLoaded(int requestId, int errorCode,
			String errorMsg, Vector additionalData,
			Vector additionalCounters) {
		synchronized (requestQueue) {
			requestQueue.removeMessageById(requestId);
			if (errorCode == 0) {
				// The queue sees the session list before the listener shows it.
				requestQueue.applyTransmissions(additionalData);
				listener.showSessions(additionalData);
			} else {
				listener.onError(errorCode, errorMsg);
			}
		}
	}

	@Override
	public void onSessionClosed(int requestId, int errorCode, String errorMsg) {
		// Success is silent; only a nonzero errorCode reaches the listener.
		synchronized (requestQueue) {
			requestQueue.removeMessageById(requestId);
			if (errorCode != 0) {
				listener.onError(errorCode, errorMsg);
			}
		}
	}

	@Override
	public void onOperatorProfilesLoaded(int requestId, int errorCode, String errorMsg,
			Vector transfers) {
		synchronized (requestQueue) {
			requestQueue.removeMessageById(requestId);
			if (errorCode == 0) {
				listener.showTransfers(transfers);
			} else {
				listener.onError(errorCode, errorMsg);
			}
		}
	}

	@Override
	public void onCodePlansLoaded(int requestId, int errorCode,
			String errorMsg, Vector codePlans) {
		synchronized (requestQueue) {
			requestQueue.removeMessageById(requestId);
			if (errorCode == 0) {
				// Code plans are only cached, with no listener call; getCodePlan reads them back
				// later.
				DataCache.getInstance().setCodePlans(codePlans);
			} else {
				listener.onError(errorCode, errorMsg);
			}
		}
	}

	@Override
	public void onMessageRead(int requestId, int errorCode, String errorMsg) {
		synchronized (requestQueue) {
			requestQueue.removeMessageById(requestId);
			if (errorCode == 0) {
				listener.onMessagesRead();
			} else {
				listener.onError(errorCode, errorMsg);
			}
		}
	}

	@Override
	public void onDepartmentsLoaded(int requestId, int errorCode, String errorMsg,
			Vector agentGroups) {
		synchronized (requestQueue) {
			requestQueue.removeMessageById(requestId);
			if (errorCode == 0) {
				// Stored as agents, which getOperatorById searches.
				DataCache.getInstance().setAgents(agentGroups);
			} else {
				listener.onError(errorCode, errorMsg);
			}
		}
	}

	@Override
	public void onUnfinishedWrapupsLoaded(int requestId, int errorCode,
			String errorMsg, Vector wrapups) {
		synchronized (requestQueue) {
			requestQueue.removeMessageById(requestId);
			if (errorCode == 0) {
				// A successful reply with a null or empty list changes nothing: no cache update,
				// no log line and no listener call.
				if (wrapups != null && wrapups.size() > 0) {
					DataCache.getInstance().addUnfinishedWrapups(wrapups);
					DebugLog.logDebug(LOG_TAG,
							"operatorGetUnfinishedWrapups: " + wrapups.size());
					listener.showUnfinishedWrapups(wrapups);
				}
			} else {
				listener.onError(errorCode, errorMsg);
			}
		}
	}

	@Override
	public void onTimestampReceived(int requestId, int errorCode,
			String errorMsg, long timestamp) {
		synchronized (requestQueue) {
			requestQueue.removeMessageById(requestId);
			if (errorCode == 0) {
				// On success the zero errorCode and the message are passed to onTimestamp rather
				// than to onError.
				listener.onTimestamp(errorCode, errorMsg);
			} else {
				listener.onError(errorCode, errorMsg);
			}
		}
	}

	@Override
	public void onChatStarted(int requestId, int errorCode, String errorMsg,
			ChatConfig chatConfig, int additionalServerVersion,
			ChatSystemConfig systemConfig, AccountResponse additionalData,
			ChatFlags cfFlag) {
		synchronized (requestQueue) {
			requestQueue.removeMessageById(requestId);
			if (errorCode == 0) {
				// The queue state is reset with the server version before the session and system
				// config are cached; onSessionsSynced and sendGetAllAgents later dereference those
				// cached objects.
				requestQueue.resetState(additionalServerVersion);
				DataCache.getInstance().setCurrentSession(chatConfig);
				DataCache.getInstance().setSystemConfig(systemConfig);
				listener.onChatStarted(additionalData, cfFlag);
			} else {
				// A failed start still passes the account data to the listener.
				listener.onChatStartFailed(errorCode, errorMsg, additionalData);
			}
		}
	}

	@Override
	public void onChatRecordLoaded(int requestId, int errorCode, String errorMsg,
			ChatRecord record) {
		synchronized (requestQueue) {
			requestQueue.removeMessageById(requestId);
			// The record is forwarded whatever the errorCode.
			listener.onConfigLoaded(errorCode, errorMsg, record);
		}
	}

	@Override
	public void onCannedWebsitesLoaded(int requestId, int errorCode,
			String errorMsg, Vector cannedUrlGroups, Vector cannedUrls) {
		synchronized (requestQueue) {
			requestQueue.removeMessageById(requestId);
			if (errorCode == 0) {
				DataCache.getInstance().setCannedUrls(cannedUrls);
				DataCache.getInstance().setCannedUrlGroups(cannedUrlGroups);
				listener.showCannedUrls(cannedUrls);
			} else {
				listener.onError(errorCode, errorMsg);
			}
		}
	}

	@Override
	public void onAutoInvitationsLoaded(int requestId, int errorCode, String errorMsg,
			Vector onlineAgentList) {
		synchronized (requestQueue) {
			requestQueue.removeMessageById(requestId);
			if (errorCode == 0) {
				// The online agent list is stored through setTransfers.
				DataCache.getInstance().setTransfers(onlineAgentList);
			} else {
				listener.onError(errorCode, errorMsg);
			}
		}
	}

	@Override
	public void onStatusUpdated(int requestId, int errorCode, String errorMsg) {
		synchronized (requestQueue) {
			requestQueue.removeMessageById(requestId);
			// The status result goes to the listener on success and on failure alike.
			listener.onStatusChanged(errorCode, errorMsg);
		}
	}

	@Override
	public void onVisitorHistoryLoaded(int requestId, int errorCode, String errorMsg,
			Vector histories) {
		synchronized (requestQueue) {
			requestQueue.removeMessageById(requestId);
			if (errorCode == 0) {
				DataCache.getInstance().setVisitorHistory(histories);
				listener.showVisitorHistory(histories);
			} else {
				listener.onError(errorCode, errorMsg);
			}
		}
	}

	public int sendSync(MessageText rh) {
		// Three messages are queued in this order, and the type 115 message carries syncTimestamp,
		// which is -1 before the first sync. If a batch is still selected, dispatch returns 0 and
		// nothing in that branch removes these messages, so they wait for a later dispatch.
		requestQueue.addMessage(-1L, "", 131, "", "");
		requestQueue.addMessage(this.syncTimestamp, "", 115, "", "");
		requestQueue.addMessage(-1L, "", 146, "1", "");

		return dispatchRequest(rh, false);
	}

	public int sendForceLogin(int sessionId, String operatorId, String message,
			String guid, String sessionType, String visitorId, String vid,
			boolean customMessage, MessageText rh, boolean isAddEvents) {
		this.failureCount = 10;
		this.sessionId = sessionId;
		// a real id (neither "0" nor the empty GUID) selects type 5, otherwise 4
		int messageType;
		// visitorId must not be null, because equals is called on it.
		if ((!visitorId.equals("0"))
				&& (!visitorId
						.equals("00000000-0000-0000-0000-000000000000"))) {
			messageType = 5;
		} else {
			messageType = 4;
		}
		// Only this text is encrypted. With type 5, encrypted text E, guid g, sessionType s and
		// isAddEvents set, the arguments become ":5:E:g:s:true".
		String password = PasswordEncryptor.encrypt(message);
		String arguments;
		arguments = ":" + messageType + ":" + password + ":" + guid + ":"
				+ sessionType;
		if (isAddEvents) {
			arguments += ":" + "true";
		}

		// Command 600 when customMessage is set, otherwise 100; the second string is vid, a colon
		// and the trimmed operatorId.
		requestQueue
				.addMessage(
						sessionId,
						"",
						customMessage ? 600 : 100,
						arguments, vid + ":" + operatorId.trim());
		return dispatchRequest(rh, false);
	}

	public int sendForceSsoLogin(int sessionId, String assistName,
			String message, String guid, String sessionType,
			MessageText rh, boolean isAddEvents) {
		this.failureCount = 10;
		this.sessionId = sessionId;
		// Same 4 or 5 choice as the forced login, but keyed on guid; the message goes out
		// unencrypted and the last field holds sessionType and the trimmed assistName.
		int messageType;
		if ((!guid.equals("0"))
				&& (!guid.equals("00000000-0000-0000-0000-000000000000"))) {
			messageType = 5;
		} else {
			messageType = 4;
		}
		
		String arguments;
		arguments = ":" + messageType + ":" + message;
		if (isAddEvents) {
			arguments += ":" + "true";
		}

		requestQueue
				.addMessage(sessionId,
						"",
						501,
						arguments, sessionType + ":" + assistName.trim());
		return dispatchRequest(rh, false);
	}

	public int sendOperatorLogin(int sessionId, String operatorNickname,
			String welcomeMessage, String guid, String sessionType,
			String groupId, String operatorId, MessageText rh) {
		this.failureCount = 10;
		this.sessionId = sessionId;
		// The operator login uses types 2 and 0, chosen by groupId, under the same command 100 as
		// the forced login, and never carries the events flag.
		int messageType;
		if ((!groupId.equals("0"))
				&& (!groupId.equals("00000000-0000-0000-0000-000000000000"))) {
			messageType = 2;
		} else
			messageType = 0;
		// With a real groupId the arguments read ":2:E:guid:sessionType", where E is the encrypted
		// welcome message.
		String password = PasswordEncryptor.encrypt(welcomeMessage);
		requestQueue.addMessage(sessionId, "",
				100,
				":" + messageType + ":" + password + ":" + guid + ":"
						+ sessionType,
				operatorId + ":" + operatorNickname.trim());
		return dispatchRequest(rh, false);
	}

	public int sendGetCurrentAgent(int sessionId, String visitorId,
			MessageText rh) {
		this.failureCount = 10;
		this.sessionId = sessionId;
		// The connection's session key is set from visitorId before the type 167 message is
		// queued.
		connection.setSessionKey(visitorId);
		requestQueue.addMessage(sessionId, "", 167, "", "");
		return dispatchRequest(rh, false);
	}

	public int sendLogin(int sessionId, String groupId,
			String chatMessage, String visitorName, String visitorId,
			String sessionType, String vid, MessageText rh,
			boolean isAddEvents) {
		this.failureCount = 10;
		this.sessionId = sessionId;
		int messageType;
		// The 2 or 0 choice is keyed on sessionType, which is not itself written into the
		// arguments; visitorId and visitorName take its place, and the command is always 600.
		if ((!sessionType.equals("0"))
				&& (!sessionType.equals("00000000-0000-0000-0000-000000000000"))) {
			messageType = 2;
		} else {
			messageType = 0;
		}
		String arguments = ":" + messageType + ":"
				+ PasswordEncryptor.encrypt(chatMessage) + ":" + visitorId
				+ ":" + visitorName;
		if (isAddEvents) {
			arguments += ":" + "true";
		}
		requestQueue.addMessage(sessionId, "", 600,
				arguments, vid + ":" + groupId.trim());
		return dispatchRequest(rh, false);
	}

	public int sendSsoLogin(int sessionId, String userMessage,
			String operatorMessage, String username, String operatorId,
			MessageText rh, boolean isAddEvents) {
		this.failureCount = 10;
		this.sessionId = sessionId;
		// Keyed on username; operatorMessage is sent unencrypted, and the last field joins
		// operatorId with the trimmed userMessage.
		int messageType;
		if ((!username.equals("0"))
				&& (!username.equals("00000000-0000-0000-0000-000000000000"))) {
			messageType = 2;
		} else {
			messageType = 0;
		}
		String arguments;
		arguments =  ":" + messageType + ":" + operatorMessage;
		if (isAddEvents) {
			arguments += ":" + "true";
		}

		requestQueue
				.addMessage(
						sessionId,
						"",
						501,
						arguments, operatorId + ":" + userMessage.trim());
		return dispatchRequest(rh, false);
	}

	public int sendLogout(MessageText rh) {
		// Uses a normal dispatch, so no type 131 message is appended.
		requestQueue.addMessage(-1L, "", 101, "", "");
		return dispatchRequest(rh, false);
	}

	public int sendAcceptChat(long chatId, String arConnectionId,
			MessageText rh) {
		// Each chat action is followed by a type 115 message carrying syncTimestamp, and the quiet
		// dispatch then appends a type 131 message as well.
		requestQueue.addMessage(chatId, arConnectionId, 104, "", "");
		requestQueue.addMessage(this.syncTimestamp, "", 115, "", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendAcceptTransfer(long chatId, String connectionId,
			MessageText rh) {
		requestQueue.addMessage(chatId, connectionId, 219, "", "");
		requestQueue.addMessage(this.syncTimestamp, "", 115, "", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendSetNotifyPhone() {
		requestQueue.addMessage(-1L, "", 146, "1", "");
		// A fresh MessageText is passed, so any text written back is not seen by the caller.
		return dispatchRequest(new MessageText(), false);
	}

	public int sendAttachExistingTicket(long chatId, String connectionId, String note,
			MessageText rh) {
		requestQueue.addMessage(chatId, connectionId, 141, note, "");
		requestQueue.addMessage(this.syncTimestamp, "", 115, "", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendAttachNewTicket(long chatId, String arConnectionId,
			MessageText rh) {
		requestQueue.addMessage(chatId, arConnectionId, 140, "",
				"");
		requestQueue.addMessage(this.syncTimestamp, "", 115, "", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendEndChat(long chatId, String arConnectionId,
			MessageText rh) {
		requestQueue.addMessage(chatId, arConnectionId, 106, "", "");
		requestQueue.addMessage(this.syncTimestamp, "", 115, "", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendGetAllAgents(MessageText rh) {
		requestQueue.addMessage(-1L, "", 114, "", "");
		// Requires a system config already cached by a successful onChatStarted, because flagG is
		// read from it directly.
		if (DataCache.getInstance().getSystemConfig().flagG) {
			requestQueue.addMessage(-1L, "", 148,
					"", "");
		}
		return dispatchRequestQuietly(rh);
	}

	public int sendGetAutoInvitations(MessageText rh) {
		requestQueue.addMessage(-1L, "", 149, "", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendGetCodePlans(MessageText rh) {
		requestQueue.addMessage(-1L, "", 150, "", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendGetCannedUrls(MessageText rh) {
		requestQueue.addMessage(-1L, "", 128, "", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendGetCannedMessages(MessageText rh) {
		requestQueue.addMessage(-1L, "", 127, "", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendGetUnfinishedWrapups(MessageText rh) {
		DebugLog.logDebug(LOG_TAG,
				"SendCommandOperatorGetUnfinishedWrapups: ");
		requestQueue.addMessage(-1L, "", 214,
				"", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendGetContactHistoryDetails(long l, int action, MessageText rh) {
		// The action number travels as its decimal string.
		requestQueue.addMessage(l, "", 315, "" + action, "");
		return dispatchRequestQuietly(rh);
	}

	public int sendInviteChat(long sessionId, String interfaceId,
			MessageText rh) {
		requestQueue.addMessage(sessionId, interfaceId, 103, "", "");
		requestQueue.addMessage(this.syncTimestamp, "", 115, "", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendGetVisitorHistory(long sessionId, String arConnectionId,
			MessageText rh) {
		requestQueue.addMessage(sessionId, arConnectionId, 130, "", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendInviteChatWithText(long chatId, String arConnectionId,
			String cannedResponse, MessageText rh) {
		requestQueue.addMessage(chatId, arConnectionId, 224,
				cannedResponse, "");
		requestQueue.addMessage(this.syncTimestamp, "", 115, "", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendRefuseTransfer(long sessionId, String arConnectionId,
			MessageText rh) {
		requestQueue.addMessage(sessionId, arConnectionId, 220, "", "");
		requestQueue.addMessage(this.syncTimestamp, "", 115, "", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendMessagesSeen(long sessionId, String arConnectionId,
			int infoLine, String message, MessageText rh) {
		// Servers flagged as version 9 or later receive the message text; older ones receive
		// infoLine as a decimal string under the same type 170.
		if (GlobalBean.getInstance().isChatServer9OrLater) {
			requestQueue.addMessage(sessionId, arConnectionId, 170,
					message, "");
			return dispatchRequestQuietly(rh);
		}
		requestQueue
				.addMessage(
						sessionId,
						arConnectionId,
						170,
						String.valueOf(infoLine), "");
		return dispatchRequestQuietly(rh);
	}

	public int sendRefuseChat(long sessionId, String arConnectionId,
			MessageText rh) {
		requestQueue.addMessage(sessionId, arConnectionId, 105, "", "");
		requestQueue.addMessage(this.syncTimestamp, "", 115, "", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendAudioChatAccept(long sessionId, String arConnectionId,
			String cannedResponse, MessageText rh) {
		requestQueue.addMessage(sessionId, arConnectionId, 334, "", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendAudioChatCancelRequest(long sessionId, String interfaceId,
			String message, MessageText rh) {
		requestQueue.addMessage(sessionId, interfaceId, 333, "", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendAudioChatRequest(long sessionId, String interfaceId, String message,
			MessageText rh) {
		requestQueue.addMessage(sessionId, interfaceId, 332, "", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendAudioChatStop(long sessionId, String interfaceId,
			String message, MessageText rh) {
		requestQueue.addMessage(sessionId, interfaceId, 336, "", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendVideoChatAccept(long sessionId, String interfaceId, String message,
			MessageText rh) {
		requestQueue.addMessage(sessionId, interfaceId, 322, "", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendVideoChatRefuse(long sessionId, String interfaceId, String message,
			MessageText rh) {
		requestQueue.addMessage(sessionId, interfaceId, 323, "", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendVideoChatRequest(long sessionId, String arConnectionId,
			String cannedResponse, MessageText rh) {
		requestQueue.addMessage(sessionId, arConnectionId, 320, "", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendVideoChatCancelRequest(long sessionId, String interfaceId,
			String message, MessageText rh) {
		requestQueue.addMessage(sessionId, interfaceId, 321, "", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendVideoChatStop(long sessionId, String interfaceId,
			String message, MessageText rh) {
		requestQueue.addMessage(sessionId, interfaceId, 324, "", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendRemoveIpBlockEmail(int sessionId, String interfaceId,
			MessageText rh) {
		this.sessionId = sessionId;
		// Here interfaceId goes into the argument slot, not the connection-id slot, and the normal
		// dispatch sends no type 131 message.
		requestQueue.addMessage(sessionId, "", 207, interfaceId,
				"");

		return dispatchRequest(rh, false);
	}

	public int sendText(long chatId, String arConnectionId,
			String cannedResponse, MessageText rh) {
		requestQueue.addMessage(chatId, arConnectionId, 102,
				cannedResponse, "");
		return dispatchRequestQuietly(rh);
	}

	public int sendAudioChatEnd(long sessionId, String interfaceId,
			String message, MessageText rh) {
		requestQueue.addMessage(sessionId, interfaceId, 343, "", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendUrl(long sessionId, String interfaceId,
			String message, MessageText rh) {
		requestQueue.addMessage(sessionId, interfaceId, 113, message, "");
		return dispatchRequestQuietly(rh);
	}

	public int sendSetPreference(ChatConfig config, MessageText rh) {
		// The preference travels as the config's JSON text in the argument of type 126.
		String message = config.toJson();
		requestQueue.addMessage(-1, "", 126, message, "");
		return dispatchRequestQuietly(rh);
	}

	public int sendVideoChatEnd(long sessionId, String interfaceId,
			String message, MessageText rh) {
		requestQueue.addMessage(sessionId, interfaceId, 331, "", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendSetStatus(String language, MessageText rh) {
		requestQueue.addMessage(-1, "", 143, language, "");
		return dispatchRequestQuietly(rh);
	}

	public int sendSetTimeOut(int status, MessageText rh) {
		// The status number is sent as its decimal string.
		requestQueue.addMessage(-1, "", 147, status + "",
				"");
		return dispatchRequest(rh, false);
	}

	public int sendTransferChat(long sessionId, String interfaceId,
			String message, MessageText rh) {
		requestQueue.addMessage(sessionId, interfaceId, 108, message,
				"");
		requestQueue.addMessage(this.syncTimestamp, "", 115, "", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendSubmitWrapup(long sessionId, String interfaceId,
			String message, MessageText rh) {
		DebugLog.logDebug(LOG_TAG,
				"SendCommandOperatorSubmitWrapup: ");
		requestQueue.addMessage(sessionId, interfaceId, 215,
				message, "");
		return dispatchRequestQuietly(rh);
	}

	public int sendUseCannedMessage(int type, String chatId, String password,
			MessageText rh) {
		// Type 0 puts chatId in "b" as a quoted string; any other type puts the type number in "b"
		// unquoted and leaves chatId unused. With sessionId 7, type 3, visitor id v and password p
		// the argument is {"a":7,"b":3,"c":"v","d":"p"}.
		if (type == 0)
			requestQueue
					.addMessage(
							0L,
							"",
							216,
							String.format(
									"{\"a\":%d,\"b\":\"%s\",\"c\":\"%s\",\"d\":\"%s\"}",
									new Object[] { Integer
											.valueOf(this.sessionId), chatId,
											getSessionId(), password }), "");
		else {
			requestQueue
					.addMessage(
							0L,
							"",
							216,
							String.format(
									"{\"a\":%d,\"b\":%d,\"c\":\"%s\",\"d\":\"%s\"}",
									new Object[] { Integer
											.valueOf(this.sessionId),
											Integer.valueOf(type),
											getSessionId(), password }), "");
		}
		return dispatchRequestQuietly(rh);
	}

	public int sendJoinChat(long sessionId, String interfaceId,
			MessageText rh) {
		requestQueue.addMessage(sessionId, interfaceId, 107, "", "");
		requestQueue.addMessage(this.syncTimestamp, "", 115, "", "");
		return dispatchRequestQuietly(rh);
	}

	public int sendSetAndroidToken(String message, MessageText rh) {
		requestQueue.addMessage(-1, "", 166, message, "");
		return dispatchRequest(rh, false);
	}

	/**
	 * A batch goes out only when no earlier batch is still selected. The entry list is built
	 * before selectPendingMessages is called, and the method returns the connection's request id.
	 * Otherwise it returns 0 and clears rh's text; if that batch has waited more than 60 s,
	 * restartConnection clears it and resets the clock before onTimeout fires, so a later call can
	 * send.
	 */
	public int dispatchRequest(MessageText rh, boolean isFromPolling) {
		int responseId;
		synchronized (this.requestQueue) {
			if (isFromPolling) {
				requestQueue.addMessage(-1L, "", 131, "", "");
			}
			if (requestQueue.isSelectedEmpty()) {
				this.lastRequestTime = new Date().getTime();
				responseId = connection.sendRequest(this.sessionId, DataCache
						.getInstance().getCurrentVisitorId(), requestQueue
						.buildEntryList(), requestQueue.selectPendingMessages(),
						rh);
			} else {
				if (isRequestTimedOut()) {
					restartConnection();
					listener.onTimeout();
				}
				rh.setText("");
				responseId = 0;
			}
		}
		return responseId;
	}

	/**
	 * Clears both message lists, the visitor maps, the sync timestamp and the shared cache without
	 * taking the queue lock; the request clock and the connection are left as they are.
	 */
	public void reset() {
		this.requestQueue.clearSelectedMessages();
		this.requestQueue.clearPendingMessages();
		this.requestQueue.clearVisitorMaps();
		this.syncTimestamp = -1L;
		DataCache.getInstance().reset();
	}

	/**
	 * Like dispatchRequest with polling on, except that rh is left untouched when nothing is sent;
	 * a type 131 message is appended on every call, even when a batch is still selected.
	 */
	public int dispatchRequestQuietly(MessageText rh) {
		synchronized (requestQueue) {
			requestQueue.addMessage(-1L, "", 131, "", "");
			if (requestQueue.isSelectedEmpty()) {
				lastRequestTime = new Date().getTime();
				Vector requestText = requestQueue.buildEntryList();
				Vector pendingMessages = requestQueue.selectPendingMessages();
				return connection.sendRequest(sessionId, DataCache
						.getInstance().getCurrentVisitorId(), requestText,
						pendingMessages, rh);
			} else {
				if (isRequestTimedOut()) {
					restartConnection();
					listener.onTimeout();
				}
				return 0;
			}
		}
	}

	public void queueTyping(long l, String key) {
		// Only queued: the typing message goes out with whatever dispatch runs next.
		requestQueue.addMessage(l, key, 139, "", "");
	}

	public Hashtable getVisitorsById() {
		return DataCache.getInstance().getVisitorsById();
	}

	public Hashtable getSettingsTable() {
		// Despite the name, this returns the visitors table keyed by GUID.
		return DataCache.getInstance().getVisitorsByGuid();
	}

	public Vector getCannedUrls() {
		return DataCache.getInstance().getCannedUrls();
	}

	public CodePlan getCodePlan(String codePlanId) {
		return DataCache.getInstance().findCodePlan(codePlanId);
	}

	public Vector getCannedMessages() {
		return DataCache.getInstance().getCannedMessages();
	}

	public ChatConfig getCurrentSession() {
		return DataCache.getInstance().getCurrentSession();
	}

	public Agent getOperatorById(String operatorId) {
		return DataCache.getInstance().findAgent(operatorId);
	}

	public String getSessionId() {
		// The same visitor id that both dispatch methods pass to sendRequest.
		return DataCache.getInstance().getCurrentVisitorId();
	}

	public Vector getCannedGroups() {
		return DataCache.getInstance().getCannedGroups();
	}

	public String getSessionKey() {
		// Falls back to an empty string when there is no connection.
		return connection != null ? connection.getSessionKey() : "";
	}

	public ChatSystemConfig getSystemConfig() {
		return DataCache.getInstance().getSystemConfig();
	}

	public boolean isConnected() {
		return connected;
	}

	public Vector getCannedUrlGroups() {
		return DataCache.getInstance().getCannedUrlGroups();
	}

	@Override
	public void onSessionsSynced(int requestId, int errorCode,
			String errorMsg, long timeStamp, String[] openSessions,
			Vector onlineVisitors, Vector queuedVisitors,
			Vector additionalVisitors) {
		synchronized (requestQueue) {
			requestQueue.removeMessageById(requestId);
			if (errorCode == 0) {
				// The stored timestamp becomes the id of every later type 115 message.
				this.syncTimestamp = timeStamp;
				int countOpenSessionVisitors = DataCache.getInstance()
						.syncVisitors(openSessions, queuedVisitors,
								additionalVisitors, onlineVisitors);

				// Runs after syncVisitors so it reads the refreshed cache. The cache must hold a
				// current session, because its operatorId is read directly.
				this.requestQueue.refreshVisitors(DataCache.getInstance()
						.getCurrentSession().operatorId, getVisitorsById(),
						getSettingsTable());
				// The count returned by syncVisitors is reported before onSyncFinished.
				listener.onVisitorsSynced(countOpenSessionVisitors);
				listener.onSyncFinished();
			} else {
				listener.onError(errorCode, errorMsg);
			}
		}
	}

	public List getVisitors() {
		return DataCache.getInstance().getVisitors();
	}

	public void removeVisitorGuid(String deviceId) {
		// Only the queue's own GUID map is changed; DataCache is not touched.
		requestQueue.removeVisitorGuid(deviceId);
	}

	public void restartConnection() {
		// The finally block clears the stuck batch and restarts the clock even when reconnect
		// throws; the exception then still reaches the caller.
		try {
			connection.reconnect();
		} finally {
			requestQueue.clearSelectedMessages();
			lastRequestTime = new Date().getTime();
		}
	}

	public void restoreSession(String[] serverAndPort, int portFromPrefs) {
		// Queues and caches are cleared before the new server is set, and the clock restarts so
		// the timeout does not fire at once.
		reset();
		this.connection.setServer(serverAndPort, portFromPrefs);
		this.lastRequestTime = new Date().getTime();
	}

	@Override
	public void onVisitorInfoReceived(int requestId, int errorCode,
			String errorMsg, long timeStamp, String guid, CodePlan visitor) {
		synchronized (requestQueue) {
			requestQueue.removeMessageById(requestId);
			if (errorCode == 0) {
				// The timestamp, GUID and code plan are forwarded only on success.
				listener.onVisitorInfo(timeStamp, guid, visitor);
			} else {
				listener.onError(errorCode, errorMsg);
			}
		}
	}

	@Override
	public void onErrorReceived(int errorCode, String errorMsg) {
		synchronized (requestQueue) {
			// Error replies carry no request id, so the whole selected batch is handled together.
			boolean isSpecialErrorHandled = false;
			// Only the first selected message decides the special path. Types 600, 100 and 167 are
			// the ones queued by the login and current-agent sends, so their failure
			// reaches the listener as a failed chat start with null data.
			Vector messages = requestQueue.getSelectedMessages();
			if (messages.size() > 0) {
				ChatMessage message = (ChatMessage) messages.get(0);
				if ((message.type == 600)
						|| (message.type == 100)
						|| (message.type == 167)) {
					listener.onChatStartFailed(errorCode, errorMsg, null);
					isSpecialErrorHandled = true;
				}
			}
			// error 12 is reported only after repeated failures or for the commands above
			if (errorCode == 12) {
				// After a login the counter is 10, so the first error 12 makes it 11, is reported
				// and resets it to 0; after that, ordinary error 12 replies are counted 1 through
				// 10 and only the tenth one is reported.
				this.failureCount += 1;
				if ((isSpecialErrorHandled) || (this.failureCount >= 10)) {
					this.failureCount = 0;
					listener.onError(errorCode,
							"Internet connection is unstable or unavailable. Please check you Internet connection.");
				}
			} else {
				listener.onError(errorCode, errorMsg);
			}
			// The selected batch is cleared after every error, whichever branch ran, so the next
			// dispatch can send.
			requestQueue.clearSelectedMessages();
		}
	}
	
	@Override
	public void onEventReceived(int requestId, int errorCode,
			String errorMsg, long timeStamp, String eventInfo) {
		synchronized (requestQueue) {
			requestQueue.removeMessageById(requestId);
			// Only a nonzero errorCode reaches the listener, which receives just the message text;
			// success is silent.
			if (errorCode != 0) {
				listener.onEvent(errorMsg);
			}
		}
	}
	
	public int sendAudioChatRefuse(long l, String s, String s1, MessageText rh)
    {
        // Type 335 is queued with empty arguments, and the quiet dispatch appends type 131 after
        // it.
        requestQueue.addMessage(l, s, 335, "", "");
        return dispatchRequestQuietly(rh);
    }

	public void setConnected(boolean isConnected) {
		// This flag is set only from outside this class.
		connected = isConnected;
	}

	public Vector getVisitorHistory() {
		return DataCache.getInstance().getVisitorHistory();
	}
}
