/*
 * Declares the callbacks through which network results reach the app, one method per kind of
 * result. Every method except onErrorReceived starts with the same action, error code and error
 * message triple, followed by that result's parsed payload. List payloads are raw Vectors, so
 * implementers must cast each element themselves.
 */
package com.elvavia.livechat.network;

import com.elvavia.livechat.entity.AccountResponse;
import com.elvavia.livechat.entity.ChatConfig;
import com.elvavia.livechat.entity.ChatFlags;
import com.elvavia.livechat.entity.ChatRecord;
import com.elvavia.livechat.entity.ChatSystemConfig;
import com.elvavia.livechat.entity.Visitor;
import com.elvavia.livechat.entity.CodePlan;

import java.util.Vector;

public interface ChatCallback {

	public void onAccountUpdated(int action, int errorCode, String errorMsg, AccountResponse updateAccountAck);

	public void onAckSent(int action, int errorCode, String errorMsg);

	public void onAutoInvitationsLoaded(int action, int errorCode, String errorMsg, Vector invitations);

	public void onCannedWebsitesLoaded(int action, int errorCode, String errorMsg, Vector categories,
			Vector websites);

	/**
	 * Delivers the whole startup state in one call: chat configuration, operator status as a plain
	 * int, system configuration, account and feature flags.
	 */
	public void onChatStarted(int action, int errorCode, String errorMsg, ChatConfig chatConfig, int operatorStatus,
			ChatSystemConfig systemConfig, AccountResponse account, ChatFlags chatFeatureFlags);

	public void onChatRecordLoaded(int action, int errorCode, String errorMsg, ChatRecord chatRecord);

	/**
	 * The only callback without an action argument, so an error arriving here cannot be matched to
	 * an action code.
	 */
	public void onErrorReceived(int errorCode, String errorMsg);

	/**
	 * Carries a timestamp and an event key alongside the usual triple, with no other payload.
	 */
	public void onEventReceived(int action, int errorCode, String errorMsg, long timestamp, String eventKey);

	public void onVisitorHistoryLoaded(int action, int errorCode, String errorMsg, Vector records);

	public void onDepartmentsLoaded(int action, int errorCode, String errorMsg, Vector departments);

	public void onMessageRead(int action, int errorCode, String errorMsg);

	public void onStatusUpdated(int action, int errorCode, String errorMsg);

	public void onCodePlansLoaded(int action, int errorCode, String errorMsg, Vector codePlans);

	public void onUnfinishedWrapupsLoaded(int action, int errorCode, String errorMsg, Vector wrapups);

	public void onSessionClosed(int action, int errorCode, String errorMsg);

	/**
	 * Sessions and visitors come as two separate Vectors, and this signature does not pair them.
	 */
	public void onSessionListLoaded(int action, int errorCode, String errorMsg, Vector allSessions, Vector allVisitors);

	/**
	 * Unchanged visitors arrive as a plain id array, while changed visitors, visitor states and
	 * chat details arrive as untyped Vectors.
	 */
	public void onSessionsSynced(int action, int errorCode, String errorMsg, long timestamp, String[] unchangedVisitorIds,
			Vector visitors, Vector logs, Vector messages);

	public void onCannedMessagesLoaded(int action, int errorCode, String errorMsg, Vector categories,
			Vector messages);

	public void onOperatorProfilesLoaded(int action, int errorCode, String errorMsg, Vector operators);

	/**
	 * Its only payload is the timestamp itself.
	 */
	public void onTimestampReceived(int action, int errorCode, String errorMsg, long timestamp);

	/**
	 * The visitor id arrives beside the CodePlan payload, together with a timestamp.
	 */
	public void onVisitorInfoReceived(int action, int errorCode, String errorMsg, long timestamp, String vid,
			CodePlan visitorInfo);

	public void onVisitorUpdated(int action, int errorCode, String errorMsg, Visitor visitor);
}
