/*
 * Keeps the operator app's chat and visitor state in step with the chat server. A java.util.Timer
 * runs TickTask every 2.5 s, and each tick refreshes tokens, polls messages, sends typing notices,
 * requests syncs and fetches operators through ChatManager. An UpdateListener registered with
 * ChatManager receives the results. Message batches go through processIncomingMessages, which
 * appends each message to its Chat by type code and plays sounds or posts bus events, and a
 * finished sync runs reloadVisitors, which rebuilds the visitor list and opens or closes chats for
 * the current operator. Both paths end in broadcasts limited to the app's package so screens can
 * refresh, all reading and writing the shared GlobalBean given to the constructor.
 */
package app.chat.sync;

import PelsaNia.MessageText;

import app.cache.ChatManager;
import app.cache.DataCache;
import app.cache.GlobalApi;
import app.cache.LiveChatListener;
import app.cache.TokenManager;

import app.eventbus.ChatEventBus;

import app.util.ChatMessageUtils;
import app.util.DebugLog;
import app.util.ChatEventListener;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elvavia.livechat.activity.GlobalBean;
import com.elvavia.livechat.entity.Agent;
import com.elvavia.livechat.entity.Chat;
import com.elvavia.livechat.entity.ChatConfig;
import com.elvavia.livechat.entity.ChatMessage;
import com.elvavia.livechat.entity.EventMessage;
import com.elvavia.livechat.entity.OperatorProfile;
import com.elvavia.livechat.entity.Visitor;
import com.elvavia.livechat.network.NetClient;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

/**
 * Holds one Timer at a time and one listener for its whole life; start() begins ticking and stop()
 * ends it.
 */
public class ChatUpdater {

    /**
     * Tag passed to DebugLog for the debug lines this class writes.
     */
    private static final String logTag = "oOooO\u0119oOooO\u1051\u0119";

