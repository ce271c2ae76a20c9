/*
 * Runs the main tabbed screen with three tabs (visitors, chats and preference), which are switched
 * by radio buttons. It starts the chat session's fetches and keeps each tab's badge current from
 * broadcasts sent inside the app. Session callbacks from ChatManager add unfinished wrap-up chats
 * to the application's list and log out on a timeout, a status change or certain errors. Logging
 * out ends the server token and then opens a login screen. onCreate must call initViews before it
 * reads sessionManager, and onDestroy unregisters the four receivers and the listener that
 * initViews registered. onResume reads "to_main" notification intents to pick a tab and a chat.
 */
package com.elvavia.livechat.activity;

import app.cache.ChatManager;
import app.cache.DataCache;
import app.cache.LiveChatListener;
import app.chat.sync.ChatUpdater;
import app.evronex.FloatChatController;
import PelsaNia.MessageText;
import app.util.ChatMessageUtils;
import app.util.DebugLog;
import app.util.ChatEventListener;
import app.util.TabAnimations;
import app.util.ToastRunnable;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.elvavia.livechat.activity.chats.ChatAudioActivity;
import com.elvavia.livechat.activity.chats.ChatVideoActivity;
import com.elvavia.livechat.activity.chats.ChatsMainActivity;
import com.elvavia.livechat.activity.preference.PreferenceMainActivity;
import com.elvavia.livechat.activity.visitors.VisitorsMainActivity;
import com.elvavia.livechat.entity.Chat;
import com.elvavia.livechat.entity.ChatConfig;
import com.elvavia.livechat.entity.ChatSystemConfig;
import com.elvavia.livechat.entity.Visitor;
import com.elvavia.livechat.entity.VisitorWrapper;
import com.elvavia.livechat.network.MessageListener;
import com.elvavia.livechat.network.NetClientGet;
import com.google.firebase.messaging.FirebaseMessaging;
import com.livehelp100.livechat.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends BaseTabActivity {

	/**
	 * Holds the three radios in tab order, so a list index equals the TabHost index returned by
	 * tabIndexForRadio and used by setMainTab and onResume. onDestroy sets it to null.
	 */
	private List tabRadios = new ArrayList();
	private RadioButton visitorsRadio;
	private RadioButton chatsRadio;
	private RadioButton preferenceRadio;
	private TextView visitorsBadge;
	private TextView chatsBadge;
	/**
	 * Refers to the same view that setPreferenceBadgeCount looks up by id.
	 */
	private TextView pasteCodeBanner;

	private Intent visitorsIntent;
	private Intent chatsIntent;
	private Intent preferenceIntent;

	private static final String TAG = MainActivity.class.getSimpleName();

	private TabHost tabHost;

	//cache session record
	private SharedPreferences preferences;

	private static final String visitorsTabTag = "visitors_tab";
	private static final String chatsTabTag = "chats_tab";
	private static final String preferenceTabTag = "preference_tab";
	private static final AtomicInteger requestCounter=new AtomicInteger(100);
	private UnreadChatReceiver unreadChatReceiver;
	private FcmTokenReceiver fcmTokenReceiver;
	private SettingUpdateReceiver settingUpdateReceiver;
	private VisitorsCountReceiver visitorsCountReceiver;
	/**
	 * Set in onCreate and cleared in onDestroy; getInstance returns it.
	 */
	private static MainActivity instance;

	/**
	 * Non-null only while the updater runs; startOnlineService and stopOnlineService use null as
	 * the not-running flag.
	 */
	private ChatUpdater chatUpdater;

	/**
	 * Index of the tab last shown; TabCheckedListener compares the new index with it to pick the
	 * slide direction.
	 */
	private int currentTab = 0;

	private ChatManager sessionManager;
	private final SessionListener sessionListener = new SessionListener();
	private final Handler handler = new Handler();

	//unfinished chats
	private void addUnfinishedWrapups(Vector unfinishedWrapups) {
		// Each wrapper whose agent matches is cached in DataCache. A Chat is built and appended
		// only when isWrapupExists finds no entry with that chatGuid, so a wrap-up delivered twice
		// is not listed twice.
		DebugLog.logDebug(TAG, "Add the unfinished wrap-up into the gb: start......"+application.uWrapupchatList.size());
		ChatManager.getInstance().getSelf();
		// Gives the operator whose operatorId must equal each visitor's wrapUpResponsibleAgent.
		ChatConfig setting = sessionManager.getCurrentOperator();
		for (int i = 0; i < unfinishedWrapups.size(); i++)
		{
			VisitorWrapper vw = (VisitorWrapper) unfinishedWrapups.get(i);
			Vector<String> iDs = vw.visitor.involvedInChatOpIds;
			if (iDs == null  || iDs.size() ==0)
				continue;
			// Only wrap-ups whose responsible agent matches the current operator's operatorId are
			// kept; visitors with a null or empty involvedInChatOpIds list are skipped before this
			// check.
			boolean flag = vw.visitor.wrapUpResponsibleAgent.equals(setting.operatorId);
			if (flag)
			{
				//add to visitor data cache
				Visitor visitor = vw.visitor;
				DataCache.getInstance().cacheChat(vw);
				if (!application.isWrapupExists(visitor.chatGuid))
				{
					Chat chat = new Chat(visitor.chatId, visitor.chatGuid, visitor.latestName, 0, visitor.countryCode, visitor.chatId, visitor.chatGuid);
					// Loads the wrapper's items into the new chat before it joins uWrapupchatList.
					ChatMessageUtils.processMessages(chat, vw.items, this.getApplicationContext());
					application.uWrapupchatList.add(chat);
					DebugLog.logDebug(TAG,"Add the chats into the gb :"+application.uWrapupchatList.size()+"; chatID="+chat.getChatId());
				}
			}
		}
		DebugLog.logDebug(TAG,"Add the unfinished wrap-up into the gb: end.."+application.uWrapupchatList.size());
	}

	private boolean isSessionActive() {
		// Reports false when there is no self config, otherwise that config's online flag.
		return sessionManager.getSelf() == null ? false : sessionManager.getSelf().online ;
	}

	/**
	 * Registered in initViews and removed in onDestroy; timeouts, status changes and some errors
	 * all end in logout.
	 */
	private class SessionListener extends LiveChatListener {
		@Override
		public void showUnfinishedWrapups(Vector unfinishedWrapups) {
			DebugLog.logDebug(TAG, "GetUnfinishedWrapups: notify the chat tab show the numbers. "+unfinishedWrapups.size());
			sendChatsUpdateBroadcast();
			addUnfinishedWrapups(unfinishedWrapups);
		}

		@Override
		public void onTimeout() {
			logout();
		}

		// 101 agentLogout acknowledged (the preferences' logout): clear the local state and open login.
		@Override
		public void onStatusChanged(int code, String message) {
			logout();
		}

		@Override
		public void onError(int err, String errMsg) {
			System.out.println(err + "/" + errMsg);
			// Code 5 logs out only when the app is not refreshing after returning from the
			// background. Code 1001 logs out every time, and any other code is only printed. The
			// toast is posted through the handler before logging out.
			switch (err) {
				case 5:
					if(!application.inTheStatusOfRefreshAfterFromBackGround){
						handler.post(new ToastRunnable(MainActivity.this, R.string.have_logout));
						logout();
					}
					break;
				case 1001:
					handler.post(new ToastRunnable(MainActivity.this, R.string.have_logout));
					logout();
					break;
				default:
					break;
			}
		}
	}

	private TabHost.TabSpec createTabSpec(String tag, int stringId, int drawableId, Intent intent) {
		return tabHost.newTabSpec(tag).setIndicator(getString(stringId), getResources().getDrawable(drawableId)).setContent(intent);
	}

	/**
	 * Maps a checked radio id to its tab index; the visitors radio and any unknown id map to 0.
	 */
	private int tabIndexForRadio(int checkedId) {
		switch (checkedId) {
			case R.id.radio_chats:
				return 1;
			case R.id.radio_preference:
				return 2;
			default:
				return 0;
		}
	}

	/**
	 * With siteId 42 the result is the portal path followed by
	 * "/api/global/jwtToken/logout?siteId=42".
	 */
	private String buildLogoutUrl(int siteId) {
		return application.getPortalPath() + "/api/global/jwtToken/logout?siteId=" + siteId;
	}

	/**
	 * Wrap-ups are fetched only when a self config exists and has ifEnableWrapupChat set; the
	 * results arrive through showUnfinishedWrapups. Called from startSession and from every
	 * onResume.
	 */
	private void checkUnfinishedWrapups() {
		ChatSystemConfig setting = ChatManager.getInstance().getSelf();
		if (setting != null && setting.ifEnableWrapupChat)
			sessionManager.fetchUnfinishedWrapups();
	}

	private void initViews() {
		// Assigned first because isSessionActive, called by updatePreferenceBadge, and
		// startSession both read it.
		sessionManager = ChatManager.getInstance();
		sessionManager.addListener(sessionListener);

		// Store that onCreate writes sessionId and siteId to and that goToLogin removes the token
		// from.
		preferences = getSharedPreferences("live_chat_share", Context.MODE_MULTI_PROCESS);

		visitorsRadio = (RadioButton) findViewById(R.id.radio_visitors);
		chatsRadio = (RadioButton) findViewById(R.id.radio_chats);
		preferenceRadio = (RadioButton) findViewById(R.id.radio_preference);

		// Each radio gets its own listener instance; together they make the three radios act as
		// one group.
		visitorsRadio.setOnCheckedChangeListener(new TabCheckedListener());
		chatsRadio.setOnCheckedChangeListener(new TabCheckedListener());
		preferenceRadio.setOnCheckedChangeListener(new TabCheckedListener());

		tabRadios.add(visitorsRadio);
		tabRadios.add(chatsRadio);
		tabRadios.add(preferenceRadio);

		visitorsIntent = new Intent(this, VisitorsMainActivity.class);
		chatsIntent = new Intent(this, ChatsMainActivity.class);
		preferenceIntent = new Intent(this, PreferenceMainActivity.class);

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// Hides the soft keyboard on every tab change; any failure is ignored.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				try {
					// hide soft keyboard
					InputMethodManager inputMethodManager = (InputMethodManager)MainActivity.this.getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(),0);
				} catch (Exception e) {
				}
			}
		});
		// The order of these calls must match the order of tabRadios and the indexes in
		// tabIndexForRadio.
		tabHost.addTab(createTabSpec(visitorsTabTag, R.string.tab_visitors, R.drawable.tab_visitors, visitorsIntent));
		tabHost.addTab(createTabSpec(chatsTabTag, R.string.tab_chats, R.drawable.tab_chats, chatsIntent));
		tabHost.addTab(createTabSpec(preferenceTabTag, R.string.tab_preference, R.drawable.tab_preference, preferenceIntent));

		chatsBadge = (TextView) findViewById(R.id.radio_chats_msgnum);
		// Stays hidden until UnreadChatReceiver counts more than zero.
		chatsBadge.setVisibility(View.INVISIBLE);

		visitorsBadge = (TextView) findViewById(R.id.radio_visitors_msgnum);
		// The preference tab's badge is the install-code banner that setting_update hides.
		pasteCodeBanner = (TextView) findViewById(R.id.radio_preference_msgnum);
		// Shows "1" while the session is not active and hides the badge otherwise.
		updatePreferenceBadge();

		// These receivers are registered in both branches below, and onDestroy unregisters them
		// without a check.
		registerReceivers();

		// When not logged in, the manager and application state are reset, WelcomeActivity opens
		// and this screen finishes. startOnlineService still runs after either branch.
		if (application.isLogin) {
			startSession();
		} else {
			sessionManager.reset();
			application.clear();
			startActivity(new Intent(this, WelcomeActivity.class));
			finish();
		}
		startOnlineService(application, false);
	}

	private void startSession() {
		// Needs getSelf() to be non-null here, because siteId is read from it on the next line.
		application.initSetting(sessionManager.getCurrentOperator());
		application.siteId = sessionManager.getSelf().siteId;
		//fetch set up
		sessionManager.fetchAllOperators();
		sessionManager.fetchAutoInvitations();
		sessionManager.fetchCodePlans();
		sessionManager.fetchCannedMessages(application.isX2, application.isXVersion);
		// try to load wrap-up chats
		checkUnfinishedWrapups();
		//fetch history records
		sessionManager.setTimeOut(application.lastOnlineSeconds, new MessageText());
		// Turns on Firebase Messaging auto-init; token updates sent as the fcm_registerId
		// broadcast are handled by FcmTokenReceiver.
		FirebaseMessaging.getInstance().setAutoInitEnabled(true);
	}

	private  void logoutThen(Runnable next){
		// With no token (a legacy login keeps it null) or an empty one there is no server session
		// to end, so next runs at once. Otherwise next runs from either callback, so the login
		// screen is reached whether or not the logout request succeeds.
		if(application.getToken() == null || application.getToken().equals("")){
			next.run();
			return;
		}
		new NetClientGet(buildLogoutUrl(application.siteId ),10000,new MessageListener() {
			@Override
			public void onMessage(String message) {next.run();}
			@Override
			public void onResponse(String response, int responseCode, String responseMessage) {
				next.run();
			}
		}).start();
	}

	private void goToLogin(){
		// siteId is read before application.clear() so the SSO branch below can still use it.
		int siteId=application.siteId;
		application.clear();
		// Removing the stored token keeps a later start from reusing it.
		preferences.edit().remove("token").apply();
		// The SSO second step is used only when sessionManager.isConnected() and a positive siteId was
		// known. Otherwise the plain login screen opens.
		if(sessionManager.isConnected() && siteId>0) {
			// A restored session has no instance of that screen in this process.
			if (SSOLoginSecondStepActivity.instance != null) SSOLoginSecondStepActivity.instance.finish();
			Intent intent =new Intent(this, SSOLoginSecondStepActivity.class);
			// CLEAR_TOP clears the activities above an existing instance of the target in the back
			// stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("siteId", siteId);
			intent.putExtra("actionType","logout");
			MainActivity.this.startActivity(intent);
		}else {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			MainActivity.this.startActivity(intent);
		}
		// This screen finishes in both branches after the login screen starts.
		finish();
	}

	private void logout(){
		logoutThen(()->goToLogin());
	}

	private void updatePreferenceBadge() {
		setPreferenceBadgeCount(isSessionActive() ? 0 : 1);
	}

	private void sendChatsUpdateBroadcast() {
		// The action matches UnreadChatReceiver's filter, and the "update" extra must be true for
		// that receiver to recount.
		Intent broadCastIntent = new Intent("com.elvavia.livechat.chats.updateUI");
		broadCastIntent.putExtra("update", true);
		sendBroadcast(broadCastIntent);
	}

	private void registerReceivers() {
		unreadChatReceiver = new UnreadChatReceiver();
		IntentFilter filter1 = new IntentFilter("com.elvavia.livechat.chats.updateUI");
		// With RECEIVER_NOT_EXPORTED, only broadcasts from this app reach these receivers.
		registerReceiver(unreadChatReceiver, filter1, Context.RECEIVER_NOT_EXPORTED);

		fcmTokenReceiver = new FcmTokenReceiver();
		IntentFilter fcmFilter = new IntentFilter("com.elvavia.livechat.main.fcm_registerId");
		registerReceiver(fcmTokenReceiver, fcmFilter, Context.RECEIVER_NOT_EXPORTED);

		settingUpdateReceiver = new SettingUpdateReceiver();
		IntentFilter settingFilter = new IntentFilter("com.elvavia.livechat.preference.setting_update");
		registerReceiver(settingUpdateReceiver, settingFilter, Context.RECEIVER_NOT_EXPORTED);

		visitorsCountReceiver = new VisitorsCountReceiver();
		IntentFilter visitorsFilter = new IntentFilter("com.elvavia.livechat.visitors.updateVisitors");
		registerReceiver(visitorsCountReceiver, visitorsFilter, Context.RECEIVER_NOT_EXPORTED);
	}

	class UnreadChatReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Adds up getMsgNum of every chat with status 1, skipping the chat open on screen
			// (main tab 1, chat sub-tab 1, same id and guid), then adds one for each unfinished
			// wrap-up. Example: active chats with 3 and 2 messages where the second is open, plus
			// one wrap-up, gives 3 + 1 = 4. A total of zero hides the badge with GONE.
			boolean update = intent.getBooleanExtra("update", false);
			if (update) {
				int count = 0;
				for(Chat chat : application.chatList){
					if (application.mainTabIndex == 1 && application.chatMainTabIndex == 1
							&& application.chatId == chat.getChatId() && TextUtils.equals(application.chatGuid, chat.getChatGuid()))
						continue;
					if(chat.getChatStatus() == 1)
						count += chat.getMsgNum();
				}
				count+=application.uWrapupchatList.size();
				if (count > 0) {
					chatsBadge.setText(count + "");
					chatsBadge.setVisibility(View.VISIBLE);
				} else {
					chatsBadge.setVisibility(View.GONE);
				}
			}
		}
	}

	private class FcmTokenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			// The token goes to the session manager and the application, and ifRegistered is set,
			// each time the broadcast arrives.
			String fcmDeviceToken = intent.getStringExtra("fcm_device_token");
			sessionManager.setAndroidToken(fcmDeviceToken, new MessageText());
			application.ifRegistered = true;
			application.setFcmDeviceToken(fcmDeviceToken);
		}
	}

	private class SettingUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,  final Intent intent) {
			// Only a true flag hides the banner; a false or missing flag leaves it as it is.
			boolean ifPaste = intent.getBooleanExtra("ifPasteCode", false);
			if(ifPaste){
				pasteCodeBanner.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void setPreferenceBadgeCount(int count){
		// Looks up the view again on each call, so this works before pasteCodeBanner is assigned.
		TextView preferenceBadge = findViewById(R.id.radio_preference_msgnum);
		preferenceBadge.setText(String.valueOf(count));
		preferenceBadge.setVisibility(count>0 ? View.VISIBLE : View.INVISIBLE);
	}

	class VisitorsCountReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Shows visitorsNum when it is positive; zero or a missing count hides the badge with
			// INVISIBLE.
			boolean update = intent.getBooleanExtra("updateVisitors", false);
			if (update) {
				int count = intent.getIntExtra("visitorsNum", 0);
				if (count > 0) {
					visitorsBadge.setText(count + "");
					visitorsBadge.setVisibility(View.VISIBLE);
				} else {
					visitorsBadge.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	class TabCheckedListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Unchecking the other radios calls this listener again with isChecked false, and
			// those calls do nothing.
			if (isChecked) {
				int index = tabIndexForRadio(buttonView.getId());
				application.mainTabIndex = index;
				for (int j = 0; j < tabRadios.size(); j++) {
					if (j != index) {
						((RadioButton) tabRadios.get(j)).setChecked(false);
					}
				}
				// The outgoing view is taken before the switch so it can be animated out.
				View v = tabHost.getCurrentView();

				tabHost.setCurrentTab(index);

				AnimationSet setIn = new AnimationSet(true);
				AnimationSet setOut = new AnimationSet(true);
				// Going from tab 0 to 2 brings the new view in from the right and moves the old
				// one out to the left. Picking the tab already shown plays no animation.
				if (index > currentTab) {
					setIn.addAnimation(TabAnimations.inFromRight());
					setOut.addAnimation(TabAnimations.outToLeft());
					v.startAnimation(setOut);
					tabHost.getCurrentView().startAnimation(setIn);
				} else if (index < currentTab) {
					setIn.addAnimation(TabAnimations.inFromLeft());
					setOut.addAnimation(TabAnimations.outToRight());
					v.startAnimation(setOut);
					tabHost.getCurrentView().startAnimation(setIn);
				}

				currentTab = index;
				application.mainTabIndex = index;
			}
		}
	}

	/**
	 * Returns the instance set by onCreate, or a newly constructed object when none is set.
	 */
	public static MainActivity getInstance() {
		if (instance == null) {
			instance = new MainActivity();
		}
		return instance;
	}

	/**
	 * Does nothing if an updater already runs; isOnTop is passed to its start (false from
	 * initViews, true from onResume).
	 */
	void startOnlineService(GlobalBean app, boolean isOnTop)
	{
		if(chatUpdater !=null)
			return;
		chatUpdater =new ChatUpdater(app);
		chatUpdater.start(isOnTop);
	}

	/**
	 * Stops the updater and sets it to null so a later startOnlineService can create a new one.
	 */
	void stopOnlineService()
	{
		if(chatUpdater ==null)
			return;
		chatUpdater.stop();
		chatUpdater =null;
	}

	/**
	 * Checks up to 30 running services for a class name that contains serviceName as a substring.
	 * An empty list returns false.
	 */
	public boolean isServiceRunning(Context context,String serviceName) {
		boolean isWork;
		ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(30);
		int size=runningService.size();
		if(size<=0)return false;
		Log.d("OnlineService：",serviceName);
		isWork = false;
		for (int j = 0; j < runningService.size(); j++) {
			Log.e("serviceName：",runningService.get(j).service.getClassName());
			if (runningService.get(j).service.getClassName().contains(serviceName)) {
				isWork = true;
				break;
			}
		}
		return isWork;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		DebugLog.logDebug("MainActivity", "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.out.println("MainActivity onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Set before initViews so other code can reach this activity while setup runs.
		instance = this;

		initViews();

		// sessionId is stored only when it is non-empty, and siteId only when it is non-zero, so
		// earlier stored values stay otherwise.
		String sessionId = sessionManager.getSessionKey();
		int siteId = application.siteId;

		SharedPreferences.Editor editor = preferences.edit();
		if (!"".equals(sessionId)) {
			editor.putString("sessionId", sessionId);
		}
		if (siteId != 0) {
			editor.putInt("siteId", siteId);
		}
		editor.apply();
		System.out.println("sessionId is " + sessionManager.getSessionKey());
		System.out.println("siteId is " + application.siteId);

		// notification permission is requested at runtime from Android 13
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1001);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receivers that registerReceivers added, then stops the updater and
		// detaches the session listener.
		unregisterReceiver(unreadChatReceiver);
		unregisterReceiver(fcmTokenReceiver);
		unregisterReceiver(settingUpdateReceiver);
		unregisterReceiver(visitorsCountReceiver);
		stopOnlineService();
		tabRadios = null;
		ChatEventListener.getInstance().stop();
		sessionManager.removeListener(sessionListener);
		instance=null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the intent lets onResume read the extras of a notification that reaches this
		// running activity.
		setIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		application.isBackground = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Clears every notification the app shows once this screen is in front.
		notificationManager.cancelAll();
		if(application.isBackground){
			application.isBackground = false;
		}
		Intent intent = this.getIntent();
		// Types 1 and 4 select the visitors tab. Types 2, 3 and 5 select the chats tab and, if a
		// chat with visitorGuid is known, make it the current chat and switch the chats screen to
		// sub-tab 1. update_chatid is broadcast only when that sub-tab was already 1.
		boolean toMain = intent.getBooleanExtra("to_main", false);
		if (toMain) {
			int type = intent.getIntExtra("type", 0);
			switch (type) {
				case 1:
				case 4:
					Log.e(TAG, "------------------ newNewVisitor newChatRequest -------------------");
					((RadioButton) tabRadios.get(0)).setChecked(true);
					break;
				case 2:
				case 3:
				case 5:
					Log.e(TAG,"------------------ newResponse newTransferredChat newChatEnd -------------------");
					((RadioButton) tabRadios.get(1)).setChecked(true);
					long visitorId = intent.getLongExtra("visitorId", -1);
					String visitorGuid = intent.getStringExtra("visitorGuid");
					Chat chatTmp = application.getChat(visitorGuid);
					if (chatTmp != null) {
						visitorId = chatTmp.getChatId();
						application.chatId = visitorId;
						application.visitorId = visitorId;
						application.chatGuid = visitorGuid;
						application.visitorGuid = visitorGuid;
						application.chatType = 0;
						try {
							if(application.chatMainTabIndex==1){
								Intent iUpdateChat =new  Intent("com.elvavia.livechat.chatting.update_chatid");
								sendBroadcast(iUpdateChat);
							}
							ChatsMainActivity.getInstance().setChatMainTab(1);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				default:
					break;
			}
			// Replacing the intent stops the same extras from being handled again on the next
			// resume.
			setIntent(new Intent());
		}
		startOnlineService(application, true);
		// Runs on every resume, so wrap-ups are fetched again each time the screen returns.
		checkUnfinishedWrapups();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reopens the video call screen, or else the audio call screen, when its return flag is
		// set and no floating chat window is shown. Video is checked first.
		if (!FloatChatController.floatShown && ChatVideoActivity.isReturnActivity)
		{
			startActivity(new Intent(MainActivity.this, ChatVideoActivity.class));
		}
		else if (!FloatChatController.floatShown && ChatAudioActivity.isReturnActivity)
		{
			startActivity(new Intent(MainActivity.this, ChatAudioActivity.class));
		}
	}

	/**
	 * Checking the radio runs TabCheckedListener, which switches and animates the tab; tab must be
	 * 0, 1 or 2.
	 */
	public void setMainTab(int tab) {
		((RadioButton) tabRadios.get(tab)).setChecked(true);
	}

}
