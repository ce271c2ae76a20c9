/*
 * The same three no-op hooks as ChatHistoryCallback, but a separate type that can't replace it.
 */
package app.cache;

import com.elvavia.livechat.entity.ChatRecord;

import java.util.Vector;

public abstract class ChatListCallback {
    public void onError(String error) {}
    public void onChatsLoaded(Vector chats, boolean allLoaded) {}
    public void onRecordLoaded(int code, String error, ChatRecord chat) {}
}
