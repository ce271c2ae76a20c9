/*
 * Base for the app's screens. On create it caches the GlobalBean application and registers with
 * ChatEventBus, and on destroy it unregisters, so each live subclass gets EventMessage events on
 * the main thread. getMsg handles visitor audio and video chat requests: it flags the event, asks
 * for camera and microphone permission through AndPermission, then opens ChatAudioActivity or
 * ChatVideoActivity or refuses through ChatManager. It also swallows the back key, hides the
 * keyboard and shows or hides MainActivity's tab bar on resume, and sets the shared background
 * flag when the user leaves.
 */
package com.elvavia.livechat.activity;

import PelsaNia.MessageText;

import app.cache.ChatManager;

import app.util.DebugLog;

import app.evronex.FloatChatController;

import com.yanzhenjie.permission.PermissionListener;

import app.eventbus.ChatEventBus;

import app.permission.PermissionSettingDialog;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.elvavia.livechat.activity.chats.ChatAudioActivity;
import com.elvavia.livechat.activity.chats.ChatVideoActivity;
import com.elvavia.livechat.entity.Chat;
import com.elvavia.livechat.entity.EventMessage;
import com.livehelp100.livechat.R;
import com.yanzhenjie.permission.AndPermission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseActivity extends Activity {

    /**
     * Set from the application context in onCreate; read by the permission callbacks (isXVersion)
     * and written in onUserLeaveHint.
     */
    protected GlobalBean application;
    private final String logTag = "LiveChat Activity";
    /**
     * Passed to AndPermission and checked again in every callback, so only results for this
     * request start or refuse a chat.
     */
    public  static int REQUEST_PERMISSION_CODE=0x1006;

    /**
     * Found through MainActivity on the first onResume and then cached for this instance.
     */
    private RadioGroup tabRadioGroup = null;

    /**
     * Simple class names of the screens that show the tab bar; onResume compares them with
     * getClass().getSimpleName(), so a subclass with another name hides the bar.
     */
    private final ArrayList<String> tabPageNames = new ArrayList<String>(
            Arrays.asList(
                    "VisitorsActivity",
                    "PreferenceActivity",
                    "ChatsActivity",
                    "MainActivity"
            )
    );


    //三个状态，0：后台，1：前台Activity，2：前台MainActivity
    public static int isBackground(Context context) {

        // Looks only at the top activity of the most recent task. Example: if that activity is
        // com.elvavia.livechat.activity.ChatsActivity, the package matches but the class is not
        // MainActivity, so 1 is returned.
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
        if (runningTaskInfos.size() > 0) {
            ComponentName topComponent = runningTaskInfos.get(0).topActivity;
            Log.d("TAG", "topConponent.getPackageName()..." + topComponent.getPackageName());
            if ("com.elvavia.livechat".equals(topComponent.getPackageName())) {
                if(topComponent.getClassName().equals("com.elvavia.livechat.activity.MainActivity")) {
                    Log.d("TAG", "MainActivity在运行");
                    return 2;
                }
                else {
                    Log.d("TAG", "com.elvavia.livechat前台运行");
                    return 1;
                }
            } else {
                Log.d("TAG", "com.elvavia.livechat后台运行");
                return 0;
            }
        }
        // An empty task list is treated the same as another app being in front.
        return 0;
    }

    /**
     * Returns true only when the named class is the top activity of the most recent task, not when
     * it merely sits lower in the back stack; the name must be fully qualified, as in the calls
     * below.
     */
    public static boolean isActivityRunning(Context context, String activityName){
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = mActivityManager.getRunningTasks(1);
        if (taskList != null && taskList.size() > 0) {
            String mClass = taskList.get(0).topActivity.getClassName();
            if (activityName.equals(mClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every registered BaseActivity gets the same event object, so the flag decides which one
     * handles it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMsg(EventMessage event) {
        if (EventMessage.MsgId.enumVisitorAudioChatRequest.equals(event.getMsgId())) {
            Log.e("receive enumVisitorAudioChatRequest","");
        }

        // audio chat
        if (EventMessage.MsgId.enumVisitorAudioChatRequest.equals(event.getMsgId()) && !event.isFlag()) {
            // The flag is set before the permission request starts, so other activities that get
            // this event while permission is still pending skip it.
            event.setFlag(true);
            Log.e(logTag, "--------------------- enumVisitorAudioChatRequest ---------------------");
            Log.e(logTag, JSON.toJSONString(event.getPayload()));
            AndPermission
                    .with(this)
                    .permission("android.permission.CAMERA", "android.permission.RECORD_AUDIO")
                    .requestCode(REQUEST_PERMISSION_CODE)
                    .callback(new PermissionListener() {
                        @Override
                        public void onSucceed(int requestCode, List<String> grantPermissions) {
                            Log.e("onSucceed",grantPermissions.toString());
                            if (requestCode == REQUEST_PERMISSION_CODE) {
                                Chat chat = (Chat) event.getPayload();
                                // A chat is opened only when isXVersion is set and the agent's own
                                // record exists with ifEnableAudioVideoChat on; in every other
                                // case it is refused.
                                if ((application.isXVersion && ChatManager.getInstance().getSelf()!=null && ChatManager.getInstance().getSelf().ifEnableAudioVideoChat))
                                {
                                    // The agent counts as busy if the floating chat window is
                                    // shown or an audio or video chat screen is on top; the new
                                    // request is then refused instead of opening a second chat.
                                    if (FloatChatController.floatShown) {
                                        ChatManager.getInstance().refuseAudioChat(chat.getChatId(), chat.getChatGuid(), "", new MessageText());
                                    }
                                    else if(isActivityRunning(BaseActivity.this, "com.elvavia.livechat.activity.chats.ChatAudioActivity")){
                                        ChatManager.getInstance().refuseAudioChat(chat.getChatId(), chat.getChatGuid(), "", new MessageText());
                                    }
                                    else if(isActivityRunning(BaseActivity.this, "com.elvavia.livechat.activity.chats.ChatVideoActivity")){
                                        ChatManager.getInstance().refuseAudioChat(chat.getChatId(), chat.getChatGuid(), "", new MessageText());
                                    }
                                    else{
                                        ChatAudioActivity.newInstance(BaseActivity.this,chat,1);
                                    }
                                }
                                else
                                {
                                    ChatManager.getInstance().refuseAudioChat(chat.getChatId(), chat.getChatGuid(), "", new MessageText());
                                }
                            }
                        }

                        @Override
                        public void onFailed(int requestCode, List<String> deniedPermissions) {
                            Log.e("onFailed",deniedPermissions.toString());
                            if (requestCode == REQUEST_PERMISSION_CODE) {
                                // The payload is cast to Chat, so these message ids must carry a
                                // Chat; any other payload type throws ClassCastException here.
                                Chat chat = (Chat) event.getPayload();


                                Toast.makeText(BaseActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
                                PermissionSettingDialog.showPermissionDialog(BaseActivity.this);


                                ChatManager.getInstance().refuseAudioChat(chat.getChatId(), chat.getChatGuid(), "", new MessageText());
                            }
                        }
                    }).start();
        }
        // video chat
        else if (EventMessage.MsgId.enumVisitorVideoChatRequest.equals(event.getMsgId()) && !event.isFlag()) {
            event.setFlag(true);
            Log.e(logTag, "--------------------- enumVisitorVideoChatRequest ---------------------");
            Log.e(logTag, JSON.toJSONString(event.getPayload()));
            AndPermission
                    .with(this)
                    .permission("android.permission.CAMERA", "android.permission.RECORD_AUDIO")
                    .requestCode(REQUEST_PERMISSION_CODE)
                    .callback(new PermissionListener() {
                        @Override
                        public void onSucceed(int requestCode, List<String> grantPermissions) {
                            if (requestCode == REQUEST_PERMISSION_CODE) {
                                Chat chat = (Chat) event.getPayload();
                                if ((application.isXVersion && ChatManager.getInstance().getSelf()!=null && ChatManager.getInstance().getSelf().ifEnableAudioVideoChat))
                                {
                                    if (FloatChatController.floatShown) {
                                        ChatManager.getInstance().refuseVideoChat(chat.getChatId(), chat.getChatGuid(), "", new MessageText());
                                    }
                                    else if(isActivityRunning(BaseActivity.this, "com.elvavia.livechat.activity.chats.ChatAudioActivity")){
                                        ChatManager.getInstance().refuseVideoChat(chat.getChatId(), chat.getChatGuid(), "", new MessageText());
                                    }
                                    else if(isActivityRunning(BaseActivity.this, "com.elvavia.livechat.activity.chats.ChatVideoActivity")){
                                        ChatManager.getInstance().refuseVideoChat(chat.getChatId(), chat.getChatGuid(), "", new MessageText());
                                    }
                                    else{
                                        ChatVideoActivity.newInstance(BaseActivity.this, chat, 1);
                                    }
                                }
                                else
                                {
                                    ChatManager.getInstance().refuseVideoChat(chat.getChatId(), chat.getChatGuid(), "", new MessageText());
                                }
                            }
                        }

                        @Override
                        public void onFailed(int requestCode, List<String> deniedPermissions) {
                            if (requestCode == REQUEST_PERMISSION_CODE) {
                                Chat chat = (Chat) event.getPayload();

                                Toast.makeText(BaseActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
                                PermissionSettingDialog.showPermissionDialog(BaseActivity.this);

                                ChatManager.getInstance().refuseVideoChat(chat.getChatId(), chat.getChatGuid(), "", new MessageText());
                            }
                        }
                    }).start();
        }
    }


    public BaseActivity() {
        super();
    }

    /**
     * Works only when a view has focus. Any exception from the input method service is swallowed
     * so onResume always goes on.
     */
    protected void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casting requires the manifest's application class to be GlobalBean; any other class
        // throws ClassCastException here.
        application = (GlobalBean) getApplicationContext();
        DebugLog.logDebug(logTag, this.getLocalClassName() + " onCreate");

        // The check lets onCreate run again without registering this instance twice.
        if (!ChatEventBus.getInstance().isRegistered(this)) {
            ChatEventBus.getInstance().register(this);
        }

    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops events from reaching an activity that is
        // being torn down.
        if (ChatEventBus.getInstance().isRegistered(this)) {
            ChatEventBus.getInstance().unregister(this);
        }
        super.onDestroy();
        DebugLog.logDebug(logTag, this.getLocalClassName() + " onDestroy");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Prevent BACK KEY
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU) {
            int count = event.getRepeatCount();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        hideKeyboard();

        // MainActivity.getInstance() must already hold a MainActivity whose layout contains
        // tab_radioGroup before any BaseActivity resumes.
        if (tabRadioGroup == null)
            tabRadioGroup = (RadioGroup) MainActivity.getInstance().findViewById(R.id.tab_radioGroup);

        if (tabPageNames.contains(this.getClass().getSimpleName()))
            tabRadioGroup.setVisibility(TextView.VISIBLE);
        else
            tabRadioGroup.setVisibility(TextView.GONE);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // onUserLeaveHint runs when the user sends the activity to the background, such as by
        // pressing Home; the flag is only set here and never cleared in this class.
        application.isBackground = true;
    }
}
