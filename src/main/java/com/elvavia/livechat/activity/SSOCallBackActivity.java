/*
 * Completes a single sign-on after a redirect delivers a URI to this activity. onResume registers
 * listeners on ChatManager and TokenManager, then parseCallbackUri reads the query parameters and,
 * on success, stores email and uuid and asks VersionChecker about the server. Older servers take
 * the ssoLogin path. Newer ones either call ChatManager.login directly (isX2) or exchange the uuid
 * through TokenManager first. Results come back through LoginCallback and TokenCallback, which
 * dismiss the progress dialog and route to MainActivity, ProbationActivity, IPBlockedActivity or
 * back to SSOLoginFirstStepActivity. onPause unregisters both listeners.
 */
package com.elvavia.livechat.activity;

import app.cache.ChatManager;
import app.cache.FlagsCallback;
import app.cache.LiveChatListener;
import app.cache.TokenListener;
import app.cache.TokenManager;
import app.cache.VersionChecker;

import app.util.ActivityStack;
import app.util.ChatHtmlUtils;
import app.util.ToastRunnable;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.elvavia.livechat.entity.AccountResponse;
import com.elvavia.livechat.entity.ChatFlags;
import com.elvavia.livechat.entity.LicenseInfo;
import com.elvavia.livechat.entity.LoginInfo;
import com.elvavia.livechat.entity.VerificationCodeResult;
import com.elvavia.livechat.widgets.CheckLoginDialog;
import com.elvavia.livechat.widgets.LoginDialog;
import PelsaNia.MessageText;
import com.livehelp100.livechat.R;

public class SSOCallBackActivity extends Activity {

	private LoginDialog loginDialog;
	private CheckLoginDialog cancelDialog;
	private ChatManager loginService;
	private TokenManager ssoLoginService;
	private GlobalBean globalBean;
	private String email, uuid;
	private LoginCallback loginCallback = new LoginCallback();
	private TokenCallback tokenCallback = new TokenCallback();
	private VersionChecker serverVersionTask;

	/**
	 * Created with the activity on the UI thread, so Runnables posted by the callbacks touch
	 * dialogs and start activities on that thread.
	 */
	private Handler handler = new Handler();

	private AccountResponse accountResponse = null;
	private ChatFlags pendingLogin = null;
	private String errorMessage = "";
	private VerificationCodeResult verificationCodeResult = null;
	private LicenseInfo loginInfo = null;

	/**
	 * A null response does nothing. The listed error results return to the login step with the
	 * HTML message reduced to plain text. IP-block results open IPBlockedActivity, flagged for
	 * admin or operator. Success and multiple-site results do nothing here, and any other result
	 * finishes the activity.
	 */
	private void handleResponseStatus(AccountResponse accountResponse) {
		if (accountResponse == null) {
			return;
		}
		
		switch (accountResponse.result) {
		case enumNormalError:
		case enumNormalErrorAndShowVCode:
		case enumVerificationCodeNotRight:
		case enumVerificationCodeNotRightAndShowVCode:
		case enumSitePurged:
		case enumOperatorExceed: {
			loginDialog.dismiss();
			returnToLoginStep("loginError", ChatHtmlUtils.fromHtml(accountResponse.message).toString());
			break;
		}
		case enumLoginSuccess:
			break;
		case enumMultipleSites:
			break;
		case enumOperatorIPBlock:
		case enumOperatorIPBlockAndShowVCode:
			openIpBlocked(Boolean.FALSE);
			break;
		case enumAdminIPBlock:
		case enumAdminIPBlockandShowVCode:
			openIpBlocked(Boolean.TRUE);
			break;
		default:
			finish();
		}
	}

	private class LoginCallback extends LiveChatListener {
		@Override
		public void onChatStartFailed(int errorCode,String errorMessage,
				AccountResponse accountResponse) {
			// Kept in fields because the posted Runnables read them when they run; a later failure
			// arriving before that would replace the values they see.
			SSOCallBackActivity.this.errorMessage = errorMessage;
			SSOCallBackActivity.this.accountResponse = accountResponse;
			switch (errorCode) {
			case 3124:
				handler.post(new Runnable() {

					@Override
					public void run() {
						loginDialog.dismiss();
						handleResponseStatus(SSOCallBackActivity.this.accountResponse);
					}
				});

				break;
			// Navigates right away without posting or dismissing the dialog, passing the email
			// along with actionType alreadyLogined.
			case 1007:
				Intent intent = new Intent(SSOCallBackActivity.this,
						SSOLoginFirstStepActivity.class);
				intent.putExtra("actionType", "alreadyLogined");
				intent.putExtra("email", email);
				startActivity(intent);
				finish();

				break;
			case 1031:
				handler.post(new Runnable() {

					@Override
					public void run() {
						loginDialog.dismiss();

						returnToLoginStep("loginError",
								SSOCallBackActivity.this.errorMessage);
					}
				});
				break;
			case 1035:
				handler.post(new Runnable() {

					@Override
					public void run() {
						loginDialog.dismiss();
						Intent intent = new Intent(SSOCallBackActivity.this,
								ProbationActivity.class);
						// Days 0 with expired true makes ProbationActivity show its out-of-date
						// image and hide the continue option.
						intent.putExtra("days", 0);
						intent.putExtra("expired", true);
						startActivity(intent);
						finish();

					}
				});

				break;
			default:
				loginDialog.dismiss();
				returnToLoginStep("loginError", errorMessage);
				break;
			}
		}

