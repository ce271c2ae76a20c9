/*
 * Receives ChatHistoryApi results through no-op hooks; allLoaded is true once chats and offline
 * messages have both arrived.
 */
package app.cache;

import com.elvavia.livechat.entity.ChatRecord;

import java.util.Vector;

public abstract class ChatHistoryCallback {
    public void onError(String error) {}
    public void onChatsLoaded(Vector chats, boolean allLoaded) {}
    public void onRecordLoaded(int code, String error, ChatRecord chat) {}
}
