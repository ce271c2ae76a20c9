package app.cache;

import com.elvavia.livechat.entity.AccountResponse;
import com.elvavia.livechat.entity.ChatFlags;
import com.elvavia.livechat.entity.ChatRecord;
import com.elvavia.livechat.entity.LoginRequest;
import com.elvavia.livechat.entity.Visitor;

import java.util.Vector;

/**
 * Implementers must supply every method, even for events they ignore. LiveChatListener instead
 * gives empty defaults, and its event set differs slightly.
 */
public interface ChatEventListener {
    void onChatError(int code, String error);
    void onAccountFailed(int code, String error, AccountResponse current);
    void onAccountResult(int code, String error, AccountResponse current);
    void onRequestFailed(int code, String error);
    void onRequestDone();
    void onOperatorsLoaded(Vector operators);
    void onLoginRequired(long loginId, String loginType, LoginRequest request);
    void onWarning(int code, String warning);
    void onInvitationsLoaded(Vector invitations);
    void onMessageReceived(String message);
    void onCannedMessagesLoaded(Vector messages);
    void onVisitorUpdated(Visitor visitor);
    void onLoading();
    void onChatsLoaded(Vector chats);
    void onFlagsLoaded(AccountResponse account, ChatFlags flags);
    void onSearchResults(Vector operators);
    void onCodeReceived(int status);
    void onVisitorsLoaded(Vector visitors);
    void onRecordLoaded(int code, String error, ChatRecord chat);
    void onLoggedOut();
}
