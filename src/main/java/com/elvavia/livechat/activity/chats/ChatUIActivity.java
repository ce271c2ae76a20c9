/*
 * Shows one open chat inside a tabbed chats screen and lets the agent read, type, send, email a
 * transcript, call or end it. Which chat is open comes from application-wide state: chatId on
 * older servers, chatGuid on server 9 or later, and chatType 1 for chats awaiting wrap-up.
 * refreshChat rebuilds the screen from that state on resume, on id-update broadcasts and on bus
 * events, then marks messages read and schedules an automatic wrap-up check. The five broadcast
 * receivers are registered once in initViews and unregistered in onDestroy, while the three data
 * listeners live only between onResume and onPause. Navigation mostly happens by switching tabs on
 * the host ChatsMainActivity.
 */
package com.elvavia.livechat.activity.chats;

import app.ui.adapter.ChatRecordAdapter;

import app.constants.VerifyErrorCodes;

import app.evronex.FloatChatController;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvavia.livechat.activity.BaseActivity;
import com.elvavia.livechat.activity.MainActivity;
import com.elvavia.livechat.activity.visitors.VisitorsMainActivity;
import app.cache.ChatManager;
import app.cache.ChatHistoryApi;
import app.cache.ChatHistoryLoader;
import app.cache.ChatListCallback;
import app.cache.ChatHistoryCallback;
import app.cache.DataCache;
import app.cache.LiveChatListener;
import PelsaNia.MessageText;
import message.MessageEntry;
import com.yanzhenjie.permission.PermissionListener;
import app.permission.PermissionSettingDialog;
import app.util.ChatHtmlUtils;
import util.ClickFeedback;
import app.util.DebugLog;
import app.util.IconTypefaceUtil;
import app.util.ToastRunnable;
import com.elvavia.livechat.entity.Chat;
import com.elvavia.livechat.entity.ChatRecord;
import com.elvavia.livechat.entity.CustomVariable;
import com.elvavia.livechat.entity.EventMessage;
import com.elvavia.livechat.entity.FormField;
import com.elvavia.livechat.entity.Visitor;
import com.elvavia.livechat.entity.VisitorChatDetail;
import com.elvavia.livechat.entity.VisitorWrapper;
import com.elvavia.livechat.widgets.ChatMoreOperateDialog;
import com.elvavia.livechat.widgets.LoginDialog;
import com.livehelp100.livechat.R;
import com.yanzhenjie.permission.AndPermission;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity shown inside a tab of ChatsMainActivity; most navigation calls setChatMainTab on that
 * host instead of starting activities, and only the audio and video screens are opened directly.
 */
@SuppressLint({"NewApi", "ShowToast"})
public class ChatUIActivity extends BaseActivity {
    // Host obtained in onCreate before initViews runs; every tab switch made by the listeners
    // below goes through it.
    private ChatsMainActivity chatsMainActivity;
    private ListView contentList;
    private Button backButton;
    private Button sendButton;
    private Button cannedButton;
    private Button moreOperateButton;
    private TextView chatNameText;
    private EditText messageInput;
    // Adapter built over the same messages list that refreshChat and ChatUpdateReceiver clear and
    // refill in place.
    private ChatRecordAdapter adapter;
    private CannedMsgReceiver cannedMsgReceiver;
    private CannedWebsiteReceiver cannedWebsiteReceiver;
    private ChatUpdateReceiver chatUpdateReceiver;
    private ChatIdUpdateReceiver chatIdUpdateReceiver;
    private View contentLayout;
    private View topToolbar;
    private RelativeLayout bottomToolbar;
    // Built lazily by SendEmailClickListener and reused; the three record-loaded callbacks accept
    // a result only while it is showing.
    private LoginDialog loadingDialog;
    // Replaced by a new dialog each time the more-operations button is pressed.
    private ChatMoreOperateDialog moreOperateDialog;
    // Scratch field overwritten by replaceVariables and SendEmailClickListener; the email handler
    // sets it back to null after issuing its request.
    private Visitor visitor;
    private ImageButton audioButton;
    private ImageButton videoButton;
    private AutoWrapupReceiver autoWrapupReceiver;

    // True between onResume and onPause; goToWrapup, AutoWrapupReceiver and ChatUpdateReceiver do
    // nothing while it is false.
    private boolean isResumed = false;

    // Chat currently on screen, looked up by refreshChat; when the lookup fails it is replaced by
    // an empty Chat so later handlers still find an object.
    private Chat chat;
    //load ChatHistory chat detail
    private ChatHistoryApi chatHistoryApi;
    // Transcript loader used when application.isX2 is set; its results come back through
    // x2HistoryListener.
    private ChatHistoryLoader chatHistoryX2Api;
    private ChatManager chatApi;
    // Last transcript record accepted by a listener; TranscriptResultRunnable and
    // buildTranscriptHtml read it on the main thread, and it is cleared once the share chooser
    // starts.
    private ChatRecord chatRecord;
    // Listener objects are created once so the same instances can be added in onResume and removed
    // in onPause.
    private ChatManagerListener chatManagerListener = new ChatManagerListener();
    private HistoryApiListener historyApiListener = new HistoryApiListener();
    private X2HistoryListener x2HistoryListener = new X2HistoryListener();

    // Raw list of MessageEntry items copied from chat.getChatContent(), shared with the adapter.
    private List messages = new ArrayList();
    // Text last inserted by CannedWebsiteReceiver; SendClickListener compares the input against it
    // to choose sendUrl over sendText.
    private String cannedWebsite = "";
    // Handler bound to the looper of the thread that builds the activity, the main thread, so
    // callbacks from other threads post here to touch views.
    private Handler handler = new Handler();
    private static final String TAG = ChatUIActivity.class.getSimpleName();
    // One request code shared by the audio and video permission requests; both callbacks compare
    // against it.
    public static int REQUEST_PERMISSION_CODE = 0x1001;

