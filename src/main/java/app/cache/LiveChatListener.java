/*
 * Base class for chat session event handlers. Events carry either a numeric code with message
 * text, an entity such as AccountResponse or Visitor, or a raw Vector of items. Because it is a
 * class, not an interface, a subclass can't also extend another class.
 */
package app.cache;

import com.elvavia.livechat.entity.AccountResponse;
import com.elvavia.livechat.entity.ChatFlags;
import com.elvavia.livechat.entity.ChatRecord;
import com.elvavia.livechat.entity.CodePlan;
import com.elvavia.livechat.entity.Visitor;

import java.util.Vector;

/**
 * Every event has an empty body, so subclasses override only what they handle. The names are
 * those ChatSessionClient raises; canned-message lists (reply 127 and the canned loaders) arrive as
 * onCannedMessagesLoaded.
 */
public abstract class LiveChatListener {
    /**
     * The code and message pair follows the same shape as the other code-carrying events, such as
     * onAccountUpdated and onError.
     */
    public void onStatusChanged(int code, String message) {}
    public void onAccountUpdated(int code, String message, AccountResponse account) {}
    public void onConfigLoaded(int code, String message, ChatRecord record) {}
    public void onTimestamp(int code, String message) {}
    public void onVisitorInfo(long chatId, String chatGuid, final CodePlan plan) {}
    public void onChatStartFailed(int code, String message, AccountResponse account) {}
    /**
     * Lists arrive as raw Vectors, so overrides must cast each element to the type they expect.
     */
    public void showTransfers(Vector profiles) {}
    public void onTimeout() {}
    public void onError(int code, String message) {}
    public void onEvent(String message) {}
    public void showVisitorHistory(Vector records) {}
    public void showCannedUrls(Vector urls) {}
    public void showVisitor(Visitor visitor) {}
    public void onMessagesRead() {}
    public void showSessions(Vector messages) {}
    public void onSyncFinished() {}
    public void onChatStarted(AccountResponse account, ChatFlags flags) {}
    public void showUnfinishedWrapups(Vector wrapups) {}
    public void onVisitorsSynced(int count) {}
    public void onCannedMessagesLoaded(Vector items) {}
}