		@Override
		public void onChatStarted(AccountResponse accountResponse,ChatFlags chatFlags) {
			// isLogin is set before the posted work runs; the response and flags are kept only for
			// servers older than 9.
			globalBean.isLogin = true;
			if (!globalBean.isChatServer9OrLater) {
				SSOCallBackActivity.this.accountResponse = accountResponse;
				pendingLogin = chatFlags;
			}

			handler.post(new Runnable() {

				@Override
				public void run() {
					loginDialog.dismiss();
					// siteId is written under both ssoSiteId and siteId, with ifSSOFlag marking
					// this session as single sign-on; apply writes asynchronously.
					SharedPreferences sp = getSharedPreferences("live_chat_share",
							MODE_MULTI_PROCESS);
					loginService.setConnected(true);
					sp.edit()
							.putInt("ssoSiteId", globalBean.siteId)
							.putInt("siteId", globalBean.siteId)
							.putBoolean("ifSSOFlag", true).apply();
					globalBean.updateFCMToken();
					Intent intent = new Intent(SSOCallBackActivity.this,
							MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
					startActivity(intent);
					finish();

				}
			});

		}
	}

	private class TokenCallback extends TokenListener {
		@Override
		public void onTokenRefreshed(String token) {
			// Mode 0 is MODE_PRIVATE; the refreshed token replaces the stored one under the same
			// "token" key.
			SharedPreferences sp = getSharedPreferences("live_chat_share", 0);
			sp.edit().putString("token", token).apply();
		}

		@Override
		public void onLoginResult(LoginInfo result) {
			handleLoginResult(result);
		}

