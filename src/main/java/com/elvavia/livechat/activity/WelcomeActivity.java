/*
 * Acts as the launch screen: it decides from stored preferences and the live login state whether
 * to open the login screen, the main screen or the SSO second step. onCreate gets the shared
 * manager singletons and registers notification channels. onResume registers three listeners,
 * loads flags into globalBean and then either posts a delayed NavigateTask or calls
 * checkRetainSession. When the saved session is still within its online window, startLoginFlow
 * resolves site data through SiteLoader (X2) or ChatApiClient, then refreshes a token or asks for
 * the current agent. The answers arrive in LoginCallback, TokenCallback or GlobalApiCallback, each
 * of which ends by posting a NavigateTask.
 */
package com.elvavia.livechat.activity;

import PelsaNia.MessageText;

import app.cache.ChatApiClient;
import app.cache.ChatManager;
import app.cache.GlobalApi;
import app.cache.GlobalCallback;
import app.cache.LiveChatListener;
import app.cache.SiteLoader;
import app.cache.TokenListener;
import app.cache.TokenManager;

import app.util.ActivityStack;
import app.util.DebugLog;
import app.util.ServerSettingsStore;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.elvavia.livechat.entity.AccountResponse;
import com.elvavia.livechat.entity.ChatFlags;
import com.elvavia.livechat.entity.ChatLink;
import com.elvavia.livechat.entity.LoginInfo;
import com.elvavia.livechat.entity.SiteInfo;
import com.elvavia.livechat.network.NetClient;
import com.livehelp100.livechat.R;

import java.util.Date;

public class WelcomeActivity extends Activity {
    /**
     * Built in onResume before any NavigateTask is posted; only the TARGET_MAIN branch reads it.
     */
    private LaunchState launchState;
    private GlobalBean globalBean;
    private SharedPreferences prefs;
    private GlobalApi globalApi;
    private ChatManager chatManager;
    private TokenManager tokenManager;
    TokenCallback tokenCallback = new TokenCallback();
    GlobalApiCallback globalApiCallback = new GlobalApiCallback();
    /**
     * Delay in milliseconds for most navigations. LoginCallback and the pre-9 SSO branch post with
     * no delay instead.
     */
    private static final int navigateDelayMillis = 1000;
    /**
     * Copied from preferences in checkRetainSession and passed to the SSO second step. It is
     * separate from globalBean.siteId, which the site lookups set.
     */
    private int siteId;
    /**
     * Read from "ifSSOFlag" in checkRetainSession and false until then. Every callback branches on
     * it to choose forceLogin or requestCurrentAgent.
     */
    private boolean ssoFlag;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * posted NavigateTasks run on that thread.
     */
    private Handler handler = new Handler();
    private LoginCallback loginCallback = new LoginCallback();
    /**
     * These codes select a branch in NavigateTask.run.
     */
    private final int TARGET_LOGIN = 1;
    private final int TARGET_MAIN = 0;
    private final int TARGET_SSO = 2;
    /**
     * Set only in the ChatApiClient path. TokenCallback reads its linkId in the non-SSO branch.
     */
    private ChatLink siteLink;
    private ServerSettingsStore serverSettings;

    public WelcomeActivity() {
        // Its dedicated-server mode decides which router URLs the three getters below return.
        serverSettings = new ServerSettingsStore(this);
    }

    protected void onCreate(Bundle savedInstanceState) {
        System.out.println("welcome onCreate");
        setContentView(R.layout.welcome);
        super.onCreate(savedInstanceState);
        // MODE_MULTI_PROCESS makes the keys read later (token, isXVersion, isX2, siteId,
        // sessionTicks, LastOnlineId, ifSSOFlag, sessionId, ssoLoginEmail) come from one shared
        // file.
        prefs = getSharedPreferences("live_chat_share", Context.MODE_MULTI_PROCESS);
        chatManager = ChatManager.getInstance();
        tokenManager = TokenManager.getInstance();
        globalApi = GlobalApi.getInstance();
        // Adds this activity to the shared list that ActivityStack keeps.
        ActivityStack.getInstance().getActivities().add(this);
        // Runs on every onCreate. Re-creating an existing channel ID does not change the sound or
        // vibration fixed when Android first created it.
        createNotificationChannels();
    }

