/*
 * Collects a site id and presence status for single sign-on, resolves that site's chat servers,
 * and then moves to SSOLoginSecondStepActivity. requestSiteLogin picks one of two router clients,
 * and on success writes the site id, server URLs and portal path into the shared GlobalBean and
 * points ChatManager at the site's handler URL. A second path handles an account that is already
 * logged in: the confirm button of alreadyLoggedInDialog asks ChatManager to force a login, and
 * LoginCallback receives the result. On success it saves the login state and opens MainActivity.
 * onCreate must run initViews, then initDialogs, then handleIntent, because handleIntent writes to
 * siteIdEdit and may show alreadyLoggedInDialog.
 */
package com.elvavia.livechat.activity;

import app.cache.AccountCallback;
import app.cache.ChatApiClient;
import app.cache.ChatManager;
import app.cache.LiveChatListener;
import app.cache.SiteLoader;
import app.cache.SessionCallback;

import app.util.ActivityStack;
import app.util.ServerSettingsStore;
import app.util.ToastRunnable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvavia.livechat.entity.AccountResponse;
import com.elvavia.livechat.entity.ChatFlags;
import com.elvavia.livechat.entity.ChatLink;
import com.elvavia.livechat.entity.SiteInfo;
import com.elvavia.livechat.widgets.CheckLoginDialog;
import com.elvavia.livechat.widgets.LoginDialog;
import com.elvavia.livechat.widgets.StatusDialog;
import com.livehelp100.livechat.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import PelsaNia.MessageText;
import DorveLix.OptionItem;

import java.util.ArrayList;
import java.util.List;

public class SSOLoginFirstStepActivity extends Activity {
	private GlobalBean globalBean;
	private Button statusButton;
	private ChatManager sessionManager;
	private StatusDialog statusPickerDialog;
	private TextView loginStatusText;

	private AccountResponse accountResponse = null;
	private ChatFlags userInfo = null;
	/**
	 * Added to sessionManager in onResume and removed in onPause, so chat start results reach this
	 * activity only while it is in the foreground.
	 */
	private LoginCallback loginCallback = new LoginCallback();
	private LoginDialog loadingDialog;
	private String errorMessage;
	private CheckLoginDialog alreadyLoggedInDialog;
	/**
	 * Built with no Looper argument, so it is bound to the thread that creates the activity;
	 * callbacks post their dialog, toast and navigation work through it.
	 */
	private Handler handler = new Handler();
	private Button loginNextButton;
	private TextView siteIdEdit;
	private Button goBackButton;
	DisplayImageOptions imageOptions;
	private String email;// already logened account's email
	private int siteId;
	/**
	 * Replaced in initViews by the list from GlobalBean; it holds OptionItem entries whose
	 * selected flags updateLoginStatus rewrites.
	 */
	private List statusList = new ArrayList();
	private ChatApiClient loginRequest;
	private String mainServerUrl;
	/**
	 * Every router URL getter checks dedicated server mode here before it falls back to the
	 * built-in string resources.
	 */
	private ServerSettingsStore routerConfig = new ServerSettingsStore(this);
	private SiteLoader oneVueRequest;

	/**
	 * Only the two key pairs below change the label; any other key leaves the label as it is but
	 * is still selected and stored. For example, picking key "1" shows the away text in the away
	 * color, marks the item keyed "1" as selected and sets globalBean.status to "1".
	 */
	private void updateLoginStatus(String s) {
		switch (s) {
			case "0":
			case "00000000-0000-0000-0000-000000000000":
				loginStatusText.setText(R.string.login_status_online);
				loginStatusText.setTextColor(getResources().getColor(R.color.online));
				break;
			case "1":
			case "00000000-0000-0000-0000-000000000001":
				loginStatusText.setText(R.string.login_status_away);
				loginStatusText.setTextColor(getResources().getColor(R.color.away));
				break;

		}

		// Each previous selection is cleared first, then every item whose key equals s is
		// selected, so the picker reflects the new status.
		for (Object aStatusList : statusList) {
			OptionItem vi = (OptionItem) aStatusList;
			if (vi.isSelected()) {
				vi.setSelected(false);
			}
			if (vi.getKey().equals(s)) {
				vi.setSelected(true);
			}
		}
		globalBean.status = s;
	}

