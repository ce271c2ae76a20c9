package app.cache;

import com.elvavia.livechat.entity.AccountResponse;
import com.elvavia.livechat.entity.ChatFlags;
import com.elvavia.livechat.entity.ChatRecord;
import com.elvavia.livechat.entity.CodePlan;
import com.elvavia.livechat.entity.Visitor;

import java.util.Vector;

/**
 * Implementers must supply every method, even for events they ignore. LiveChatListener instead
 * gives empty defaults; it has the same names, except that canned messages (showCannedMessages
 * here) reach it as onCannedMessagesLoaded.
 */
public interface ChatEventListener {
    void onError(int code, String message);
    void onChatStartFailed(int code, String message, AccountResponse account);
    void onAccountUpdated(int code, String message, AccountResponse account);
    void onTimestamp(int code, String message);
    void onTimeout();
    void showTransfers(Vector profiles);
    void onVisitorInfo(long chatId, String chatGuid, CodePlan plan);
    void onStatusChanged(int code, String message);
    void showVisitorHistory(Vector records);
    void onEvent(String message);
    void showCannedMessages(Vector cannedMessages);
    void showVisitor(Visitor visitor);
    void onMessagesRead();
    void showSessions(Vector messages);
    void onChatStarted(AccountResponse account, ChatFlags flags);
    void showCannedUrls(Vector urls);
    void onVisitorsSynced(int count);
    void showUnfinishedWrapups(Vector wrapups);
    void onConfigLoaded(int code, String message, ChatRecord record);
    void onSyncFinished();
}