    private GlobalBean globalBean;
    private Timer timer;
    private ChatManager chatManager;
    private DataCache dataCache;
    private UpdateListener listener;
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Receives ChatManager callbacks. Each handler catches every Exception, so a failure only
     * prints a stack trace and never propagates back into the caller.
     */
    private class UpdateListener extends LiveChatListener {
        @Override
        public void showSessions(Vector messages) {
            try
            {
                // Both broadcasts go out only when the batch was non-empty and every message was
                // handled without an exception; a batch that throws part-way keeps the messages
                // already applied but sends no broadcast.
                if (processIncomingMessages(messages))
                {
                    sendChattingUpdatedBroadcast();
                    sendChatsUpdatedBroadcast();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onVisitorsSynced(int newCount)
        {
            // A count of zero or less plays nothing.
            if (newCount > 0)
            {
                try
                {
                    ChatEventListener.getInstance().playNewVisitor();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onSyncFinished()
        {
            try
            {
                // A completed sync rebuilds visitorList and the open chats from
                // chatManager.getVisitors() and broadcasts the result.
                reloadVisitors();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void showTransfers(Vector tblOperatorProfile)
        {
            try
            {

                for (int i = 0; i < tblOperatorProfile.size(); i++)
                {
                    OperatorProfile currentOpProfile = (OperatorProfile) tblOperatorProfile.get(i);

                    // Only the first profile matching the session id is applied. Its status
                    // becomes the global status, and its name is copied to the current
                    // operator's visitorEmail before the status broadcast.
                    if (currentOpProfile.operatorId.equals(chatManager.getSessionId()))
                    {
                        globalBean.status = currentOpProfile.status;
                        ChatConfig profile = chatManager.getCurrentOperator();
                        // If getCurrentOperator() returns null this line throws and is caught, so
                        // globalBean.status has already changed but the status broadcast is not
                        // sent.
                        profile.visitorEmail = currentOpProfile.name;

                        Intent browseInt = new Intent("com.elvavia.livechat.operator_status_update");
                        // Setting the package limits delivery to receivers inside this app; every
                        // broadcast in this class does the same.
                        browseInt.setPackage(globalBean.getPackageName());
                        globalBean.sendBroadcast(browseInt);

                        break;
                    }

                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Counts foreground ticks only and is not reset by start(); a background tick sets it back to 1.
     * Every tick-period check in TickTask uses it.
     */
    private int tickCount = 1;
    /**
     * Counts ticks spent waiting after the token refresh that follows a return from background.
     * While the wait flag is set, ticks with values 2 to 10 return early and the 11th clears the
     * flag.
     */
    private int refreshRetryCount = 1;
    /**
     * Runs on the Timer's own thread. Each tick ends in exactly one of three ways: an early return
     * for background, token refresh or wait, or the polling work gated by tickCount parity and
     * multiples.
     */
    private class TickTask extends TimerTask {
        @Override
        public void run() {
            try
            {
                // No server work happens in background. The flag records the absence so the first
                // foreground tick on server 9 or later can refresh the token.
                if (globalBean.isBackground)
                {
                    globalBean.wasBackground = true;
                    tickCount = 1;
                    return;
                }
                // Incremented before every check, so the first foreground tick sees 2.
                tickCount++;
                // When not logged in, a tick only advances the counter.
                if (globalBean.isLogin)
                {
                    //Refresh token
                    if (globalBean.isChatServer9OrLater && tickCount % 80 == 0)
                    {
                        // Reached on every 80th tick, 80 × 2.5 s = 200 s, and only on server 9 or
                        // later. isX2 chooses the site refresh through GlobalApi over
                        // TokenManager.
                        if(globalBean.isX2){
                            GlobalApi.getInstance().refreshToken(globalBean.siteId, false, null, null);
                        }else{
                            TokenManager.getInstance().refreshToken();
                        }
                        // Returning ends the tick. On ticks 80, 160 and so on the even-tick sync
                        // is skipped, and at tick 720, a multiple of both 80 and 72, the operator
                        // fetch is skipped too.
                        return;
                    }

                    if (globalBean.isChatServer9OrLater && globalBean.wasBackground && !globalBean.isBackground)
                    {
                        // A background tick sets tickCount back to 1 and it is bumped before
                        // this check, so it equals 2 only on the first foreground tick after the
                        // background. isBackground is already false here, so the outer condition
                        // depends on wasBackground alone.
                        if (tickCount == 2)
                        {
                            // Setting this flag makes the following ticks wait; see the
                            // refreshRetryCount check below.
                            globalBean.inTheStatusOfRefreshAfterFromBackGround = true;
                            if(globalBean.isX2){
                                GlobalApi.getInstance().refreshToken(globalBean.siteId, false, null, null);
                            }else{
                                TokenManager.getInstance().refreshToken();
                            }
                            // wasBackground stays true past this return. The next tick has
                            // tickCount 3, fails the tickCount check and reaches the assignment
                            // below, which clears it.
                            return;
                        }
                    }

                    // isBackground is false here, so this clears wasBackground. On server 9 or
                    // later it runs one tick after the refresh, because the refresh tick returned
                    // early.
                    globalBean.wasBackground = globalBean.isBackground;

                    if(globalBean.inTheStatusOfRefreshAfterFromBackGround){
                        // While the flag stays set, refreshRetryCount goes 2, 3, … 10 with each of
                        // those ticks returning, which is nine ticks or about 22.5 s. At 11 the
                        // flag is cleared and this tick carries on.
                        refreshRetryCount++;
                        if(refreshRetryCount <= 10) {
                            return;
                        }else{
                            globalBean.inTheStatusOfRefreshAfterFromBackGround = false;
                        }
                    }
                    // Reset on every tick that gets this far, so a later wait starts counting from
                    // 1 again.
                    refreshRetryCount = 1;

                    // Polling and typing notices run only while at least one chat is in chatList.
                    if (globalBean.chatList.size() > 0)
                    {
                        // Odd ticks poll for messages and even ticks request a sync, so each runs
                        // every other tick, about every 5 s.
                        if (tickCount % 2 == 1)
                        {
                            chatManager.pollMessages(new MessageText());
                        }
                        // The chat is looked up by chatGuid on server 9 or later and by chatId
                        // otherwise, matching how reloadVisitors keys chats.
                        Chat chat = null;
                        if(globalBean.isChatServer9OrLater){
                            chat = globalBean.getChat(globalBean.chatGuid);
                        }else{
                            chat = globalBean.getChat(globalBean.chatId);
                        }

                        // A typing notice goes out on every tick that reaches here, odd or even,
                        // while the chat's typing text is non-empty. A null from
                        // getCurrentTyping() also counts as non-empty, because "".equals(null) is
                        // false.
                        if (chat != null && !"".equals(chat.getCurrentTyping()))
                        {
                            chatManager.sendTyping(globalBean.chatId, globalBean.chatGuid);
                        }
                    }

                    // Every 72 ticks, 72 × 2.5 s = 180 s, the operator list is fetched, whether or
                    // not any chat is open.
                    if (tickCount % 72 == 0)
                    {
                        chatManager.fetchAllOperators();
                    }

                    // Requested on every even tick that reaches here. Odd ticks are left to the
                    // message poll above.
                    if (tickCount % 2 == 0)
                    {
                        chatManager.requestSync();
                    }

                    // Stores the current time in milliseconds under sessionTicks on each tick that
                    // finishes the logged-in path. MODE_MULTI_PROCESS lets other processes of the
                    // app read the file, and apply() writes it asynchronously.
                    long ticks = (new Date()).getTime();

                    SharedPreferences sp = globalBean.getSharedPreferences("live_chat_share", Context.MODE_MULTI_PROCESS);
                    sp.edit().putLong("sessionTicks", ticks).apply();
                }
            }
            catch (Exception e)
            {
                // Catching here keeps the exception out of run(); an uncaught one would end the
                // Timer's thread and stop all later ticks.
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers the listener with the ChatManager singleton at once, so callbacks can arrive
     * before start() creates the timer.
     */
    public ChatUpdater(GlobalBean globalBean) {
        this.globalBean = globalBean;

        listener = new UpdateListener();
        chatManager = ChatManager.getInstance();
        chatManager.addListener(listener);
        dataCache = DataCache.getInstance();
    }

    /**
     * Returns false when there is no current operator. For status 0 with a department Agent found,
     * the result is true only if its operatorIds contain the operator. With no Agent, a non-empty
     * involvedInChatOpIds decides. With neither, the result is true. Any status other than 0 and
     * 12 returns false.
     */
    private boolean isVisitorVisible(Visitor v)
    {
        ChatConfig profile = chatManager.getCurrentOperator();
        if (profile != null)
        {
            if (v.enumVisitorStatus == 0)
            {
                Agent group = chatManager.findOperator(v.departmentId);
                if (group != null)
                {
                    if (group.operatorIds.contains(profile.operatorId))
                    {
                        return true;
                    }
                }
                else if (v.involvedInChatOpIds != null && v.involvedInChatOpIds.size() > 0)
                {
                    if (v.involvedInChatOpIds.contains(profile.operatorId))
                    {
                        return true;
                    }
                }
                else
                {
                    return true;
                }
            }

            // For status 12 the result is true only if the operator is missing from a non-empty
            // activeInChatOpIds and listed in the department Agent. Example: active [A], operator
            // B, department lists B gives true; active [B] gives false.
            if (v.enumVisitorStatus == 12)
            {
                if (v.activeInChatOpIds != null && v.activeInChatOpIds.size() > 0)
                {
                    if (!v.activeInChatOpIds.contains(profile.operatorId))
                    {
                        Agent group = chatManager.findOperator(v.departmentId);
                        if (group != null)
                        {
                            if (group.operatorIds.contains(profile.operatorId))
                            {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only types 50, 61 and 62 are recorded as message guids or as the max message id in
     * processIncomingMessages.
     */
    private boolean isChatMessage(ChatMessage msg)
    {
        return (msg.type == 50 || msg.type == 61 || msg.type == 62);
    }

    /**
     * Every visitor is added to visitorList, visible or not; visibility only sets the count in the
     * broadcast and the ring at the end. An exception part-way leaves visitorList partly rebuilt
     * and sends no broadcast, because onSyncFinished catches it.
     */
    private void reloadVisitors()
    {
        List visitors = chatManager.getVisitors();
        globalBean.visitorList.clear();

        boolean isNewVisitorAdded = false;

        int visibleCount = 0;

        for (int i = 0; i < visitors.size(); i++)
        {
            Visitor v = (Visitor)visitors.get(i);

            boolean visitorIsVisible = isVisitorVisible(v);

            if (visitorIsVisible)
            {
                visibleCount++;
                // Becomes true for any visible visitor, so the ring at the end plays on every
                // reload that has at least one visible visitor.
                isNewVisitorAdded = true;
            }

            globalBean.visitorList.add(v);

            Chat c = null;

            // Chats are keyed by visitorGuid on server 9 or later and by visitorId otherwise.
            if (globalBean.isChatServer9OrLater)
            {
                c = globalBean.getChat(v.visitorGuid);
            }
            else
            {
                c = globalBean.getChat(v.visitorId);
            }

            // This ring needs a previous status other than 2, 0 and 12, a current status of 2, and
            // the session id in activeInChatOpIds. Storing the new status as previous stops the
            // same visitor from ringing here again while previous stays 2.
            if (v.enumVisitorStatusPrevious != 2 &&
                    v.enumVisitorStatusPrevious != 0 &&
                    v.enumVisitorStatusPrevious != 12)
            {
                if (v.enumVisitorStatus == 2)
                {
                    if (v.activeInChatOpIds.contains(chatManager.getSessionId()))
                    {
                        ChatEventListener.getInstance().playIncomingChat();
                        v.enumVisitorStatusPrevious = v.enumVisitorStatus;
                    }
                }
            }

            // Statuses other than 1, 2, 12 and 9 leave the visitor's chat untouched.
            switch (v.enumVisitorStatus)
            {
                case 1:
                case 2:
                case 12:
                    // This branch matches on the current operator's operatorId, while the ring
                    // above matches on the session id. Without a current operator the chat is
                    // left as it is.
                    if (chatManager.getCurrentOperator() == null)
                    {
                        break;
                    }
                    // The current operator must be in activeInChatOpIds to keep or receive a chat
                    // for this visitor.
                    if (v.activeInChatOpIds.contains(chatManager.getCurrentOperator().operatorId))
                    {
                        if (c != null)
                        {
                            // A chat that was closed (status 0) or now points at a different
                            // server chat guid is cleared, reopened with status 1, and given the
                            // visitor's chat guid and id, and the visitor guid is removed from
                            // ChatManager. Otherwise only the name is refreshed.
                            if (c.getChatStatus() == 0 || !c.getRealChatGuid().equals(v.chatGuid))
                            {
                                c.clear();
                                c.setChatStatus(1);
                                c.setRealChatGuid(v.chatGuid);
                                c.setRealChatId(v.chatId);
                                chatManager.removeVisitorGuid(v.visitorGuid);
                            }
                            c.setName(v.latestName);
                        }
                        else
                        {
                            // New chats start with status 1 and are appended to the end of
                            // chatList.
                            c = new Chat(v.visitorId, v.visitorGuid, v.latestName, 1, v.countryCode, v.chatId,  v.chatGuid);
                            globalBean.chatList.add(c);
                            DebugLog.logDebug(logTag, "Add the chats into the gb: " + globalBean.chatList.size() + "; chatID= " + c.getChatId());
                        }
                    }
                    else
                    {
                        if (c != null)
                        {
                            // A chat the operator is not active in is marked closed and removed
                            // from chatList.
                            c.setChatStatus(0);
                        }
                        globalBean.chatList.remove(c);
                    }
                    break;
                case 9:
                    // A chat that holds a system end-chat message is marked closed but stays in
                    // chatList. One without it is removed, and unfinished wrap-ups are fetched.
                    if (c != null)
                    {
                        c.setChatStatus(0);
                        if(!c.hasSystemEndChatMessage()){
                            globalBean.chatList.remove(c);
                            chatManager.fetchUnfinishedWrapups();
                        }
                    }
                    break;
            }
        }

        if (isNewVisitorAdded)
        {
            ChatEventListener.getInstance().playIncomingChat();
        }


        sendVisitorsUpdatedBroadcast(visibleCount);
        sendChatsUpdatedBroadcast();
    }

    /**
     * Applies each ChatMessage to its chat in batch order and returns true once the loop
     * completes. It returns false for an empty batch or when any message throws, and the messages
     * after the failing one are then not applied.
     */
    private boolean processIncomingMessages(Vector messages)
    {
        if (messages.size() == 0)
        {
            return false;
        }

        try
        {
            ChatMessage msg = new ChatMessage();

            for (int i = 0; i < messages.size(); i++)
            {
                msg = (ChatMessage)messages.elementAt(i);

                Chat chat = null;
                // Server 9 or later keys chats by idText and tracks messages by guid. Older
                // servers use the numeric id, with the sequence number as the max message id. A
                // message for a chat not in chatList is skipped.
                if (globalBean.isChatServer9OrLater)
                {
                    chat = globalBean.getChat(msg.idText);
                    if (chat == null)
                    {
                        continue;
                    }
                    if (msg.messageGuid != null)
                    {
                        if(isChatMessage(msg)) {
                            chat.addMsgGuidIntoVector(msg.messageGuid);
                        }
                    }
                }
                else
                {
                    chat = globalBean.getChat(msg.id);
                    if (chat == null)
                    {
                        continue;
                    }
                    if (isChatMessage(msg))
                    {
                        chat.setMaxMessageId(msg.sequence);
                    }
                }

                // Only the types that count as new visible messages set lastMsg, add to the
                // message count and store the chat's last message.
                String lastMsg = "";
                // message type codes from the chat server
                switch (msg.type)
                {
                    case 0:
                        // Server 9 or later adds the end message with its time, and older servers
                        // add plain text. The auto wrap-up broadcast carries both the numeric id
                        // and idText.
                        DebugLog.logDebug(logTag,"enumSystemEndChat: ");
                        ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumSystemEndChat).setPayload(chat).setData(msg));
                        if(globalBean.isChatServer9OrLater){
                            ChatMessageUtils.addTextMessageWithTime(chat, msg);
                        }else{
                            ChatMessageUtils.addTextMessage(chat, msg);
                        }
                        sendAutoWrapUpBroadcast(msg.id, msg.idText);
                        ChatEventListener.getInstance().playChatEnded();
                        break;
                    case 1:
                        // The {linkText} placeholder becomes the word "here" before display. This
                        // type adds no count and plays no sound.
                        msg.text = msg.text.replace("{linkText}", "here");
                        ChatMessageUtils.addTextMessage(chat, msg);
                        break;
                    case 3:
                    case 4:
                    case 52:
                    case 53:
                    case 55:
                    case 58:
                    case 59:
                    case 60:
                        // These types also hide the typing indicator, unlike types 50, 61 and 62,
                        // which count the message without hiding it.
                        ChatMessageUtils.addTextMessage(chat, msg);
                        lastMsg = msg.text;
                        chat.addMsgNum(1);
                        chat.hideTypingMessage();
                        chat.setLastMsg(lastMsg);

                        ChatEventListener.getInstance().playNewResponse();
                        break;
                    case 50:
                        // Goes through addHistoryMessage instead of addTextMessage but is
                        // otherwise counted like the text types, without hiding typing.
                        ChatMessageUtils.addHistoryMessage(chat, msg);
                        lastMsg = msg.text;
                        chat.addMsgNum(1);
                        chat.setLastMsg(lastMsg);

                        ChatEventListener.getInstance().playNewResponse();
                        break;
                    case 54:
                        // The visitor end-chat event is posted before the message is added, while
                        // type 106 below adds the message first.
                        ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumVisitorEndChat).setPayload(chat).setData(msg));
                        ChatMessageUtils.addTextMessage(chat, msg);
                        lastMsg = msg.text;
                        chat.addMsgNum(1);
                        chat.hideTypingMessage();
                        chat.setLastMsg(lastMsg);

                        ChatEventListener.getInstance().playNewResponse();
                        break;
                    case 56:
                    case 110:
                        // Keeps only the text after the first colon, so "label:hello" becomes
                        // "hello". With no colon, indexOf gives -1 and substring(0) keeps the
                        // whole text.
                        msg.text = msg.text.substring(msg.text.indexOf(":") + 1);
                        ChatMessageUtils.addTextMessage(chat, msg);

                        ChatEventListener.getInstance().playNewResponse();
                        break;
                    case 61:
                        ChatMessageUtils.addFileMessage(chat, msg);
                        lastMsg = msg.text;
                        chat.addMsgNum(1);
                        chat.setLastMsg(lastMsg);

                        ChatEventListener.getInstance().playNewResponse();
                        break;
                    case 62:
                        ChatMessageUtils.addAttachmentMessage(chat, msg);
                        lastMsg = msg.text;
                        chat.addMsgNum(1);
                        chat.setLastMsg(lastMsg);

                        ChatEventListener.getInstance().playNewResponse();
                        break;
                    case 64:
                        // The boolean passed to these helpers splits the types into pairs: 64 and
                        // 175, 63 and 174, 142 and 173, and 102, 113 and 226 against 172.
                        ChatMessageUtils.addSimpleMessage(chat, msg, false);
                        break;
                    case 63:
                        ChatMessageUtils.addFileImageMessage(chat, msg, false);
                        break;
                    case 93:
                        ChatMessageUtils.showTyping(chat, msg);
                        break;
                    case 102:
                    case 113:
                    case 226:
                        ChatMessageUtils.addAgentMessage(chat, msg, false);
                        break;
                    case 106:
                        ChatMessageUtils.addTextMessage(chat, msg);
                        ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumOperatorEndChat).setPayload(chat).setData(msg));
                        break;
                    case 107:
                        ChatMessageUtils.addTextMessage(chat, msg);
                        ChatEventListener.getInstance().playNewResponse();
                        break;
                    case 108:
                        ChatMessageUtils.addTextMessage(chat, msg);
                        ChatEventListener.getInstance().playTransferringChat();
                        break;
                    case 142:
                        ChatMessageUtils.addFileAttachmentMessage(chat, msg, false);
                        break;
                    case 172:
                        ChatMessageUtils.addAgentMessage(chat, msg, true);
                        break;
                    case 173:
                        ChatMessageUtils.addFileAttachmentMessage(chat, msg, true);
                        break;
                    case 175:
                        ChatMessageUtils.addSimpleMessage(chat, msg, true);
                        break;
                    case 174:
                        ChatMessageUtils.addFileImageMessage(chat, msg, true);
                        break;
                    case 51:
                    case 104:
                    case 105:
                    case 109:
                    case 111:
                    case 112:
                    case 140:
                    case 141:
                    case 157:
                    case 158:
                    case 218:
                    case 219:
                    case 220:
                    case 221:
                    case 366:
                    case 371:
                    case 601:
                        // Text-only types: added to the chat with no count, sound or event.
                        ChatMessageUtils.addTextMessage(chat, msg);
                        break;
                    case 320:
                        ChatMessageUtils.addTextMessage(chat, msg);
                        // only ring for requests newer than the current session
                        if (NetClient.loginDate != null && NetClient.loginDate.before(msg.timestamp))
                        {
                            ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumAgentVideoChatRequest).setPayload(chat).setData(msg));
                            ChatEventListener.getInstance().playAudioVideoChatIn();
                        }
                        break;
                    case 321:
                        ChatMessageUtils.addTextMessage(chat, msg);
                        ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumAgentVideoChatCancelRequest).setPayload(chat).setData(msg));
                        // Cancel, refuse, stop, no-answer and end types call stop() on the sound
                        // listener; accept types add the message and post the event without
                        // stopping it.
                        ChatEventListener.getInstance().stop();
                        break;
                    case 322:
                        ChatMessageUtils.addTextMessage(chat, msg);
                        ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumAgentVideoChatAccept).setPayload(chat).setData(msg));
                        break;
                    case 323:
                        ChatMessageUtils.addTextMessage(chat, msg);
                        ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumAgentVideoChatRefuse).setPayload(chat).setData(msg));
                        ChatEventListener.getInstance().stop();
                        break;
                    case 324:
                        ChatMessageUtils.addTextMessage(chat, msg);
                        ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumAgentVideoChatStop).setPayload(chat).setData(msg));
                        ChatEventListener.getInstance().stop();
                        break;
                    case 325:
                        ChatMessageUtils.addTextMessage(chat, msg);
                        // Same guard as type 320. With no loginDate, the message is still added
                        // but no event is posted and nothing rings.
                        if (NetClient.loginDate != null && NetClient.loginDate.before(msg.timestamp))
                        {
                            ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumVisitorVideoChatRequest).setPayload(chat).setData(msg));
                            ChatEventListener.getInstance().playAudioVideoChatIn();
                        }
                        break;
                    case 326:
                        ChatMessageUtils.addTextMessage(chat, msg);
                        ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumVisitorVideoChatCancelRequest).setPayload(chat).setData(msg));
                        ChatEventListener.getInstance().stop();
                        break;
                    case 327:
                        ChatMessageUtils.addTextMessage(chat, msg);
                        ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumVisitorVideoChatAccept).setPayload(chat).setData(msg));
                        break;
                    case 328:
                        ChatMessageUtils.addTextMessage(chat, msg);
                        ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumVisitorVideoChatRefuse).setPayload(chat).setData(msg));
                        ChatEventListener.getInstance().stop();
                        break;
                    case 329:
                        ChatMessageUtils.addTextMessage(chat, msg);
                        ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumVisitorVideoChatStop).setPayload(chat).setData(msg));
                        ChatEventListener.getInstance().stop();
                        break;
                    case 330:
                        ChatMessageUtils.addTextMessage(chat, msg);
                        ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumSystemVideoChatNoAnswer).setPayload(chat).setData(msg));
                        ChatEventListener.getInstance().stop();
                        break;
                    case 331:
                        ChatMessageUtils.addTextMessage(chat, msg);
                        ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumSystemVideoChatEnd).setPayload(chat).setData(msg));
                        ChatEventListener.getInstance().stop();
                        break;
                    case 332:
                        ChatMessageUtils.addTextMessage(chat, msg);
                        if (NetClient.loginDate != null && NetClient.loginDate.before(msg.timestamp))
                        {
                            ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumAgentAudioChatRequest).setPayload(chat).setData(msg));
                            ChatEventListener.getInstance().playAudioVideoChatIn();
                        }
                        break;
                    case 333:
                        ChatMessageUtils.addTextMessage(chat, msg);
                        ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumAgentAudioChatCancelRequest).setPayload(chat).setData(msg));
                        ChatEventListener.getInstance().stop();
                        break;
                    case 334:
                        ChatMessageUtils.addTextMessage(chat, msg);
                        ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumAgentAudioChatAccept).setPayload(chat).setData(msg));
                        break;
                    case 335:
                        ChatMessageUtils.addTextMessage(chat, msg);
                        ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumAgentAudioChatRefuse).setPayload(chat).setData(msg));
                        ChatEventListener.getInstance().stop();
                        break;
                    case 336:
                        ChatMessageUtils.addTextMessage(chat, msg);
                        ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumAgentAudioChatStop).setPayload(chat).setData(msg));
                        ChatEventListener.getInstance().stop();
                        break;
                    case 337:
                        ChatMessageUtils.addTextMessage(chat, msg);
                        if (NetClient.loginDate != null && NetClient.loginDate.before(msg.timestamp))
                        {
                            ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumVisitorAudioChatRequest).setPayload(chat).setData(msg));
                            ChatEventListener.getInstance().playAudioVideoChatIn();
                        }
                        break;
                    case 338:
                        ChatMessageUtils.addTextMessage(chat, msg);
                        ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumVisitorAudioChatCancelRequest).setPayload(chat).setData(msg));
                        ChatEventListener.getInstance().stop();
                        break;
                    case 339:
                        ChatMessageUtils.addTextMessage(chat, msg);
                        ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumVisitorAudioChatAccept).setPayload(chat).setData(msg));
                        break;
                    case 340:
                        ChatMessageUtils.addTextMessage(chat, msg);
                        ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumVisitorAudioChatRefuse).setPayload(chat).setData(msg));
                        ChatEventListener.getInstance().stop();
                        break;
                    case 341:
                        ChatMessageUtils.addTextMessage(chat, msg);
                        ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumVisitorAudioChatStop).setPayload(chat).setData(msg));
                        ChatEventListener.getInstance().stop();
                        break;
                    case 342:
                        ChatMessageUtils.addTextMessage(chat, msg);
                        ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumSystemAudioChatNoAnswer).setPayload(chat).setData(msg));
                        ChatEventListener.getInstance().stop();
                        break;
                    case 343:
                        ChatMessageUtils.addTextMessage(chat, msg);
                        ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumSystemAudioChatEnd).setPayload(chat).setData(msg));
                        ChatEventListener.getInstance().stop();
                        break;
                    case 361:
                    {
                        // msg.text must parse as JSON. A parse error reaches the catch below,
                        // which returns false and skips the rest of the batch. A missing or zero
                        // AnswerContentType takes the 3002 path.
                        JSONObject jsonObject = new JSONObject(msg.text);
                        if(jsonObject.has("AnswerContentType")
                                && jsonObject.getInt("AnswerContentType") != 0) {
                            ChatMessageUtils.addBotAnswerMessage(chat, msg);
                        }else{
                            ChatMessageUtils.addBotMessage(chat, msg, 3002);
                        }
                        break;
                    }
                    case 362:
                        ChatMessageUtils.addBotMessage(chat, msg, 3003);
                        break;
                    case 363:
                        ChatMessageUtils.addBotMessage(chat, msg, 3004);
                        break;
                    case 364:
                        ChatMessageUtils.addBotMessage(chat, msg, 3005);
                        break;
                }
            }

            // Reached only when no message threw. Types not listed in the switch are skipped
            // without being added but still leave the batch counted as processed.
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private void sendAutoWrapUpBroadcast(long visitorID, String visitorGuid)
    {
        // Carries the numeric id, the text id and a true flag to receivers of the auto wrap-up
        // action.
        Intent browseInt = new Intent("com.elvavia.livechat.chats.autowrapup");
        browseInt.setPackage(globalBean.getPackageName());
        browseInt.putExtra("autoshowwrap-up-visitid", visitorID);
        browseInt.putExtra("autoshowwrap-up-visitGuid", visitorGuid);
        browseInt.putExtra("autoshowwrap-up", true);
        globalBean.sendBroadcast(browseInt);
    }

    private void sendChatsUpdatedBroadcast()
    {
        // Sent by both showSessions and reloadVisitors, so the chats screen refreshes after either
        // messages or a sync.
        Intent browseInt = new Intent("com.elvavia.livechat.chats.updateUI");
        browseInt.setPackage(globalBean.getPackageName());
        browseInt.putExtra("update", true);
        globalBean.sendBroadcast(browseInt);
    }

    private void sendChattingUpdatedBroadcast()
    {
        // Sent only from showSessions, after a batch applied without error.
        Intent browseInt = new Intent("com.elvavia.livechat.chatting.updateUI");
        browseInt.setPackage(globalBean.getPackageName());
        browseInt.putExtra("update", true);
        globalBean.sendBroadcast(browseInt);
    }

    private void sendVisitorsUpdatedBroadcast(int visibleCount)
    {
        Intent browseInt = new Intent("com.elvavia.livechat.visitors.updateVisitors");
        browseInt.setPackage(globalBean.getPackageName());
        browseInt.putExtra("updateVisitors", true);
        // Carries the visible count from reloadVisitors, not the size of visitorList, which holds
        // every visitor.
        browseInt.putExtra("visitorsNum", visibleCount);
        globalBean.sendBroadcast(browseInt);
    }

    /**
     * Timer.cancel lets a tick already running finish but schedules no more. The listener is added
     * only in the constructor, so once it is removed here, ChatManager callbacks stop reaching
     * this instance even if start() runs again.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
        chatManager.removeListener(listener);
    }

    /**
     * May be called repeatedly: any earlier timer is cancelled first, so only one TickTask
     * schedule runs. With loadCustomizedWelcome true, a sync is requested at once instead of
     * waiting for the first even tick.
     */
    public void start(boolean loadCustomizedWelcome) {

        if(loadCustomizedWelcome) {
            chatManager.requestSync();
        }
        if (timer != null) {
            timer.cancel();
        }
        // A cancelled java.util.Timer cannot accept new tasks, so a fresh Timer is built on each
        // start.
        timer = new Timer();
        // The first tick comes after 1000 ms, then ticks repeat with a fixed delay of 2500 ms
        // between runs.
        timer.schedule(new TickTask(), 1000, 2500);

    }

}