	/**
	 * The caller shows loadingDialog before calling this, and every success or error path
	 * dismisses it. Both success paths end the same way: they fill globalBean, call
	 * setConnected(true) on sessionManager, start the second step with actionType "login", the
	 * site id, the status and the control panel URL, and finish this activity.
	 */
	private void requestSiteLogin(final int siteId, boolean force) {
		String oneVueUrl = getOneVueRouterUrl();
		// The ChatApiClient router is used when no OneVue URL is configured, when that URL is
		// blank, or when the caller sets force. Otherwise the OneVue route request
		// runs first.
		if (oneVueUrl == null || oneVueUrl.trim().isEmpty() || force) {

			loginRequest = new ChatApiClient(getMainRouterUrl(), getStandbyRouterUrl(), new AccountCallback() {

				@Override
				public void onLinkReceived(ChatLink chatLink) {
					loadingDialog.dismiss();
					// The link's linkId becomes the site id, url becomes the main server, shortUrl
					// the standby server, and title the portal path.
					SSOLoginFirstStepActivity.this.siteId = chatLink.linkId;
					globalBean.siteId = SSOLoginFirstStepActivity.this.siteId;
					mainServerUrl = chatLink.url;
					globalBean.mainServerUrl = mainServerUrl;
					globalBean.standByServerUrl = chatLink.shortUrl;
					globalBean.setPortalPath(chatLink.title);

					// An http prefix is rewritten to https, then the handler path and the site
					// query are added; site 123, for example, gives a URL ending in
					// livechathandler3.ashx?siteId=123.
					sessionManager
							.setServerUrl(mainServerUrl.replace("http://", "https://") + "/livechathandler3.ashx?siteId="
									+ SSOLoginFirstStepActivity.this.siteId);
					sessionManager.setConnected(true);
					Intent intent = new Intent(SSOLoginFirstStepActivity.this, SSOLoginSecondStepActivity.class);
					intent.putExtra("actionType", "login");
					intent.putExtra("siteId", SSOLoginFirstStepActivity.this.siteId);
					intent.putExtra("status", globalBean.status);
					intent.putExtra("controlPanelUrl", chatLink.title);
					startActivity(intent);
					SSOLoginFirstStepActivity.this.finish();
				}

				@Override
				public void onAccountLoaded(String error, AccountResponse response) {
					if (response == null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								loadingDialog.dismiss();
							}
						});
						handler.post(new ToastRunnable(SSOLoginFirstStepActivity.this, error));
					}
					else {
						accountResponse = response;
						handler.post(new Runnable() {
							@Override
							public void run() {
								loadingDialog.dismiss();
								handleLoginError(accountResponse);
							}
						});

					}
				}

				@Override
				public void onError(final String error) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							loadingDialog.dismiss();
						}
					});
					handler.post(new ToastRunnable(SSOLoginFirstStepActivity.this, error));
				}

			}, true);
			loginRequest.requestSiteList(siteId);
		}
		else
		{
			oneVueRequest = new SiteLoader(oneVueUrl, getString(R.string.oneVueStandby), new SessionCallback() {
				@Override
				public void onError(final String error) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							loadingDialog.dismiss();
						}
					});
					handler.post(new ToastRunnable(SSOLoginFirstStepActivity.this, error));
				}

				@Override
				public void onSiteLoaded(SiteInfo result) {
					// Servers reporting a version below 100 are retried with force set to
					// true. That forces the ChatApiClient branch for the same site id, so this
					// branch never recurses more than once.
					if (result.serverVersion < 100) {
						requestSiteLogin(siteId, true);
					}
					else{
						loadingDialog.dismiss();
						SSOLoginFirstStepActivity.this.siteId = result.siteId;
						globalBean.siteId = SSOLoginFirstStepActivity.this.siteId;
						// This branch runs only when serverVersion is 100 or more, so isX2 is
						// always true here.
						globalBean.isX2 = result.serverVersion >= 100;
						mainServerUrl = result.mainServerUrl;
						globalBean.mainServerUrl = mainServerUrl;
						globalBean.standByServerUrl = result.standbyServerUrl;
						globalBean.setPortalPath(result.portalPath);
						// Only the SiteLoader path sets an API path; the ChatApiClient path sets
						// the portal path only.
						globalBean.setAPIPath(result.apiPath);

						sessionManager
								.setServerUrl(mainServerUrl.replace("http://", "https://") + "/livechathandler3.ashx?siteId="
										+ SSOLoginFirstStepActivity.this.siteId);
						sessionManager.setConnected(true);
						Intent intent = new Intent(SSOLoginFirstStepActivity.this, SSOLoginSecondStepActivity.class);
						intent.putExtra("actionType", "login");
						intent.putExtra("siteId", SSOLoginFirstStepActivity.this.siteId);
						intent.putExtra("status", globalBean.status);
						intent.putExtra("controlPanelUrl", result.portalPath);
						startActivity(intent);
						SSOLoginFirstStepActivity.this.finish();
					}
				}
			});

			oneVueRequest.loadSite(siteId);
		}
	}

	/**
	 * In dedicated mode the configured address gets "/urlhandler.ashx" appended; otherwise the
	 * main router comes from resources. getStandbyRouterUrl builds its URL the same way.
	 */
	private String getMainRouterUrl() {
		if (routerConfig.getDedicatedServerMode()) {
			return routerConfig.getDedicatedServerAddress() + "/urlhandler.ashx";
		}
		else {
			return getString(R.string.mainRouter);
		}
	}

	/**
	 * Only the six result values listed show the server's message; a null response or any other
	 * result does nothing.
	 */
	private void handleLoginError(AccountResponse accountResponse) {
		if (accountResponse == null) {
			return;
		}

		switch (accountResponse.result) {
			case enumNormalError:
			case enumNormalErrorAndShowVCode:
			case enumVerificationCodeNotRight:
			case enumVerificationCodeNotRightAndShowVCode:
			case enumSitePurged:
			case enumOperatorExceed:
				handler.post(new ToastRunnable(this, accountResponse.message));
				break;

		}

	}

	private String getStandbyRouterUrl() {
		if (routerConfig.getDedicatedServerMode()) {
			return routerConfig.getDedicatedStandbyServerAddress() + "/urlhandler.ashx";
		}
		else {
			return getString(R.string.standbyRouter);
		}
	}

	/**
	 * In dedicated mode the OneVue router is the dedicated address plus "/api/v1/router", so in
	 * that mode it is never blank and the SiteLoader branch runs unless force is set.
	 */
	private String getOneVueRouterUrl() {
		if (routerConfig.getDedicatedServerMode()) {
			return routerConfig.getDedicatedServerAddress() + "/api/v1/router";
		}
		else {
			return getString(R.string.oneVue);
		}
	}

	private void initViews() {
		// The application object must be a GlobalBean, or this cast fails.
		globalBean = (GlobalBean) getApplicationContext();
		sessionManager = ChatManager.getInstance();

		statusButton = (Button) findViewById(R.id.set_status_btn);
		// The status button and the status label both open the same picker.
		statusButton.setOnClickListener(new StatusClickListener());

		loginStatusText = (TextView) findViewById(R.id.login_status);
		loginStatusText.setOnClickListener(new StatusClickListener());

		// Declared as a TextView but cast to EditText; LoginNextClickListener reads the site id
		// from its text.
		siteIdEdit = (EditText) findViewById(R.id.login_site_edit);

		loginNextButton = (Button) findViewById(R.id.login_next_button);
		loginNextButton.setOnClickListener(new LoginNextClickListener());

		goBackButton = (Button) findViewById(R.id.go_back_button);
		goBackButton.setOnClickListener(new BackClickListener());

		statusList = globalBean.getStatusList();

		imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.vcode_loading)
				.cacheInMemory(true).build();

	}

	private void initDialogs() {
		loadingDialog = new LoginDialog.LoginDialogBuilder(this).setMessage(getString(R.string.login_dialog_text)).create();

		// Confirming the already-logged-in prompt reuses loadingDialog and the stored email. The
		// forced login reports back through LoginCallback, not through this dialog.
		alreadyLoggedInDialog = new CheckLoginDialog.CheckLoginDialogBuilder(this).setCancelListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alreadyLoggedInDialog.dismiss();
			}

		}).setConfirmListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alreadyLoggedInDialog.dismiss();
				loadingDialog.show();

				// Newer chat servers take forceLogin with empty strings in place of the other
				// credentials; older ones take forceSsoLogin with the device uuid.
				if (globalBean.isChatServer9OrLater) {
					sessionManager.forceLogin(globalBean.siteId, email, "", "", "", globalBean.status,
							globalBean.getVersionId(), true, new MessageText(),globalBean.isXVersion);

				}
				else {
					sessionManager.forceSsoLogin(globalBean.siteId, email, globalBean.uuid, globalBean.status,
							globalBean.getVersionId(), new MessageText(),globalBean.isXVersion);
				}
			}

		}).create();
	}

	/**
	 * Writes the status, the site id and an SSO flag set to true into the shared "live_chat_share"
	 * preferences.
	 */
	private void saveSsoLoginState(){
		SharedPreferences preferences = getSharedPreferences("live_chat_share", Context.MODE_MULTI_PROCESS);
		preferences.edit()
				.putString("status", globalBean.status).putInt("siteId", globalBean.siteId).putBoolean("ifSSOFlag", true)
				.apply();
	}

	/**
	 * onResume calls this as well as onCreate, so the same extras are handled again each time the
	 * activity resumes.
	 */
	private void handleIntent() {
		Intent intent = this.getIntent();
		// A missing extra or a site id of 0 or less falls back to the value saved in preferences.
		siteId = intent.getIntExtra("siteId", 0);
		if (siteId > 0)
			siteIdEdit.setText(String.valueOf(siteId));
		else
		{
			restoreSiteIdFromPrefs();
		}
		String action = intent.getStringExtra("actionType");
		if (action != null) {
			if (action.equals("loginError")) {
				Toast.makeText(this, intent.getStringExtra("errorStr"), Toast.LENGTH_LONG).show();
			}
			else if (action.equals("alreadyLogined")) {
				// The email is stored so that the confirm button of alreadyLoggedInDialog can
				// force a login for this account.
				email = intent.getStringExtra("email");
				alreadyLoggedInDialog.show();
			}
		}
	}

	private void restoreSiteIdFromPrefs() {
		SharedPreferences preferences = getSharedPreferences("live_chat_share", Context.MODE_MULTI_PROCESS);
		// Reads the "ssoSiteId" key. If it is 0, siteId is set to 0 and the edit field keeps its
		// current text.
		siteId = preferences.getInt("ssoSiteId", 0);
		if (siteId > 0)
			siteIdEdit.setText(String.valueOf(siteId));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sso_login_first_step);
		// Registering here lets ActivityStack.finishAll, called on the back key, close this
		// activity together with the others.
		ActivityStack.getInstance().getActivities().add(this);
		initViews();
		initDialogs();
		handleIntent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key finishes every activity held in ActivityStack; the method returns false for
		// every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ActivityStack.getInstance().finishAll();
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		sessionManager.removeListener(loginCallback);
	}

	@Override
	protected void onResume() {
		super.onResume();
		handleIntent();
		sessionManager.addListener(loginCallback);
	}

	class StatusClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// A new dialog is built on each click. The clicked position indexes statusList
			// directly, so the dialog rows must stay in the same order as that list.
			statusPickerDialog = new StatusDialog.StatusDialogBuilder(SSOLoginFirstStepActivity.this)
					.setTitle(getResources().getString(R.string.login_status_txt)).setItems(statusList, new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView parent, View view, int pos, long id) {

							statusPickerDialog.dismiss();

							updateLoginStatus(((OptionItem) statusList.get(pos)).getKey());

						}
					}).create();
			statusPickerDialog.show();
		}
	}

	/**
	 * Input is trimmed and parsed, so "  42 " requests site 42. Empty text gives the "site
	 * required" toast, and text that is not a number, such as "abc", throws NumberFormatException,
	 * which gives the "invalid site id" toast.
	 */
	class LoginNextClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			try {
				String s = siteIdEdit.getText().toString().trim();
				if (s.length() > 0) {
					SSOLoginFirstStepActivity.this.siteId = Integer.parseInt(s);
					loadingDialog.show();
					requestSiteLogin(siteId, false);
				}
				else {
					Toast.makeText(SSOLoginFirstStepActivity.this, R.string.login_site_null_alert, Toast.LENGTH_LONG).show();
				}
			}
			catch (Exception e) {
				Toast.makeText(SSOLoginFirstStepActivity.this, R.string.invalid_site_id_alert, Toast.LENGTH_LONG).show();
			}
		}
	}

	class BackClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Opens LoginActivity without finishing this activity.
			Intent intent = new Intent(SSOLoginFirstStepActivity.this, LoginActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Receives ChatManager's chat start results while the activity is resumed and posts its UI
	 * work through handler.
	 */
	private class LoginCallback extends LiveChatListener {

		@Override
		public void onChatStartFailed(int code, String error, AccountResponse response) {
			// The error and response are stored in fields because the posted runnables and
			// handleLoginError read them later.
			errorMessage = error;
			accountResponse = response;
			// Every code closes the loading dialog shown before the request, then gets its own
			// reaction. 1007 re-shows the already-logged-in dialog,
			// 1035 opens ProbationActivity as expired, 3124 goes through handleLoginError, and
			// 1031 and all other codes show the error text.
			switch (code) {
				case 1007:
					handler.post(new Runnable() {
						@Override
						public void run() {
							loadingDialog.dismiss();
							alreadyLoggedInDialog.show();
						}
					});
					break;
				case 1035:
					handler.post(new Runnable() {
						@Override
						public void run() {
							loadingDialog.dismiss();
							Intent intent = new Intent(SSOLoginFirstStepActivity.this, ProbationActivity.class);
							intent.putExtra("days", 0);
							intent.putExtra("expired", true);
							startActivity(intent);
							finish();
						}
					});
					break;
				case 3124:
					handler.post(new Runnable() {
						@Override
						public void run() {
							loadingDialog.dismiss();
							handleLoginError(accountResponse);
						}
					});
					break;
				case 1031:
					handler.post(new Runnable() {
						@Override
						public void run() {
							loadingDialog.dismiss();
							Toast.makeText(SSOLoginFirstStepActivity.this, errorMessage, Toast.LENGTH_LONG).show();
						}
					});

					break;
				default:
					loadingDialog.dismiss();
					handler.post(new ToastRunnable(SSOLoginFirstStepActivity.this, errorMessage));
					break;
			}

		}

		@Override
		public void onChatStarted(AccountResponse response, ChatFlags info) {
			globalBean.isLogin = true;
			accountResponse = response;
			userInfo = info;
			handler.post(new Runnable() {
				@Override
				public void run() {

					loadingDialog.dismiss();
					sessionManager.setConnected(true);
					saveSsoLoginState();
					globalBean.updateFCMToken();
					Intent intent = new Intent(SSOLoginFirstStepActivity.this, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
					startActivity(intent);
					finish();
				}
			});

		}

	}

}