    private void createNotificationChannels() {
        // Channels exist only from API 26; older versions skip this block entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel newVisitor = createChannel("new_visitor", R.string.new_visitor, R.raw.new_visitor);

            NotificationChannel incomingChat = createChannel("incoming_chat", R.string.incoming_chat, R.raw.waiting_notify);
            // Replaces the one-buzz pattern set by createChannel. Odd indices vibrate and even
            // ones pause, giving six 1000 ms buzzes with 2000 ms gaps: 6×1000 + 5×2000 = 16000 ms
            // in total. It must be set before createNotificationChannel.
            incomingChat.setVibrationPattern(new long[]{0, 1000, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000, 2000, 1000});

            NotificationChannel chatInQueue = createChannel("new_chat_in_queue", R.string.chat_in_queue, R.raw.chat_in_queue);

            NotificationChannel newResponse = createChannel("new_response", R.string.new_response, R.raw.new_response);

            NotificationChannel transferringChat = createChannel("transferring_chat", R.string.transfering_chat, R.raw.transferring_chat);

            NotificationChannel chatEnded = createChannel("chat_ended", R.string.chat_end, R.raw.chat_ended);

            NotificationChannel incomingAvChat = createChannel("incoming_audio_video_chat", R.string.incoming_av_chat, R.raw.incoming_audiovideo_chat);
            NotificationChannel audioVideoChatEnded = createChannel("audio_video_chat_ended", R.string.av_chat_end, R.raw.audiovideochat_ended);
            NotificationChannel logout = createChannel("logout", R.string.log_out, R.raw.alert);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(newVisitor);
            notificationManager.createNotificationChannel(incomingChat);
            notificationManager.createNotificationChannel(chatInQueue);
            notificationManager.createNotificationChannel(newResponse);
            notificationManager.createNotificationChannel(transferringChat);
            notificationManager.createNotificationChannel(chatEnded);
            notificationManager.createNotificationChannel(incomingAvChat);
            notificationManager.createNotificationChannel(audioVideoChatEnded);
            notificationManager.createNotificationChannel(logout);
        }
    }

    /**
     * Builds a high-importance channel that plays the raw resource resId. The caller already
     * checks the version, so the null return below API 26 is never reached from
     * createNotificationChannels.
     */
    private NotificationChannel createChannel(String channelId, int name, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String describe = getString(name);
            NotificationChannel channel = new NotificationChannel(channelId, describe, NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + resId),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());

            channel.enableVibration(true);
            // One pause of 0 ms, one 1000 ms buzz, then a 1000 ms pause.
            long[] pattern = new long[]{0, 1000, 1000};
            channel.setVibrationPattern(pattern);

            return channel;
        }
        return null;
    }

    protected void onDestroy() {
        super.onDestroy();
        System.out.println("welcome destroy");
    }

    protected void onPause() {
        super.onPause();
        // Removes the three listeners that onResume adds, so these managers stop calling this
        // activity's callbacks after pause.
        chatManager.removeListener(loginCallback);
        tokenManager.removeListener(tokenCallback);
        globalApi.removeCallback(globalApiCallback);
    }

    protected void onResume() {
        System.out.println("welcome onResume");
        super.onResume();

        // Registered before any request starts below, so a quick reply still finds a listener.
        chatManager.addListener(loginCallback);
        tokenManager.addListener(tokenCallback);
        globalApi.addCallback(globalApiCallback);
        Intent intent = getIntent();
        // The cast requires the app's Application class to be GlobalBean.
        globalBean = (GlobalBean) getApplication();
        // A non-null stored token marks the server as version 9 or later. That flag later chooses
        // refreshToken over requestCurrentAgent in both login paths.
        globalBean.setToken(prefs.getString("token", null));
        if (globalBean.getToken() != null)
            globalBean.isChatServer9OrLater = true;
        // An empty value means the key was never stored. Any value other than "" or "false" counts
        // as true, for example "true".
        String isXVersion = prefs.getString("isXVersion", "");
        if (isXVersion.equals("") || isXVersion.equals("false"))
            globalBean.isXVersion = false;
        else
            globalBean.isXVersion = true;
        String isX2 = prefs.getString("isX2", "");
        if (isX2.equals("") || isX2.equals("false"))
            globalBean.isX2 = false;
        else
            globalBean.isX2 = true;
        globalBean.isBackground = false;
        // Must come before the branches below, because NavigateTask reads launchState when it
        // runs.
        launchState = createLaunchState(intent);
        // No isXVersion stored is treated as no previous login, so the login screen opens after
        // the delay.
        if (isXVersion.equals(""))
            handler.postDelayed(new NavigateTask(TARGET_LOGIN), navigateDelayMillis);
        else if (globalBean.isLogin) {
            System.out.println("has logged");
            DebugLog.logDebug("WelcomeActivity", "has logged");
            NetClient.loginDate = new Date();
            handler.postDelayed(new NavigateTask(TARGET_MAIN), navigateDelayMillis);
        } else
            checkRetainSession();
    }

    /**
     * The session is kept only when siteId is nonzero and sessionTicks + online×1000 is still
     * later than now. sessionTicks is in ms and online is in seconds. Example: sessionTicks
     * 1,000,000 with the default online of 1800 stays valid until 2,800,000 ms. online×1000 is
     * computed in int before widening, so values above 2,147,483 wrap around.
     */
    private void checkRetainSession() {
        int siteId = prefs.getInt("siteId", 0);
        this.siteId = siteId;
        long sessionTicks = prefs.getLong("sessionTicks", 0);
        int online = prefs.getInt("LastOnlineId", 1800);
        ssoFlag = prefs.getBoolean("ifSSOFlag", false);
        System.out.println("checkRetainSession " + siteId);
        DebugLog.logDebug("WelcomeActivity", "siteId: " + siteId + "/sessionTicks: " + sessionTicks + "/online: " + online + "/date: " + new Date().getTime());
        if (siteId != 0 && sessionTicks + online * 1000 > new Date().getTime()) {
            NetClient.loginDate = new Date();
            startLoginFlow(siteId);
        } else {
            handler.postDelayed(new NavigateTask(TARGET_LOGIN), navigateDelayMillis);
        }
    }

    /**
     * The presence of a "vid" extra marks a launch from a notification. A missing or non-numeric
     * "type" gives 0, and visitorId is always -1 here.
     */
    private LaunchState createLaunchState(Intent intent) {
        LaunchState store = new LaunchState();
        String strVisitorGuid = intent.getStringExtra("vid");
        store.notified = strVisitorGuid != null;
        store.type = tryParseInt(intent.getStringExtra("type"), 0);
        store.visitorId = -1L;
        store.visitorGuid = strVisitorGuid;
        Log.d("createStore", "store.notification:" + store.notified + "; visitorGuid: " + store.visitorGuid + "; type: " + store.type);
        return store;
    }

    @SuppressWarnings("SameParameterValue")
    public static int tryParseInt(String s, int defValue) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException ignored) {
            return defValue;
        }
    }

    /**
     * Resolves site data for siteId and starts re-authentication. The X2 path refreshes through
     * GlobalApi with the token SiteLoader returns. The other path uses TokenManager or
     * requestCurrentAgent, depending on isChatServer9OrLater.
     */
    private void startLoginFlow(int siteId) {
        if (globalBean.isX2) {
            String oneVue = getOneVueUrl();
            String oneVueStandby = getString(R.string.oneVueStandby);
            // If the OneVue URL is null or blank, no request is made and no navigation is posted
            // from here.
            if (oneVue != null && !oneVue.trim().isEmpty()) {
                new SiteLoader(oneVue, oneVueStandby, new app.cache.SessionCallback() {
                    @Override
                    public void onSiteLoaded(SiteInfo siteInfo) {
                        // Stored in globalBean before the refresh because GlobalApiCallback later
                        // reads globalBean.siteId.
                        globalBean.siteId = siteInfo.siteId;
                        globalBean.setPortalPath(siteInfo.portalPath);
                        globalBean.setAPIPath(siteInfo.apiPath);
                        globalBean.mainServerUrl = siteInfo.chatServerUrl;
                        if (ssoFlag) {
                            String email = prefs.getString("ssoLoginEmail", null);
                            // An SSO session without a stored email cannot be forced back in, so
                            // it goes to the login screen.
                            if (email == null) {
                                handler.postDelayed(new NavigateTask(TARGET_LOGIN), navigateDelayMillis);
                            } else {
                                // The token callbacks clear this flag again once the refresh
                                // succeeds.
                                globalBean.inTheStatusOfRefreshAfterFromBackGround = true;
                                // GlobalApiCallback, registered on this same GlobalApi in
                                // onResume, handles its onTokenRefreshed.
                                GlobalApi.getInstance().refreshToken(globalBean.siteId, true, siteInfo.token, chatManager);
                            }
                        } else {
                            globalBean.inTheStatusOfRefreshAfterFromBackGround = true;
                            GlobalApi.getInstance().refreshToken(globalBean.siteId, true, siteInfo.token, chatManager);
                        }
                    }

                    @Override
                    public void onError(String error) {
                        handler.postDelayed(new NavigateTask(TARGET_LOGIN), navigateDelayMillis);
                    }
                }).loadSite(siteId);
            }
        } else {
            new ChatApiClient(getMainRouterUrl(), getStandbyRouterUrl(), new app.cache.AccountCallback() {
                @Override
                public void onLinkReceived(ChatLink chatLink) {
                    siteLink = chatLink;
                    try {
                        globalBean.setPortalPath(chatLink.title);
                        globalBean.siteId = chatLink.linkId;
                        chatManager.setServerUrl(chatLink.url.replace("http://", "https://") + "/livechathandler3.ashx?siteId=" + chatLink.linkId);
                        if (ssoFlag) {
                            if (globalBean.isChatServer9OrLater) {
                                String email = prefs.getString("ssoLoginEmail", null);
                                if (email == null) {
                                    handler.postDelayed(new NavigateTask(TARGET_LOGIN), navigateDelayMillis);
                                } else {
                                    globalBean.inTheStatusOfRefreshAfterFromBackGround = true;
                                    TokenManager.getInstance().refreshToken();
                                }
                            } else {
                                // Pre-9 SSO skips the token step and goes to the SSO second step
                                // at once.
                                NetClient.loginDate = new Date();
                                handler.post(new NavigateTask(TARGET_SSO));
                            }
                        } else {
                            String sessionId = prefs.getString("sessionId", "");
                            if (globalBean.isChatServer9OrLater) {
                                globalBean.inTheStatusOfRefreshAfterFromBackGround = true;
                                TokenManager.getInstance().refreshToken();
                            } else
                                chatManager.requestCurrentAgent(chatLink.linkId, sessionId, new MessageText());
                        }
                    } catch (Exception e) {
                        handler.postDelayed(new NavigateTask(TARGET_LOGIN), navigateDelayMillis);
                    }
                }

                @Override
                public void onError(String error) {
                    handler.postDelayed(new NavigateTask(TARGET_LOGIN), navigateDelayMillis);
                }
            }).requestSiteInfo(siteId);
        }
    }

    private String getMainRouterUrl() {
        // In dedicated mode the stored address gets a fixed handler path; otherwise the packaged
        // string resource is used.
        if (serverSettings.getDedicatedServerMode())
            return serverSettings.getDedicatedServerAddress() + "/urlhandler.ashx";
        else
            return getString(R.string.mainRouter);
    }

    private String getOneVueUrl() {
        if (serverSettings.getDedicatedServerMode())
            return serverSettings.getDedicatedServerAddress() + "/api/v1/router";
        else
            return getString(R.string.oneVue);
    }

    private String getStandbyRouterUrl() {
        // The standby address in dedicated mode, used by ChatApiClient with the main router.
        if (serverSettings.getDedicatedServerMode())
            return serverSettings.getDedicatedStandbyServerAddress() + "/urlhandler.ashx";
        else
            return getString(R.string.standbyRouter);
    }

    /**
     * This handles the login result reported by chatManager. SSO on version 9 or later opens
     * MainActivity in SSO mode. Every success branch then updates the FCM token.
     */
    private class LoginCallback extends LiveChatListener {
        /**
         * SSO on version 9 or later marks the login and connection and opens the main screen.
         * Pre-9 SSO opens the SSO second step without setting isLogin. updateFCMToken runs after
         * whichever branch was taken.
         */
        @Override
        public void onChatStarted(AccountResponse response, ChatFlags flags) {
            if (ssoFlag) {
                if (globalBean.isChatServer9OrLater) {
                    globalBean.isLogin = true;
                    chatManager.setConnected(true);
                    handler.post(new NavigateTask(TARGET_MAIN));
                } else
                    handler.post(new NavigateTask(TARGET_SSO));
            } else {
                globalBean.isLogin = true;
                handler.post(new NavigateTask(TARGET_MAIN));
            }
            globalBean.updateFCMToken();
        }

        @Override
        public void onError(int code, String msg) {
            // Failures navigate immediately, with no delay.
            handler.post(new NavigateTask(TARGET_LOGIN));
        }

        @Override
        public void onChatStartFailed(int statusCode, String message, AccountResponse models) {
            handler.post(new NavigateTask(TARGET_LOGIN));
        }
    }


    /**
     * target must be one of the TARGET_ constants, and any other value does nothing. The extras
     * are read when the task runs, so launchState and globalBean must already be set when it is
     * posted.
     */
    private class NavigateTask implements Runnable {
        private int target;

        NavigateTask(int target) {
            this.target = target;
        }

        /**
         * Starts the next activity but does not call finish, so this activity stays in the stack.
         */
        public void run() {
            switch (target) {
                case TARGET_MAIN:
                    Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                    // The notification flag travels under the key "to_main".
                    intent.putExtra("to_main", launchState.notified);
                    intent.putExtra("type", launchState.type);
                    intent.putExtra("visitorId", launchState.visitorId);
                    intent.putExtra("visitorGuid", launchState.visitorGuid);
                    startActivity(intent);
                    break;
                case TARGET_LOGIN:
                    Intent loginIntent = new Intent(WelcomeActivity.this, LoginActivity.class);
                    startActivity(loginIntent);
                    break;
                case TARGET_SSO:
                    Intent ssoIntent = new Intent(WelcomeActivity.this, SSOLoginSecondStepActivity.class);
                    // The siteId field comes from preferences in checkRetainSession, not from the
                    // site lookup.
                    ssoIntent.putExtra("siteId", siteId);
                    ssoIntent.putExtra("actionType", "login");
                    ssoIntent.putExtra("controlPanelUrl", globalBean.getPortalPath());
                    startActivity(ssoIntent);
                    break;
            }
        }
    }

    /**
     * These defaults are only seen if createLaunchState is skipped. That method sets type to 0 on
     * bad input, not -1.
     */
    class LaunchState {
        /**
         * These are set in createLaunchState from the launching intent's extras.
         */
        boolean notified = false;
        int type = -1;
        long visitorId = -1;
        String visitorGuid = "";

        public LaunchState() {
        }
    }

    @SuppressWarnings("FieldCanBeLocal")
    private class TokenCallback extends TokenListener {
        /**
         * On SSO it forces a login with the stored email and the current status. Otherwise it asks
         * for the current agent with the stored sessionId. Either result then reaches
         * LoginCallback.
         */
        @Override
        public void onTokenRefreshed(String msg) {
            if (ssoFlag) {
                String email = prefs.getString("ssoLoginEmail", null);
                globalBean.inTheStatusOfRefreshAfterFromBackGround = false;
                chatManager.forceLogin(globalBean.siteId, email, "", "", "",
                        globalBean.status, globalBean.getVersionId(), true, new MessageText(), globalBean.isXVersion);
            } else {
                String sessionId = prefs.getString("sessionId", "");
                globalBean.inTheStatusOfRefreshAfterFromBackGround = false;
                // siteLink is set in onLinkReceived, and its linkId equals globalBean.siteId
                // there.
                chatManager.requestCurrentAgent(siteLink.linkId, sessionId, new MessageText());
            }
        }

        @Override
        public void onError(String msg) {
            handler.postDelayed(new NavigateTask(TARGET_LOGIN), navigateDelayMillis);
        }

        @Override
        public void onLoginResult(LoginInfo loginResult) {
        }
    }

    @SuppressWarnings("FieldCanBeLocal")
    private class GlobalApiCallback extends GlobalCallback {
        /**
         * Same flow as TokenCallback, but it reads globalBean.siteId, which the X2 path sets from
         * siteInfo.siteId.
         */
        @Override
        public void onTokenRefreshed(String msg) {
            if (ssoFlag) {
                String email = prefs.getString("ssoLoginEmail", null);
                globalBean.inTheStatusOfRefreshAfterFromBackGround = false;
                chatManager.forceLogin(globalBean.siteId, email, "", "", "",
                        globalBean.status, globalBean.getVersionId(), true, new MessageText(), globalBean.isXVersion);
            } else {
                String sessionId = prefs.getString("sessionId", "");
                globalBean.inTheStatusOfRefreshAfterFromBackGround = false;
                chatManager.requestCurrentAgent(globalBean.siteId, sessionId, new MessageText());
            }
        }

        @Override
        public void onError(String msg) {
            // A failed refresh sends the user to the login screen after the delay.
            handler.postDelayed(new NavigateTask(TARGET_LOGIN), navigateDelayMillis);
        }
    }


}
