/*
 * Lists live chats and unfinished wrap-ups, and turns ended chats into wrap-ups when auto wrap-up
 * applies. refreshChats rebuilds the list from application.chatList and
 * application.uWrapupchatList on resume and on update broadcasts. The auto wrap-up broadcast
 * resolves the visitor and its code plan. It then either registers a wrap-up in DataCache plus a
 * copy of the chat in uWrapupchatList, or records the chat as ended. A click stores the chosen
 * chat's ids and visitor in application according to the summary type, then switches
 * ChatsMainActivity to tab 1. Both receivers live from onCreate to onDestroy.
 */
package com.elvavia.livechat.activity.chats;

import app.cache.DataCache;
import app.cache.ChatManager;
import app.util.DebugLog;

import app.ui.adapter.ChatListAdapter;

import message.MessageEntry;
import DorveLix.ChatSummary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvavia.livechat.activity.BaseActivity;
import com.elvavia.livechat.entity.Chat;
import com.elvavia.livechat.entity.CodePlan;
import com.elvavia.livechat.entity.VisitorWrapper;
import com.elvavia.livechat.entity.Visitor;
import com.livehelp100.livechat.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ChatsActivity extends BaseActivity {

    private List<ChatSummary> chatItems = new ArrayList<ChatSummary>();
    private ChatListAdapter adapter;
    private final static String TAG = ChatsActivity.class.getSimpleName();
    private UpdateReceiver updateReceiver;
    private AutoWrapupReceiver autoWrapupReceiver;

    private ListView listView;
    private ViewGroup noChatsLayout;
    private TextView chatsNum;

    /*
     * Add active chats into the list
     */
    private void addChatMsgsToList() {

        List<Chat> chatList = application.chatList;
        DebugLog.logDebug(TAG, "addChatMsgsToList: " + chatList.size());
        // The loop runs backwards, so the last chat in application.chatList is shown first. Only status 1
        // chats are listed, with type 0.
        for (int i = chatList.size() - 1; i >= 0; i--) {
            Chat chat = chatList.get(i);
            if (chat.getChatStatus() == 1) {
                // Each summary carries the chat's id, guid, name, last message, message count and
                // country code. Type 0 tells the click handler this is a live chat.
                ChatSummary chatSummary = new ChatSummary(chat.getChatId(), chat.getChatGuid(), chat.getName(),
                        chat.getLastMsg(), Integer.valueOf(chat.getMsgNum()), 0, chat.getCountryCode());
                chatItems.add(chatSummary);
            }
        }
    }

    /*
     * Add the unfinished wrap-up chats into the list
     */
    private void addUnfinishedWrapupToList() {

        List<Chat> uwrapuplist = application.uWrapupchatList;
        DebugLog.logDebug(TAG, "add UnfinishedWrapupToList: " + uwrapuplist.size());

        // Unlike live chats, every entry is listed here with no status filter, in reverse order.
        // Each is type 1, so a click opens it as a wrap-up.
        for (int i = uwrapuplist.size() - 1; i >= 0; i--) {
            Chat chat = uwrapuplist.get(i);
            ChatSummary chatSummary = new ChatSummary(chat.getChatId(), chat.getChatGuid(), chat.getName(),
                    chat.getLastMsg(), Integer.valueOf(chat.getMsgNum()), 1, chat.getCountryCode());
            chatItems.add(chatSummary);
        }
    }

    class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Refresh happens only when the broadcast carries update=true, and a missing extra
            // counts as false.
            boolean update = intent.getBooleanExtra("update", false);

            // Skipped while application.isBackground is set, because onResume rebuilds the list anyway.
            if (update && !application.isBackground) {
                refreshChats();
            }
        }

    }

    private class AutoWrapupReceiver extends BroadcastReceiver {

        /**
         * Returns true only if the current session id is among the operators involved in the chat
         * and the chat is not already in the wrapped-up list. Servers 9 or later match by chat
         * guid, older ones by chat id. Example: wrappedUpChatIds [5, 7] with chatId 7 gives false,
         * and chatId 9 gives true.
         */
        private boolean shouldAutoWrapup(Visitor visitor) {

            String csId = ChatManager.getInstance().getSessionId();

            Vector<String> involved = visitor.involvedInChatOpIds;
            if (involved == null || involved.size() == 0) {
                return false;
            }

            if (!visitor.involvedInChatOpIds.contains(csId)) {
                return false;
            }

            if (application.isChatServer9OrLater) {

                List<String> submittedChatGuids = application.wrappedUpChatGuids;

                // An empty list returns true at once, the same result the loop gives when nothing
                // matches.
                if (submittedChatGuids.size() == 0)
                    return true;

                for (int i = 0; i < submittedChatGuids.size(); i++) {
                    String guid = submittedChatGuids.get(i);
                    if (guid.equals(visitor.chatGuid)) {
                        return false;
                    }
                }
            } else {
                List<Integer> submittedChatIds = application.wrappedUpChatIds;

                if (submittedChatIds.size() == 0)
                    return true;

                for (int i = 0; i < submittedChatIds.size(); i++) {
                    int chatId = submittedChatIds.get(i);
                    if (chatId == visitor.chatId) {
                        return false;
                    }
                }

            }

            return true;

        }

        /**
         * Registers the visitor as an unfinished wrap-up in DataCache. This runs before the live
         * chat is looked up, so the cache entry exists even when no matching chat is found.
         */
        private void addWrapup(Visitor v) {
            VisitorWrapper vs = new VisitorWrapper();
            vs.visitor = v;
            DataCache.getInstance().getUnfinishedWrapups().add(vs);
            DataCache.getInstance().cacheChat(vs);
        }

        /**
         * Builds a wrap-up chat from the visitor's chat id, guid, latest name and country code,
         * then fills it from the matching live chat.
         */
        private void addWrapupChat(Visitor visitor) {

            addWrapup(visitor);

            Chat uWrapupChat = new Chat(visitor.chatId, visitor.chatGuid, visitor.latestName, 0,
                    visitor.countryCode, visitor.chatId, visitor.chatGuid);

            // older servers have no chat guid; their live chats are keyed by visitor id
            Chat chat = application.isChatServer9OrLater ? application.getChatByRealChatGuid(visitor.chatGuid)
                    : application.getChat(visitor.visitorId);

            // Messages are copied one by one, so the wrap-up keeps its own content. The last
            // copied message becomes lastMsg. The chat is added to application.uWrapupchatList only when
            // the live chat exists.
            if (chat != null) {
                List<MessageEntry> chatContent = chat.getChatContent();
                for (int i = 0; i < chatContent.size(); i++) {
                    MessageEntry original = chatContent.get(i);

                    MessageEntry chatMessage = original.copy(original);

                    uWrapupChat.getChatContent().add(chatMessage);
                    uWrapupChat.setLastMsg(chatMessage.getContent());

                }

                application.uWrapupchatList.add(uWrapupChat);
                DebugLog.logDebug(TAG, "Add the chats into the application.uWrapupchatList:" + application.uWrapupchatList.size()
                        + "; chatID=" + uWrapupChat.getChatId());
            }

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // When absent, the visit id defaults to 0 and the guid to null. Which of the two is
            // used depends on the server version.
            boolean autoShowWrapup = intent.getBooleanExtra("autoshowwrap-up", false);
            long vid = intent.getLongExtra("autoshowwrap-up-visitid", 0);
            String visitGuid = intent.getStringExtra("autoshowwrap-up-visitGuid");
            if (autoShowWrapup) {

                Visitor v = null;
                if (application.isChatServer9OrLater) {
                    v = application.getVisitor(visitGuid);
                } else {
                    v = application.getVisitor(vid);
                }

                if (v == null) {
                    DebugLog.logError(TAG, "Can't get the visitor: " + vid);
                    return;
                }

                // A visitor without a known code plan is logged and dropped, so no ended-chat
                // record is kept for it either.
                CodePlan cp = ChatManager.getInstance().getCodePlan(v.codePlanId);
                if (cp == null) {
                    DebugLog.logError(TAG, "Can't get the code plan:");
                    return;
                }

                // Auto wrap-up needs all three conditions: the code plan enables it,
                // shouldAutoWrapup accepts the visitor, and ChatManager reports wrap-up enabled.
                boolean isConnected = ChatManager.getInstance().isWrapupEnabled();

                if (cp.autoWrapup && shouldAutoWrapup(v) && isConnected) {
                    // added the wrap_up List
                    Visitor visitor = v.clone();

                    addWrapupChat(visitor);
                } else {
                    // cache this end chat
                    application.endedChatIds.add(v.chatId);
                    application.endedChatGuids.add(v.chatGuid);
                }
            }
        }

    }

    /**
     * Both receivers are registered as not exported, so broadcasts from other apps do not reach
     * them. onDestroy unregisters both.
     */
    private void registerReceivers() {
        updateReceiver = new UpdateReceiver();
        IntentFilter filter = new IntentFilter("com.elvavia.livechat.chats.updateUI");
        registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        autoWrapupReceiver = new AutoWrapupReceiver();
        filter = new IntentFilter("com.elvavia.livechat.chats.autowrapup");
        registerReceiver(autoWrapupReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Refresh all the chats
     */
    private void refreshChats() {
        // The list is rebuilt from scratch: live chats first, then unfinished wrap-ups, each group
        // in reverse order. Example: two live chats and one wrap-up show (3) and hide the no-chats
        // layout, while zero items show (0) and reveal it.
        chatItems.clear();

        addChatMsgsToList();

        addUnfinishedWrapupToList();

        adapter.notifyDataSetChanged();

        chatsNum.setText("(" + chatItems.size() + ")");

        if (chatItems.size() == 0) {
            noChatsLayout.setVisibility(View.VISIBLE);
        } else {
            noChatsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chats);

        chatsNum = (TextView) findViewById(R.id.chats_num);

        listView = (ListView) findViewById(R.id.chats_listview);
        adapter = new ChatListAdapter(this, chatItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener());

        noChatsLayout = (ViewGroup) findViewById(R.id.chats_nochats_layout);

        // Receivers are registered here rather than in onResume, so they stay active while the
        // activity is paused, until onDestroy.
        registerReceivers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(updateReceiver);
        unregisterReceiver(autoWrapupReceiver);
    }

    /*
     * Override the back key
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back sends the app to the home screen instead of finishing this activity. It also
            // sets isBackground, which makes UpdateReceiver skip refreshes; onResume rebuilds the
            // list regardless.
            application.isBackground = true;
            Intent i = new Intent("android.intent.action.MAIN");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addCategory("android.intent.category.HOME");
            startActivity(i);
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is rebuilt on every resume because update broadcasts received while in the
        // background were skipped.
        refreshChats();
    }

    /*
     * The onItemClickListener of the list
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            try {
                ChatSummary chatSummary = chatItems.get(position);
                DebugLog.logDebug(TAG, "The chat id= " + chatSummary.getId() + "; type= " + chatSummary.getType());

                // chatType steers the setup. Type 1 is an unfinished wrap-up looked up in
                // DataCache by guid; any other type is a live chat whose summary id also serves as
                // the visitor id.
                application.chatType = chatSummary.getType();
                if (application.chatType == 1) {
                    application.chatId = chatSummary.getId();
                    application.chatGuid = chatSummary.getName();

                    VisitorWrapper chat = DataCache.getInstance().findChatByGuid(application.chatGuid);
                    // If the cache holds no wrap-up for the guid, the current visitor and visitor
                    // ids are left unchanged, but auto wrap-up is still switched on.
                    if (chat != null) {
                        application.setCurrentVisitor(chat.visitor);
                        application.visitorGuid = chat.visitor.visitorGuid;
                        application.visitorId = chat.visitor.visitorId;
                    }
                    application.setAutoWrapup(true);
                } else {
                    long visitorId = chatSummary.getId();
                    application.chatId = chatSummary.getId();
                    application.chatGuid = chatSummary.getName();
                    application.visitorId = visitorId;
                    // The summary's name is used as both the chat guid and the visitor guid.
                    application.visitorGuid = chatSummary.getName();
                    Visitor visitor = application.getVisitor(visitorId);
                    application.setCurrentVisitor(visitor);
                }
                // The tab switch comes after application's chat fields are set. Any exception in
                // this handler, including one from the parent lookup, is only printed.
                ChatsMainActivity.getInstance().setChatMainTab(1);

            } catch (Exception e) {

                e.printStackTrace();
            }

        }
    }
}
