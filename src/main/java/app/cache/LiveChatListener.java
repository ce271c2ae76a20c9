package app.cache;

import com.elvavia.livechat.entity.AccountResponse;
import com.elvavia.livechat.entity.ChatFlags;
import com.elvavia.livechat.entity.ChatRecord;
import com.elvavia.livechat.entity.LoginRequest;
import com.elvavia.livechat.entity.Visitor;

import java.util.Vector;

/**
 * Every event has an empty body, so subclasses override only what they handle. Unlike
 * ChatEventListener, it adds onStatusChanged and onRefreshed and lacks onChatError and
 * onRequestDone.
 */
public abstract class LiveChatListener {
    public void onStatusChanged(int newStatus, String statusMsg) {}
    public void onAccountResult(int code, String error, AccountResponse account) {}
    public void onRecordLoaded(int code, String error, ChatRecord chat) {}
    public void onRequestFailed(int code, String error) {}
    public void onLoginRequired(long loginId, String loginType, final LoginRequest request) {}
    public void onAccountFailed(int code, String error, AccountResponse userInfo) {}
    public void onOperatorsLoaded(Vector operators) {}
    public void onLoggedOut() {}
    public void onWarning(int code, String warning) {}
    public void onMessageReceived(String message) {}
    public void onInvitationsLoaded(Vector invitations) {}
    public void onCannedMessagesLoaded(Vector messages) {}
    public void onVisitorUpdated(Visitor visitor) {}
    public void onLoading() {}
    public void onChatsLoaded(Vector chats) {}
    public void onRefreshed() {}
    public void onFlagsLoaded(AccountResponse account, ChatFlags flags) {}
    public void onSearchResults(Vector operators) {}
    public void onCodeReceived(int status) {}
    public void onVisitorsLoaded(Vector visitors) {}
}