    // Jumps to wrap-up only for a wrap-up chat (chatType 1) whose application auto flag is set,
    // passing ACCOUNT_LOCKED as the wrap-up UI status.
    private void autoGoToWrapup(){
        if(application.chatType==1&&application.isAutoWrapup()){
            DebugLog.logDebug(TAG, "auto GoTo WrapupActivity:");
            goToWrapup(VerifyErrorCodes.ACCOUNT_LOCKED);
            // The flag is cleared after the call so later refreshes of the same chat do not repeat
            // the jump.
            application.setAutoWrapup(false);
        }else{
            DebugLog.logDebug(TAG, "do not need auto GoTo WrapupActivity:");
        }
    }
    // Handles requests to show wrap-up for a visitor; the visitor is looked up by guid on server 9
    // or later, otherwise by numeric visit id, and an unknown visitor is logged and ignored.
    private class AutoWrapupReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras default to false and 0, so a broadcast without the flag does nothing.
            boolean autoshowwrapup = intent.getBooleanExtra("autoshowwrap-up",false);
            long visitorId = intent.getLongExtra("autoshowwrap-up-visitid",0);
            String visitorGuid = intent.getStringExtra("autoshowwrap-up-visitGuid");
            if(autoshowwrapup){
                Visitor v = null;
                if (application.isChatServer9OrLater) {
                    v = application.getVisitor(visitorGuid);
                } else {
                    v = application.getVisitor(visitorId);
                }

                if(v==null){
                    DebugLog.logError(TAG, "Can't get the visitor: " + visitorId);
                    return;
                }
                // While paused the broadcast is dropped; nothing is queued for when the activity
                // resumes.
                if(isResumed){
                    DebugLog.logDebug(TAG, "go to Wrapup Activity:");
                    String selfId = DataCache.getInstance().getCurrentVisitorId();

                    // Navigation happens only when this agent is the visitor's wrap-up responsible
                    // agent and the broadcast's chat (guid, or id on older servers) is the one open.
                    // Broadcasts for other chats are ignored.
                    boolean isOpenChat = application.isChatServer9OrLater ? application.chatGuid.equals(visitorGuid)
                            : application.chatId == visitorId;
                    if (v.wrapUpResponsibleAgent.equals(selfId) && isOpenChat) {
                        goToWrapup(VerifyErrorCodes.TIME_OUT);
                    }
                }
            }
        }
    }

    // A chat with status 0 loses its input toolbar; any other status shows it. Resetting to
    // VISIBLE first lets a chat whose status changed get its toolbar back on the next call.
    // Requires chat to be non-null.
    private void updateBottomToolbarVisibility() {
        bottomToolbar.setVisibility(View.VISIBLE);
        if (chat.getChatStatus() == 0) {
            bottomToolbar.setVisibility(View.GONE);
        }
    }

    // Runs once from onCreate: resolves the three singletons, binds views, attaches listeners and
    // registers the broadcast receivers.
    private void initViews() {
        chatApi = ChatManager.getInstance();
        chatHistoryApi = ChatHistoryApi.getInstance();
        chatHistoryX2Api = ChatHistoryLoader.getInstance();
        messageInput = (EditText) findViewById(R.id.chatinfo_send_txt);
        // The Done key only hides the keyboard; sending needs the send button.
        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        // Gaining focus in the input box counts as the agent having read the chat.
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    markAsRead();
                }
            }
        });
        // Each edit stores the draft on the chat so refreshChat can restore it, and calls
        // markAsRead, which on older servers returns early when nothing new has arrived.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (chat != null) {
                    chat.setCurrentTyping(s.toString());
                    markAsRead();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        });

        chatNameText = (TextView) findViewById(R.id.chat_chat_name_txt);
        contentLayout = findViewById(R.id.chat_content_layout);
        // Tapping the content area hides the keyboard and marks the chat read.
        contentLayout.setOnClickListener(new ContentLayoutClickListener());

        topToolbar = findViewById(R.id.chat_top_toolbar);

        contentList = (ListView) findViewById(R.id.chat_content_list);
        adapter = new ChatRecordAdapter(this, messages);
        contentList.setAdapter(adapter);
        contentList.setOnItemClickListener(new ContentItemClickListener());

        // Both toolbars mark the chat read when tapped; child buttons forward their clicks here
        // through performParentClick.
        bottomToolbar = (RelativeLayout) findViewById(R.id.chat_bottom_toolbar);
        bottomToolbar.setOnClickListener(new ToolbarClickListener());
        topToolbar.setOnClickListener(new ToolbarClickListener());

        backButton = (Button) findViewById(R.id.chat_back_btn);
        IconTypefaceUtil.applyIconTypeface(this, backButton);
        backButton.setOnClickListener(new BackClickListener());

        cannedButton = (Button) findViewById(R.id.chat_canned_btn);
        IconTypefaceUtil.applyIconTypeface(this, cannedButton);
        cannedButton.setOnClickListener(new CannedButtonListener());
        // a long press opens the canned websites (tab 3) instead of the canned messages
        cannedButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                chatsMainActivity.setChatMainTab(3);
                return true;
            }
        });

        sendButton = (Button) findViewById(R.id.chatinfo_send_btn);
        IconTypefaceUtil.applyIconTypeface(this, sendButton);
        sendButton.setOnClickListener(new SendClickListener());

        moreOperateButton = (Button) findViewById(R.id.chat_more_operate_btn);
        IconTypefaceUtil.applyIconTypeface(this, moreOperateButton);
        moreOperateButton.setOnClickListener(new MoreOperateClickListener());

        // Audio needs RECORD_AUDIO granted at run time; on refusal a toast and a dialog that leads
        // to the permission settings are shown.
        audioButton = (ImageButton) findViewById(R.id.chat_mobile_operate_btn);
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndPermission.with(ChatUIActivity.this).permission("android.permission.RECORD_AUDIO")
                        .requestCode(REQUEST_PERMISSION_CODE)
                        .callback(new PermissionListener() {
                            @Override
                            public void onSucceed(int requestCode, List<String> grantPermissions) {
                                // The request code is checked because the callback is keyed by it.
                                // The audio screen opens only after the requestAudioChat call has
                                // been made.
                                if (requestCode == REQUEST_PERMISSION_CODE) {
                                    chatApi.requestAudioChat(chat.getChatId(), chat.getChatGuid(), "", new MessageText());
                                    ChatAudioActivity.newInstance(ChatUIActivity.this, chat, 2);
                                }
                            }

                            @Override
                            public void onFailed(int requestCode, List<String> deniedPermissions) {
                                if (requestCode == REQUEST_PERMISSION_CODE) {
                                    Toast.makeText(ChatUIActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
                                    PermissionSettingDialog.showPermissionDialog(ChatUIActivity.this);
                                }
                            }
                        }).start();
            }
        });
        // Video needs both CAMERA and RECORD_AUDIO; the success and failure handling mirrors the
        // audio button.
        videoButton = (ImageButton) findViewById(R.id.chat_video_operate_btn);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndPermission.with(ChatUIActivity.this).permission("android.permission.CAMERA", "android.permission.RECORD_AUDIO")
                        .requestCode(REQUEST_PERMISSION_CODE)
                        .callback(new PermissionListener() {
                            @Override
                            public void onSucceed(int requestCode, List<String> grantPermissions) {
                                // requestVideoChat is called before the video screen is opened, with the
                                // same mode value 2 used for audio.
                                if (requestCode == REQUEST_PERMISSION_CODE) {
                                    chatApi.requestVideoChat(chat.getChatId(),chat.getChatGuid(),"",new MessageText());
                                    ChatVideoActivity.newInstance(ChatUIActivity.this,chat,2);
                                }
                            }

                            @Override
                            public void onFailed(int requestCode, List<String> deniedPermissions) {
                                if (requestCode == REQUEST_PERMISSION_CODE) {
                                    Toast.makeText(ChatUIActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
                                    PermissionSettingDialog.showPermissionDialog(ChatUIActivity.this);
                                }
                            }
                        }).start();
            }
        });


        // ~ brodcast
        registerReceivers();
    }

    // Stores the given type in application.wrapupUIStatus for the wrap-up tab to read, then
    // switches to tab 6; nothing happens while the activity is paused. Callers pass
    // ACCOUNT_LOCKED, TIME_OUT or RETRIES_EXCEEDED.
    private void goToWrapup(int type) {
        if (isResumed) {
            DebugLog.logDebug(TAG, "go to Wrapup Activity:");
            application.wrapupUIStatus = type;
            chatsMainActivity.setChatMainTab(6);
        }
    }

    // Builds the dialog but does not show it, so the caller can call markChatEnded first.
    // getParent() gives the hosting tab activity as the dialog's context.
    private void showMoreOperateDialog() {
        moreOperateDialog = new ChatMoreOperateDialog(this.getParent(), R.style.myDialog1);
        Window dialogWindow = moreOperateDialog.getWindow();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.gravity = Gravity.RIGHT | Gravity.TOP;
        // Places the dialog at the top-right corner just under the top toolbar: y equals the
        // toolbar's height in pixels and x keeps it 5 pixels from the right edge.
        lp.y = topToolbar.getHeight();
        lp.x = 5;
        dialogWindow.setAttributes(lp);

        moreOperateDialog.setCanceledOnTouchOutside(true);
        moreOperateDialog.setEndChatListener(new EndChatClickListener());
        moreOperateDialog.setVisitorInfoListener(new VisitorInfoClickListener());
        moreOperateDialog.setSendEmailListener(new SendEmailClickListener());
        moreOperateDialog.setAttachTicketListener(new AttachTicketClickListener());
        moreOperateDialog.setWrapUpListener(new WrapUpClickListener());
        moreOperateDialog.setTransferListener(new TransferClickListener());
    }

    // Linear scan: a chat counts as ended once its guid appears in application.endedChatGuids.
    private boolean isEndChatGuid(String chatGuid) {
        for (int i = 0; i < application.endedChatGuids.size(); i++) {
            if (application.endedChatGuids.get(i).equals(chatGuid)) {
                return true;
            }
        }
        return false;
    }
    // Same check for older servers, comparing the stored Integer values with the int chat id.
    private boolean isEndChatId(int chatId) {
        for (int i = 0; i < application.endedChatIds.size(); i++) {
            if (application.endedChatIds.get(i).intValue() == chatId) {
                return true;
            }
        }
        return false;
    }
    // A chat is active when application.chatList holds an entry with status 1 and this id;
    // scanning from the end does not change the result.
    private boolean isActiveChatId(int chatId) {
        List<Chat> chatList = application.chatList;
        for (int i = chatList.size() - 1; i >= 0; i--) {
            Chat chatItem = chatList.get(i);
            if (chatItem.getChatStatus() == 1) {
                if (chatItem.getChatId() == chatId) {
                    return true;
                }
            }
        }
        return false;
    }

    // Guid form of isActiveChatId, with the same status 1 rule.
    private boolean isActiveChatGuid(String chatGuid) {
        List<Chat> chatList = application.chatList;
        for (int i = chatList.size() - 1; i >= 0; i--) {
            Chat chatItem = chatList.get(i);
            if (chatItem.getChatStatus() == 1) {
                if (chatItem.getChatGuid().equals(chatGuid)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Reports to the server which messages the agent has seen, using one of two protocols by
    // server version. It reads chat and the application's chatId and chatGuid, so chat must not be
    // null.
    private void markAsRead() {
        //if it the ended chat then return.
        if(application.isChatServer9OrLater){
            if (isEndChatGuid(application.chatGuid)) {
                return;
            }
            String msgGuid = chat.getLatestMsgGuid();
            if (msgGuid == null) {
                return;
            }
            chat.clearMsgGuidVector();
            chatApi.markMessagesSeen(application.chatId, application.chatGuid, chat.getMaxMessageId(),msgGuid, new MessageText());
        }else{
            if (isEndChatId((int)application.chatId)) {
                return;
            }
            // Example: max message id 42 and agent read id 40 sends 42; a second call then sees 42
            // <= 42 and returns without a request.
            if (chat.getMaxMessageId() <= chat.getAgentMaxReadId()) {
                return;
            }

            chatApi.markMessagesSeen(application.chatId, application.chatGuid, chat.getMaxMessageId(),"", new MessageText());
            // The read mark is raised locally right after the request so that frequent triggers
            // such as typing do not resend it.
            chat.setAgentMaxReadId(chat.getMaxMessageId());
        }
    }

    // Registers five receivers, one per action, all not exported, so only broadcasts from within
    // the app reach them. They stay registered while paused, which is why several handlers check
    // isResumed.
    private void registerReceivers() {
        cannedMsgReceiver = new CannedMsgReceiver();
        IntentFilter filter = new IntentFilter("com.elvavia.livechat.chats_main.cannedMsg");
        registerReceiver(cannedMsgReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        cannedWebsiteReceiver = new CannedWebsiteReceiver();
        IntentFilter filter2 = new IntentFilter("com.elvavia.livechat.chats_main.cannedWebsite");
        registerReceiver(cannedWebsiteReceiver, filter2, Context.RECEIVER_NOT_EXPORTED);
        chatUpdateReceiver = new ChatUpdateReceiver();
        IntentFilter filter3 = new IntentFilter("com.elvavia.livechat.chatting.updateUI");
        registerReceiver(chatUpdateReceiver, filter3, Context.RECEIVER_NOT_EXPORTED);

        chatIdUpdateReceiver = new ChatIdUpdateReceiver();
        IntentFilter filter4 = new IntentFilter("com.elvavia.livechat.chatting.update_chatid");
        registerReceiver(chatIdUpdateReceiver, filter4, Context.RECEIVER_NOT_EXPORTED);
        autoWrapupReceiver = new AutoWrapupReceiver();
        IntentFilter filter5 = new IntentFilter("com.elvavia.livechat.chats.autowrapup");
        registerReceiver(autoWrapupReceiver, filter5, Context.RECEIVER_NOT_EXPORTED);
    }

    // Removes entries with a matching chat id from application.uWrapupchatList; unlike
    // removeChatFromListById it keeps scanning after a match.
    private void removeUnWrapupChatById(long chatId) {
        for (int i = 0; i < application.uWrapupchatList.size(); i++) {
            if (application.uWrapupchatList.get(i).getChatId() == chatId) {
                application.uWrapupchatList.remove(i);
                DebugLog.logDebug(TAG, "remove Chat From GB: " + chatId);
            }
        }

    }

    // Guid form of removeUnWrapupChatById, also continuing after a match.
    private void removeUnWrapupChatByGuid(String chatGuid) {
        for (int i = 0; i < application.uWrapupchatList.size(); i++) {
            if (application.uWrapupchatList.get(i).getChatGuid().equals(chatGuid)) {
                application.uWrapupchatList.remove(i);
                DebugLog.logDebug(TAG, "remove Chat From GB: " + chatGuid);
            }
        }
    }

    // Removes only the first entry in application.chatList with this chat id, then returns.
    private void removeChatFromListById(long chatId) {
        List<Chat> chatList = application.chatList;
        DebugLog.logDebug(TAG, "remove ChatItem From gb.chatList: " + chatList.size());

        for (int i = 0; i < chatList.size(); i++) {
            Chat chatItem = chatList.get(i);
            if (chatItem.getChatId() == chatId) {
                chatList.remove(i);
                DebugLog.logDebug(TAG, "Remove the chat from gb.chatList: " + chatItem.getChatId());
                return;
            }
        }
    }
    // Guid form of removeChatFromListById; stops after the first match.
    private void removeChatFromListByGuid(String chatGuid) {
        List<Chat> chatList = application.chatList;
        DebugLog.logDebug(TAG, "remove ChatItem From gb.chatList: " + chatList.size());

        for (int i = 0; i < chatList.size(); i++) {
            Chat chatItem = chatList.get(i);
            if (chatItem.getChatGuid().equals(chatGuid)) {
                chatList.remove(i);
                DebugLog.logDebug(TAG, "Remove the chat from gb.chatList: " + chatItem.getChatGuid());
                return;
            }
        }
    }
    // Called when the agent leaves the chat. Each wrapped-up chat that has ended or is no longer
    // active is purged from the un-wrapped-up list, the unfinished wrap-up visitor cache, the
    // saved wrap-up field values and the wrapped-up list itself, then the chats list is told to
    // redraw.
    private void clearUnfinishedWrapups() {
        if (application.isChatServer9OrLater) {
            for (int i = 0; i < application.wrappedUpChatGuids.size(); i++) {
                String chatGuid = application.wrappedUpChatGuids.get(i);
                // Either condition is enough: an ended chat is purged even if it is still listed
                // as active, and a chat missing from the active list is purged even if it never
                // ended.
                if (isEndChatGuid(chatGuid) || !isActiveChatGuid(chatGuid)) {
                    removeUnWrapupChatByGuid(chatGuid);
                    removeVisitorByGuid(chatGuid);
                    removeUnfinishedField(chatGuid);
                    // Removing at i shifts later items left, so i-- revisits the same slot.
                    // Example: [A, B] with A ended removes index 0, i becomes 0 again and B is
                    // checked next.
                    application.wrappedUpChatGuids.remove(i);
                    i--;
                }
            }
        } else {
            for (int i = 0; i < application.wrappedUpChatIds.size(); i++) {
                Integer chatId = application.wrappedUpChatIds.get(i);
                if (isEndChatId(chatId) || !isActiveChatId(chatId)) {
                    removeUnWrapupChatById(chatId);
                    removeVisitorById(chatId);
                    removeUnfinishedField(chatId);
                    application.wrappedUpChatIds.remove(i);
                    i--;
                }
            }
        }
        // The chats list is told to redraw even when nothing was removed.
        sendChatsUpdateBroadcast();
    }

    // Removes the first unfinished wrap-up whose visitor has this chat id, then asks DataCache to
    // drop the chat under the int-cast id.
    private void removeVisitorById(long chatId) {
        Vector<VisitorWrapper> unChats = DataCache.getInstance().getUnfinishedWrapups();
        for (int i = 0; i < unChats.size(); i++) {
            Visitor visitor = unChats.get(i).visitor;
            if (visitor.chatId == chatId) {
                unChats.remove(i);
                DataCache.getInstance().removeChatById((int) chatId);
                return;
            }
        }

    }

    // Removes the first unfinished wrap-up whose visitor carries this chat guid and asks DataCache
    // to drop the chat by guid.
    private void removeVisitorByGuid(String chatGuid) {
        Vector<VisitorWrapper> unChats = DataCache.getInstance().getUnfinishedWrapups();
        for (int i = 0; i < unChats.size(); i++) {
            Visitor visitor = unChats.get(i).visitor;
            // visitor.chatGuid is null-checked because entries may carry only a numeric id.
            if (visitor.chatGuid != null && visitor.chatGuid.equals(chatGuid)) {
                unChats.remove(i);
                DataCache.getInstance().removeChatByGuid(chatGuid);
                return;
            }
        }

    }

    // Fills placeholders in a canned message with the current visitor's data. With no visitor
    // found the text comes back unchanged. Null visitor fields become "". Agent and Operator
    // variants both take the session's operatorName and visitorEmail. Leftover Prechat and
    // CustomVariable placeholders are then stripped by a lazy regex in which each match ends at
    // the first closing brace, while other unknown placeholders such as a misspelled Visitor one
    // stay. Example: "Hi {!Visitor.Name}" with preChatName "Ann" gives "Hi Ann".
    private String replaceVariables(String cannedMsg) {
        if (application.isChatServer9OrLater) {
            visitor = application.getVisitor(application.visitorGuid);
        } else {
            visitor = application.getVisitor(application.visitorId);
        }

        // The visitor is chosen by guid or numeric id according to the server version, as in the
        // other lookups here.
        if (visitor == null) {
            return cannedMsg;
        }
        try {
            String name = visitor.preChatName;
            name = name == null ? "" : name;
            cannedMsg = cannedMsg.replace("{!Visitor.Name}", name);

            String email = visitor.preChatEmail;
            email = email == null ? "" : email;
            cannedMsg = cannedMsg.replace("{!Visitor.Email}", email);

            String ip = visitor.ip;
            ip = ip == null ? "" : ip;
            cannedMsg = cannedMsg.replace("{!Visitor.IP}", ip);

            String country = visitor.country;
            country = country == null ? "" : country;
            cannedMsg = cannedMsg.replace("{!Visitor.Country/Region}", country);

            String state = visitor.state;
            state = state == null ? "" : state;
            cannedMsg = cannedMsg.replace("{!Visitor.State/Province}", state);

            String city = visitor.city;
            city = city == null ? "" : city;
            cannedMsg = cannedMsg.replace("{!Visitor.City}", city);

            cannedMsg = cannedMsg.replace("{!Agent.Name}", DataCache.getInstance().getCurrentSession().operatorName);
            cannedMsg = cannedMsg.replace("{!Operator.Name}", DataCache.getInstance().getCurrentSession().operatorName);

            cannedMsg = cannedMsg.replace("{!Agent.Email}", DataCache.getInstance().getCurrentSession().visitorEmail);
            cannedMsg = cannedMsg.replace("{!Operator.Email}", DataCache.getInstance().getCurrentSession().visitorEmail);

            String company = visitor.preChatCompany;
            company = company == null ? "" : company;
            cannedMsg = cannedMsg.replace("{!Prechat.Company}", company);

            String phone = visitor.preChatPhone;
            phone = phone == null ? "" : phone;
            cannedMsg = cannedMsg.replace("{!Prechat.Phone}", phone);

            String productService = visitor.preChatProductService;
            productService = productService == null ? "" : productService;
            cannedMsg = cannedMsg.replace("{!Prechat.ProductService}", productService);

            // String.replace matches literally, so a field named "Order No" fills exactly
            // "{!Prechat.Order No}", with any spaces or regex characters in the name kept as they
            // are.
            Enumeration<FormField> formFields = visitor.customFields.elements();
            while (formFields.hasMoreElements()) {
                FormField item = formFields.nextElement();
                cannedMsg = cannedMsg.replace(String.format("{!Prechat.%s}", item.fieldName), item.value);
            }

            // Custom variables are filled by name in the same literal way, after the prechat
            // fields.
            Enumeration<CustomVariable> customVars = visitor.customVariables.elements();
            while (customVars.hasMoreElements()) {
                CustomVariable item = customVars.nextElement();
                cannedMsg = cannedMsg.replace(String.format("{!CustomVariable.%s}", item.name), item.value);
            }

            //all unreplaced items are replaced with ""
            cannedMsg = cannedMsg.replaceAll("[{]!Prechat[.].+?[}]|[{]!CustomVariable[.].+?[}]", "");
        } catch (Exception ex) {

            // Because cannedMsg is reassigned step by step, a failure shows the exception text and
            // returns the message with the replacements made so far.
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
        return cannedMsg;
    }


    // Drops the saved wrap-up field values stored under this chat guid; the two log lines show the
    // map's size before and after.
    private void removeUnfinishedField(String chatGuid) {
        DebugLog.logDebug(TAG, "Remove the UnfinishedWrapupField: " + chatGuid + "; " + application.getFieldValues().size());
        application.removeFieldValue(chatGuid);
        DebugLog.logDebug(TAG, "Remove the UnfinishedWrapupField2: " + chatGuid + "; " + application.getFieldValues().size());
    }
    // Older servers key the same map by the chat id's decimal string, so id 57 removes the entry
    // "57".
    private void removeUnfinishedField(int chatId) {
        String chatId2 = Integer.toString(chatId);
        DebugLog.logDebug(TAG, "Remove the UnfinishedWrapupField: " + chatId2 + "; " + application.getFieldValues().size());
        application.removeFieldValue(chatId2);
        DebugLog.logDebug(TAG, "Remove the UnfinishedWrapupField2: " + chatId2 + "; " + application.getFieldValues().size());
    }

    // Asks the chats list to redraw; this action differs from chatting.updateUI, the one
    // ChatUpdateReceiver listens to, so this activity does not receive it.
    private void sendChatsUpdateBroadcast(){
        Intent intent = new Intent("com.elvavia.livechat.chats.updateUI");
        intent.putExtra("update", true);
        sendBroadcast(intent);
    }

    // Central reload: finds the open chat and its visitor in application state, restores the
    // draft, fills the message list, sets the audio and video buttons, marks messages read, clears
    // the unread count, tells the chats list to redraw and schedules the auto wrap-up check.
    private void refreshChat() {
        boolean supportsRtcMedia = false;

        // Wrap-up chats (chatType 1) come from the un-wrapped-up list. The visitor is taken from
        // DataCache's unfinished wrap-ups when present, and application.visitorGuid or visitorId
        // is synced from it; otherwise the application's visitor gets the chat's guid or id copied
        // onto it.
        if (application.chatType == 1) {
            if (application.isChatServer9OrLater) {
                chat = application.getUWrapupChat(application.chatGuid);

                VisitorWrapper visitorWrapper = DataCache.getInstance().findChatByGuid(application.chatGuid);
                if (visitorWrapper != null) {
                    application.setCurrentVisitor(visitorWrapper.visitor);
                    //mark the visitorId for sendTranscript in chat view
                    application.visitorGuid = visitorWrapper.visitor.visitorGuid;
                } else {
                    Visitor v = application.getVisitor(application.visitorGuid);
                    //set chatID.
                    if (v != null && chat != null) v.chatGuid = chat.getChatGuid();
                    application.setCurrentVisitor(v);
                }
            } else {
                // Older server branch of the wrap-up lookup, matching by the numeric chat id cast
                // to int.
                chat = application.getUWrapupChat(application.chatId);
                VisitorWrapper visitorWrapper = DataCache.getInstance().findChatById((int) application.chatId);
                if (visitorWrapper != null) {
                    application.setCurrentVisitor(visitorWrapper.visitor);
                    //mark the visitorId for sendTranscript in chat view
                    application.visitorId = visitorWrapper.visitor.visitorId;
                } else {
                    Visitor v = application.getVisitor(application.visitorId);
                    //set chatID.
                    if (v != null && chat != null) v.chatId = (int) chat.getChatId();
                    application.setCurrentVisitor(v);
                }
            }
        } else {
            if (application.isChatServer9OrLater) {
                chat = application.getChat(application.chatGuid);
                application.setCurrentVisitor(application.getVisitor(application.visitorGuid));
            } else {
                chat = application.getChat(application.chatId);
                application.setCurrentVisitor(application.getVisitor(application.visitorId));
            }
            // Only live chats compute WebRTC support; for wrap-up chats it stays false, and the
            // call buttons are hidden for them in any case.
            supportsRtcMedia = application.getCurrentVisitor() != null && application.getCurrentVisitor().isSupportWebRtc;
        }

        // Missing chat: show a toast, go back to the list tab and keep an empty Chat so code that
        // dereferences chat later still has an object; the rest of the refresh is skipped.
        if (chat == null) {
            Toast.makeText(this, R.string.chat_not_exist, Toast.LENGTH_LONG).show();
            chatsMainActivity.setChatMainTab(0);
            chat = new Chat();
            return;
        }
        updateBottomToolbarVisibility();
        // The draft is restored only when it differs, so the cursor is not reset needlessly;
        // setText fires the text watcher, which writes the same draft back and calls markAsRead.
        if (!messageInput.getText().toString().equals(
                chat.getCurrentTyping())) {
            // resume unsubmited messages
            messageInput.setText(chat.getCurrentTyping());
            messageInput.setSelection(chat.getCurrentTyping().length());
        }
        chatNameText.setText(chat.getName());
        // The list is rebuilt as a copy of the chat's content rather than sharing the chat's own
        // list.
        messages.clear();
        for (MessageEntry cc : chat.getChatContent()) {
            messages.add(cc);
        }

        // Call buttons appear only for live chats on the X version when the agent has audio and
        // video enabled. They are greyed and disabled while a floating call view or a call
        // activity is running, enabled when the visitor (looked up by visitorGuid) has status 2,
        // call status 0, WebRTC support and this session among its active operators, and greyed
        // otherwise.
        if (application.chatType == 0 && application.isXVersion && ChatManager.getInstance().getSelf() != null && ChatManager.getInstance().getSelf().ifEnableAudioVideoChat) {
            audioButton.setVisibility(View.VISIBLE);
            videoButton.setVisibility(View.VISIBLE);
            Visitor visitor = application.getVisitor(application.visitorGuid);


            // Running call activities are detected by class name, so renaming those classes
            // changes this check.
            if (FloatChatController.floatShown ||
                    isActivityRunning(ChatUIActivity.this, "com.elvavia.livechat.activity.chats.ChatAudioActivity") ||
                    isActivityRunning(ChatUIActivity.this, "com.elvavia.livechat.activity.chats.ChatVideoActivity")) {
                //FloatingView是否显示
                audioButton.setColorFilter(Color.rgb(154, 193, 220));
                audioButton.setClickable(false);
                videoButton.setColorFilter(Color.rgb(154, 193, 220));
                videoButton.setClickable(false);
                
            }else if(visitor.enumVisitorStatus == 2
                    && visitor.audioVideoChatStatus == 0
                    && supportsRtcMedia
                    && visitor.activeInChatOpIds.contains(chatApi.getSessionId())) {
                //访客连接状态并且访客不在audio video chat中, 访客支持RTC连接且RTC连接设置为on
                audioButton.setColorFilter(Color.rgb(255, 255, 255));
                audioButton.setClickable(true);
                videoButton.setColorFilter(Color.rgb(255, 255, 255));
                videoButton.setClickable(true);
            } else {
                audioButton.setColorFilter(Color.rgb(154, 193, 220));
                audioButton.setClickable(false);
                videoButton.setColorFilter(Color.rgb(154, 193, 220));
                videoButton.setClickable(false);
            }
        } else {
            audioButton.setVisibility(View.GONE);
            videoButton.setVisibility(View.GONE);
        }

        // The adapter taken from the list is the same one built in initViews; it is handed the
        // rebuilt list again.
        ChatRecordAdapter adapter = (ChatRecordAdapter) contentList.getAdapter();
        adapter.setMessages(messages);
        // Invalidating rather than notifying a change makes the list rebuild all its rows.
        adapter.notifyDataSetInvalidated();

        // Read state is sent before the unread counter is zeroed.
        markAsRead();
        chat.setMsgNum(0);

        //refresh Left Chats ListView
        Intent intent = new Intent("com.elvavia.livechat.chats.updateUI");
        intent.putExtra("update", true);
        sendBroadcast(intent);

        // The auto wrap-up check runs 500 ms later on the main thread, after this refresh has
        // finished.
        handler.postDelayed(new AutoWrapupRunnable(),500);
    }


    // Forwards a button's click to its parent view so the parent's own click handling, such as
    // marking the chat read, also runs.
    private void performParentClick(View view) {
        // hand the click on to the parent view
        View container = (View) view.getParent();
        container.performClick();
    }


    // Bus subscriber on the main thread; every EventMessage goes to BaseActivity.getMsg and then
    // triggers a full refresh.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void gettMsg(EventMessage msg) {
        super.getMsg(msg);
        refreshChat();
    }

    // The host reference is fetched before initViews because the listeners it wires up call
    // setChatMainTab.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatsMainActivity = ChatsMainActivity.getInstance();
        setContentView(R.layout.chat_ui);
        initViews();
    }

    // Same effect as the item click listener: hide the keyboard and mark the chat read.
    class ContentLayoutClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            hideKeyboard();
            markAsRead();
        }

    }

    class ContentItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            hideKeyboard();
            markAsRead();
        }

    }

    // Marks the chat read and ignores any exception, for example when no chat is loaded yet.
    class ToolbarClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                markAsRead();
            } catch (Exception ex) {

            }
        }

    }

    // Leaving through the on-screen back button first purges finished wrap-ups, then shows the
    // chat list tab; exceptions are logged.
    class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            hideKeyboard();
            try {
                clearUnfinishedWrapups();
                chatsMainActivity.setChatMainTab(0);
            } catch (Exception ex) {
                Log.d(TAG, ex.getMessage());
            }
        }

    }

    // Opens the canned message tab 2, setting the flag that tells that screen to clear its search
    // text.
    class CannedButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                performParentClick(v);
                // The flag is set before the tab switch so the canned screen sees it when it
                // appears.
                application.setClearCannedSearchContent(true);
                ClickFeedback.applyFeedback(getBaseContext(), v);
                chatsMainActivity.setChatMainTab(2);
            } catch (Exception ex) {

            }
        }

    }

    // Sends the typed text unless the chat has status 0 or the text is blank after trimming, then
    // empties the input box, which also clears the saved draft through the text watcher.
    class SendClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                performParentClick(v);
                if (chat.getChatStatus() == 0) {
                    return;
                }

                String newMessage = messageInput.getText().toString();
                // Only trailing newlines are removed: "ok \n\n" becomes "ok ", and inner line
                // breaks stay.
                newMessage = newMessage.replaceFirst("\n+$", "");
                if (newMessage.trim().equals("")) {
                    return;
                }

                // The canned-website text is sent through sendUrl exactly as inserted, without
                // Base64. Any edit makes the text differ and sends it as a normal message.
                // cannedWebsite starts as "" but can never match here, since blank input has
                // already returned. It is not reset after sending, so typing the same text again
                // takes this branch again.
                if (cannedWebsite.equals(newMessage)) {
                    chatApi.sendUrl(application.chatId, application.chatGuid, newMessage, new MessageText());
                } else {
                    // When the system config says base64, the text is sent Base64-encoded: "hi"
                    // becomes "aGk=" followed by the line break that Base64.DEFAULT adds.
                    if("base64".equals(DataCache.getInstance().getSystemConfig().encoding)){
                        byte[] b = newMessage.getBytes();
                        newMessage = Base64.encodeToString(b,Base64.DEFAULT);
                    }
                    chatApi.sendText(application.chatId, application.chatGuid, newMessage, new MessageText());
                }
                // The input is cleared only after a send call; early returns keep the text in
                // place.
                messageInput.setText("");
            } catch (Exception ex) {

            }
        }

    }

    // Builds a fresh dialog on each press and marks it ended for chats with status 0 before
    // showing it.
    class MoreOperateClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                performParentClick(v);
                showMoreOperateDialog();
                // Status 0 is the same ended value that hides the bottom toolbar.
                if (chat.getChatStatus() == 0) {
                    moreOperateDialog.markChatEnded();
                }
                moreOperateDialog.show();
            } catch (Exception ex) {

            }
        }
    }

    // Asks the server to end the open chat; the screen changes only when later updates arrive.
    class EndChatClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            moreOperateDialog.dismiss();
            chatApi.endChat(application.chatId, application.chatGuid, new MessageText());
        }

    }

    // Copies the chat's id and guid into the application's visitor id and guid, then switches the
    // main screen to tab 0 and the visitors screen to tab 1.
    class VisitorInfoClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                moreOperateDialog.dismiss();
                application.visitorId = application.chatId;
                application.visitorGuid = application.chatGuid;
                MainActivity.getInstance().setMainTab(0);
                VisitorsMainActivity.getInstance().setVisitorsMainTab(1);
            } catch (Exception ex) {
            }
        }

    }

    // Requests the chat transcript for emailing. Wrap-up chats may always ask; other chats need a
    // visitor with status 9, otherwise a prompt toast is shown. The result comes back through one
    // of the three listeners, chosen by server type.
    class SendEmailClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                if (application.isChatServer9OrLater) {
                    visitor = application.getVisitor(application.visitorGuid);
                } else {
                    visitor = application.getVisitor(application.visitorId);
                }
                moreOperateDialog.dismiss();
                // Example: a live chat whose visitor has status 2 gets the prompt and no request
                // is sent; a wrap-up chat passes whatever its visitor's status.
                if ((visitor == null
                        || visitor.enumVisitorStatus != 9)
                        && application.chatType != 1) {
                    Toast.makeText(ChatUIActivity.this, getText(R.string.send_transcript_prompt), Toast.LENGTH_SHORT).show();
                    return;
                }

                // For a live chat the check above ensures visitor is non-null with status 9, so
                // its chat id and guid can be read below.
                long realChatId = chat.getChatId();
                String realChatGuid = chat.getChatGuid();

                if (application.chatType == 0) {
                    realChatId = visitor.chatId;
                    realChatGuid = visitor.chatGuid;
                }

                // The loading dialog is built once and reused. Its showing state is what lets the
                // record-loaded callbacks accept a result.
                if (loadingDialog == null) {
                    // The dialog is parented on the host tab activity and is created only on first
                    // use.
                    loadingDialog = new LoginDialog.LoginDialogBuilder(chatsMainActivity).setMessage("").create();
                }

                loadingDialog.show();

                // X2 servers answer through X2HistoryListener, server 9 or later through
                // HistoryApiListener, and older servers through
                // ChatManagerListener.onConfigLoaded.
                if (application.isX2) {
                    chatHistoryX2Api.loadDetail(realChatGuid, true);
                } else if (application.isChatServer9OrLater) {
                    chatHistoryApi.fetchChatRecord(realChatGuid, true);
                } else {
                    chatApi.fetchContactHistoryDetails(realChatId, 0, null);
                }
                // Any record held from an earlier request is dropped so only the response to this
                // request is emailed.
                visitor = null;
                chatRecord = null;
            } catch (Exception ex) {
            }
        }

    }

    class AttachTicketClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            moreOperateDialog.dismiss();
            application.visitorId = application.chatId;
            application.visitorGuid = application.chatGuid;
            chatsMainActivity.setChatMainTab(5);
        }

    }

    class WrapUpClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            moreOperateDialog.dismiss();
            goToWrapup(VerifyErrorCodes.RETRIES_EXCEEDED);
        }

    }

    class TransferClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                moreOperateDialog.dismiss();
                chatsMainActivity.setChatMainTab(4);
            } catch (Exception ex) {
            }
        }

    }

    // Listener on ChatManager, attached only while resumed. onConfigLoaded accepts a record only
    // while the loading dialog is showing and the record is non-null with status 0, then hands the
    // result to the main thread.
    private class ChatManagerListener extends LiveChatListener {
        @Override
        public void onConfigLoaded(int resultCode, String status, ChatRecord chatRecord) {
            // A result that arrives after the dialog was dismissed is ignored.
            if (loadingDialog == null || !loadingDialog.isShowing() || chatRecord == null || chatRecord.status != 0) {
                return;
            }

            ChatUIActivity.this.chatRecord = chatRecord;
            handler.post(new TranscriptResultRunnable(resultCode, status));
        }

        @Override
        public void onError(int toastType, String toastMessage) {
            // Only error type 1009 is handled; other types are ignored here.
            if (toastType == 1009) {
                VisitorChatDetail visitor = application.getCurrentVisitor();
                // When the current visitor is served by other operators but not by this session,
                // the open chat is removed from application.chatList; the toast is posted in
                // either case.
                if (visitor != null && visitor.activeInChatOpIds.size() > 0 && !visitor.activeInChatOpIds.contains(chatApi.getSessionId())) {
                    if (application.isChatServer9OrLater) {
                        removeChatFromListByGuid(application.chatGuid);
                    } else {
                        removeChatFromListById(application.chatId);
                    }
                }

                handler.post(new ToastRunnable(ChatUIActivity.this, toastMessage));
            }
        }
    }

    // Listener for server 9 or later transcripts; errors become toasts and records go through the
    // same acceptance rule as onConfigLoaded.
    private class HistoryApiListener extends ChatHistoryCallback {
        @Override
        public void onError(String message) {
            handler.post(new ToastRunnable(ChatUIActivity.this, message));
        }

        @Override
        public void onRecordLoaded(int resultCode, String status, ChatRecord chatRecord) {
            if (loadingDialog == null || !loadingDialog.isShowing() || chatRecord == null || chatRecord.status != 0) {
                return;
            }

            ChatUIActivity.this.chatRecord = chatRecord;
            handler.post(new TranscriptResultRunnable(resultCode, status));
        }
    }

    // Listener for X2 transcripts with the same error and acceptance rules as HistoryApiListener.
    private class X2HistoryListener extends ChatListCallback {
        @Override
        public void onError(String message) {
            handler.post(new ToastRunnable(ChatUIActivity.this, message));
        }

        @Override
        public void onRecordLoaded(int resultCode, String status, ChatRecord chatRecord) {
            if (loadingDialog == null || !loadingDialog.isShowing() || chatRecord == null || chatRecord.status != 0) {
                return;
            }

            ChatUIActivity.this.chatRecord = chatRecord;
            handler.post(new TranscriptResultRunnable(resultCode, status));
        }
    }

    // Posted 500 ms after each refresh; any exception from the wrap-up check is swallowed.
    private class AutoWrapupRunnable implements Runnable{

        @Override
        public void run() {
            try {
                autoGoToWrapup();
            } catch (Exception ex) {
            }
        }
    }
    // Rebuilds the whole screen on every chat id update, without checking isResumed.
    private class ChatIdUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshChat();
        }


    }

    // Skips work when no chat is loaded, the app is in the background or this activity is paused.
    // Toolbar visibility is updated for any other broadcast, but messages are rebuilt only when
    // the update extra is true and the chat has new content, after which the new flag and unread
    // count are cleared.
    private class ChatUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (chat == null || application.isBackground||!isResumed) {
                return;
            }
            updateBottomToolbarVisibility();
            // A missing update extra counts as false, so such broadcasts update only the toolbar.
            boolean update = intent.getBooleanExtra("update", false);
            if (!update || !chat.isHasNew()) {
                return;
            }
            messages.clear();
            for (int i = 0; i < chat.getChatContent().size(); i++) {
                messages.add(chat.getChatContent().get(i));
            }
            chatNameText.setText(chat.getName());
            adapter.notifyDataSetChanged();
            chat.setHasNew(false);
            chat.setMsgNum(0);
        }
    }

    // Inserts a canned website as is, without placeholder filling, and remembers it so an
    // unchanged send goes out through sendUrl.
    private class CannedWebsiteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String cannedMsg = intent.getStringExtra("cannedWebsite");
            messageInput.setText(cannedMsg);
            messageInput.setSelection(cannedMsg.length());
            // Stored after setText, whose text watcher has already saved the same text as the
            // chat's draft.
            cannedWebsite = cannedMsg;
        }
    }


    // Inserts a canned message after filling its placeholders, then reports the canned message's
    // use when an id is given and a visitor is found.
    private class CannedMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String cannedMsg = intent.getStringExtra("cannedMsg");
            String cannedUrlId = intent.getStringExtra("cannedMsgId");
            String newCannedMsg = replaceVariables(cannedMsg);
            messageInput.setText(newCannedMsg);
            messageInput.setSelection(newCannedMsg.length());

            VisitorChatDetail visitor = null;
            if (application.isChatServer9OrLater) {
                visitor = application.getVisitor(application.visitorGuid);
            } else {
                visitor = application.getVisitor(application.visitorId);
            }

            // The use is reported against the visitor's own chat id and guid, not the
            // application's open chat fields.
            if (cannedUrlId != null && !cannedUrlId.equals("") && visitor != null) {
                chatApi.useCannedMessage(visitor.chatId, visitor.chatGuid, cannedUrlId);
            }
        }

    }

    // Runs on the main thread after a transcript record was accepted. Result code 0 opens a share
    // chooser with an HTML email; any other code shows the status text from the server.
    private class TranscriptResultRunnable implements Runnable {
        private int resultCode;
        private String message;

        public TranscriptResultRunnable(int resultCode, String message) {
            super();
            this.resultCode = resultCode;
            this.message = message;
        }

        @Override
        public void run() {
            try {
                // The loading dialog is dismissed first, so further record callbacks are rejected
                // until the next request.
                loadingDialog.dismiss();
                if (resultCode == 0) { // succ
                    if (chatRecord != null) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        String type = "text/html";
                        sendIntent.setType(type);
                        // The email is addressed to the current operator's visitorEmail field with
                        // a fixed subject line.
                        String to = chatApi.getCurrentOperator().visitorEmail;
                        String subject = "Chat Transcript";
                        CharSequence text = ChatHtmlUtils.fromHtml(buildTranscriptHtml());

                        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        try {
                            // chatRecord is cleared only when the chooser starts; when no email
                            // app exists the record stays and a toast explains why nothing opened.
                            startActivity(Intent.createChooser(sendIntent, "Send Transcript"));
                            chatRecord = null;
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(ChatUIActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                        }
                    }

                } else {
                    Toast.makeText(ChatUIActivity.this, this.message, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
            }
        }
    }

    // Assembles the transcript body as HTML: conversation, then one bold-labelled line per detail.
    // Each value goes through %s, so a null field prints as "null". The Id line uses the visitor
    // guid on server 9 or later and the numeric visitor id otherwise.
    private String buildTranscriptHtml() {
        // the conversation lines, already HTML-encoded by buildTranscriptHtml
        String chatInfo = ChatHtmlUtils.buildTranscriptHtml(chatRecord.chat.messages);

        String content = "";
        content += "<br/>";
        content += String.format("<b><font color='#329fd9'>Chat Info</font></b><br/>%s<br/>", chatInfo);
        // The server version, not the chat type, picks which visitor identifier is printed.
        if (application.isChatServer9OrLater) {
            content += String.format("<b>Id:</b>%s<br/>", chatRecord.visitorGuid);
        } else {
            content += String.format("<b>Id:</b>%s<br/>", chatRecord.visitorId);
        }
        content += String.format("<b>Name:</b>%s<br/>", chatRecord.name);
        content += String.format("<b>Email:</b>%s<br/>", chatRecord.email);
        content += String.format("<b>Department:</b>%s<br/>", chatRecord.department);
        content += String.format("<b>Operators:</b>%s<br/>", chatRecord.operators);
        content += String.format("<b>Start Time:</b>%s<br/>", chatRecord.chat.startTime);
        content += String.format("<b>End Time:</b>%s<br/>", chatRecord.chat.endTime);
        content += String.format("<b>Product Service:</b>%s<br/>", chatRecord.chat.productService);
        content += String.format("<b>Phone:</b>%s<br/>", chatRecord.chat.phone);
        content += String.format("<b>Company:</b>%s<br/>", chatRecord.chat.company);
        content += String.format("<b>Source:</b>%s<br/>", chatRecord.chat.source);
        content += String.format("<b>Auto Invitation:</b>%s<br/>", chatRecord.chat.autoInvitation);
        content += String.format("<b>Requesting Page:</b>%s<br/>", chatRecord.chat.requestingPageUrl);

        String customFields = "";
        for (FormField i : (Vector<FormField>) chatRecord.chat.formFields) {
            customFields += i.fieldName + ": " + i.value + "<br/>";
        }
        // With no form fields the label is followed by a single line break; a field Plan with
        // value Gold gives "Custom Fields:Plan: Gold<br/>".
        content += "<b>Custom Fields:</b>" + (customFields == "" ? "<br/>" : customFields);

        String customVariables = "";
        for (CustomVariable i : (Vector<CustomVariable>) chatRecord.chat.customVariables) {
            customVariables += i.name + ": " + i.value + "<br/>";
        }
        content += "<b>Custom Variables:</b>" + (customVariables == "" ? "<br/>" : customVariables);

        return content;
    }

    // Unregisters the same five receivers that registerReceivers added in initViews.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(cannedMsgReceiver);
        unregisterReceiver(chatUpdateReceiver);
        unregisterReceiver(cannedWebsiteReceiver);
        unregisterReceiver(autoWrapupReceiver);
        unregisterReceiver(chatIdUpdateReceiver);
    }

    // The hardware back key shows the chat list tab and returns false for the event; unlike the
    // on-screen back button it does not purge finished wrap-ups.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                chatsMainActivity.setChatMainTab(0);
            } catch (Exception ex) {
            }
            // Returning false marks the key event as not handled by this activity.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Detaching the listeners means transcript results and errors that arrive while paused are not
    // delivered here.
    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
        chatApi.removeListener(chatManagerListener);
        chatHistoryApi.removeListener(historyApiListener);
        chatHistoryX2Api.removeListener(x2HistoryListener);
    }

    // Listeners are attached before refreshChat so replies to requests made during or after the
    // refresh reach this activity.
    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        chatApi.addListener(chatManagerListener);
        chatHistoryApi.addListener(historyApiListener);
        chatHistoryX2Api.addListener(x2HistoryListener);
        refreshChat();
    }

}