		@Override
		public void onError(String errorMessage) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					loginDialog.dismiss();
				}
			});
			// Both Runnables go to the same Handler, so the dialog is dismissed before the toast
			// appears.
			handler.post(new ToastRunnable(SSOCallBackActivity.this, errorMessage));
		}
	}

	/**
	 * Codes 0, 11, 5, 9 and 4 count as success: the token is stored in globalBean and in
	 * preferences with siteId, then ChatManager.login runs with the email and empty credentials,
	 * and its outcome arrives in LoginCallback. Any other code returns to the login step with the
	 * result's message.
	 */
	private void handleLoginResult(final LoginInfo result) {
		verificationCodeResult = result.loginResult;
		loginInfo = result.trialInfo;
		switch (verificationCodeResult.code) {
		case 0:
		case 11:
		case 5:
		case 9:
		case 4:
			globalBean.setToken(result.token);

			SharedPreferences sp = getSharedPreferences("live_chat_share", 0);
			sp.edit().putString("token", result.token)
					.putInt("siteId", globalBean.siteId).apply();

			loginService.login(globalBean.siteId, email, "", "",
					"", globalBean.status, globalBean.getVersionId(),
					new MessageText(), globalBean.isXVersion);
			break;
		default:
			handler.post(new Runnable() {
				@Override
				public void run() {
					loginDialog.dismiss();
					returnToLoginStep("loginError", verificationCodeResult.message);
				}
			});
			break;
		}
	}

	/**
	 * isAdmin is TRUE for the admin IP-block results and FALSE for the operator ones.
	 */
	private void openIpBlocked(Boolean isAdmin) {
		Intent intent = new Intent(this, IPBlockedActivity.class);
		intent.putExtra("email", email);
		intent.putExtra("siteId", globalBean.siteId);
		intent.putExtra("isAdmin", isAdmin);
		startActivity(intent);
		finish();
	}

	/**
	 * Reached only for servers at version 9 or later. With isX2 it logs in directly. Otherwise
	 * TokenManager exchanges the uuid, and its onLoginResult leads to handleLoginResult and then
	 * the same login call.
	 */
	private void proceedAfterVersionCheck() {
		if (globalBean.isX2) {
			loginService.login(globalBean.siteId, email, "", "",
					"", globalBean.status, globalBean.getVersionId(),
					new MessageText(), globalBean.isXVersion);
		} else {
			ssoLoginService.loginWithAuthorizationCode(uuid);
		}
	}

	private void loginLegacy() {
		// The uuid from the callback URI is what authenticates this pre-9 login; no token exchange
		// happens.
		loginService.ssoLogin(globalBean.siteId, email, uuid,
				globalBean.status, globalBean.getVersionId(), new MessageText(),
				globalBean.isXVersion);
	}

	private void checkServerVersion() {
		// The flags are written to globalBean before any login call, because those calls read
		// isXVersion and the force-login path chooses by isChatServer9OrLater.
		serverVersionTask = new VersionChecker(new FlagsCallback() {

			@Override
			public void onFlagsUpdated(boolean isX2, boolean isChatServer9OrLater,
					boolean isXVersion, String errorMessage) {
				if (!isChatServer9OrLater) {
					globalBean.isChatServer9OrLater = false;
					// isXVersion is forced false on older servers, while isX2 keeps whatever value
					// it had.
					globalBean.isXVersion = false;
					loginLegacy();
				} else {
					globalBean.isChatServer9OrLater = true;
					globalBean.isXVersion = isXVersion;
					globalBean.isX2 = isX2;
					// Saved as LoginActivity does, so the session restore at start reads them.
					getSharedPreferences("live_chat_share", MODE_PRIVATE).edit()
							.putString("isXVersion", isXVersion ? "true" : "false")
							.putString("isX2", isX2 ? "true" : "false").apply();

					proceedAfterVersionCheck();

				}

			}
		});
		serverVersionTask.checkVersion(globalBean.mainServerUrl, globalBean.standByServerUrl, true);
	}

	private void initFields() {
		// The cast requires the application class to be GlobalBean.
		globalBean = (GlobalBean) getApplicationContext();
		loginService = ChatManager.getInstance();
		ssoLoginService = TokenManager.getInstance();
		initDialogs();

		// The dialog stays up until a callback dismisses it or the activity navigates away.
		loginDialog.show();
	}

	/**
	 * Runs from onResume, so every resume re-reads the same Intent data. A missing URI does
	 * nothing. A missing loginSuccess parses as false and takes the error path, even if
	 * loginErrorStr is null. Any actionType other than login, including none, routes to the first
	 * step as a logout. Any exception returns to the login step with its message.
	 */
	private void parseCallbackUri() {
		Uri uri = this.getIntent().getData();
		if (uri != null) {
			try {
				String actionType = uri.getQueryParameter("actionType");
				if (actionType != null && actionType.equals("login")) {
					if (Boolean.parseBoolean(uri.getQueryParameter("loginSuccess"))) {
						// getting the uuid and email
						email = uri.getQueryParameter("email");
						uuid = uri.getQueryParameter("uuid");

						globalBean.uuid = uuid;

						SharedPreferences sp = getSharedPreferences(
								"live_chat_share", MODE_PRIVATE);
						sp.edit().putString("ssoLoginEmail", email).apply();

						checkServerVersion();
					} else {
						String loginErrorStr = uri.getQueryParameter("loginErrorStr");
						returnToLoginStep("loginError", loginErrorStr);
					}
				} else {
					Intent intent = new Intent(SSOCallBackActivity.this,
							SSOLoginFirstStepActivity.class);
					intent.putExtra("siteId", globalBean.siteId);
					intent.putExtra("actionType", "logout");
					startActivity(intent);
					finish();
				}
			} catch (Exception ex) {
				returnToLoginStep("loginError", ex.getMessage());
			}

		}
	}

	/**
	 * The confirm button shows the progress dialog again and forces a login: forceLogin on servers
	 * at version 9 or later, forceSsoLogin otherwise. Cancel returns to the first step with
	 * cancelLogin and no error text.
	 */
	private void initDialogs() {

		loginDialog = new LoginDialog.LoginDialogBuilder(this).setMessage(
				getString(R.string.login_dialog_text)).create();

		cancelDialog = new CheckLoginDialog.CheckLoginDialogBuilder(this)
				.setCancelListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						cancelDialog.dismiss();
						returnToLoginStep("cancelLogin", "");
					}
				}).setConfirmListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cancelDialog.dismiss();
						loginDialog.show();
						if (globalBean.isChatServer9OrLater) {
							loginService.forceLogin(globalBean.siteId, email,
									"", "", "", globalBean.status,
									globalBean.getVersionId(), true, new MessageText(),
									globalBean.isXVersion);
						} else {

							loginService.forceSsoLogin(globalBean.siteId,
									email, "", globalBean.status,
									globalBean.getVersionId(), new MessageText(),
									globalBean.isXVersion);
						}
					}
				}).create();
	}

	/**
	 * errorStr is attached only for loginError, so other reasons reach SSOLoginFirstStepActivity
	 * without one.
	 */
	private void returnToLoginStep(String reason, String errorStr) {
		Intent intent = new Intent(SSOCallBackActivity.this,
				SSOLoginFirstStepActivity.class);
		intent.putExtra("actionType", reason);
		if (reason.equals("loginError")) {
			intent.putExtra("errorStr", errorStr);
		}
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initFields();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes every activity tracked by ActivityStack, not just this one.
			ActivityStack.getInstance().finishAll();
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here stops callbacks from reaching a paused activity and its dialogs.
		loginService.removeListener(loginCallback);
		ssoLoginService.removeListener(tokenCallback);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loginService.addListener(loginCallback);
		ssoLoginService.addListener(tokenCallback);
		// The listeners are added before parsing, so responses triggered by the version check and
		// login find them registered.
		parseCallbackUri();
	}

}
