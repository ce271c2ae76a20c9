/*
 * Sends the site's installation code to an email address typed by the user. The send click trims
 * and validates the address, shows a progress dialog, and then takes one of two request paths
 * chosen by GlobalBean's isXVersion flag: a JSON POST through NetClientPost to a campaign
 * endpoint, or a RequestSender submit to wizardhandler.ashx. Both paths dismiss the dialog in
 * their callbacks and post UI changes through the shared Handler. On success they clear the field,
 * show a success toast and broadcast a setting update. Back, by button or key, only hides the
 * keyboard and switches the preference host to tab 0.
 */
package com.elvavia.livechat.activity.preference;

import app.cache.ChatManager;
import app.cache.DataCache;
import app.cache.RequestSender;
import app.cache.StatusCallback;

import app.util.CallController;
import app.util.IconTypefaceUtil;
import app.util.ToastRunnable;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elvavia.livechat.activity.BaseActivity;
import com.elvavia.livechat.activity.GlobalBean;
import com.elvavia.livechat.entity.CodePlan;
import com.elvavia.livechat.entity.ChatConfig;
import com.elvavia.livechat.entity.SessionInfo;
import com.elvavia.livechat.network.MessageListener;
import com.elvavia.livechat.network.NetClientPost;
import com.elvavia.livechat.widgets.LoginDialog;
import com.livehelp100.livechat.R;

import org.json.JSONObject;

public class InstallCodeActivity extends BaseActivity {
	private ChatManager chatManager;
	private Button backButton, sendButton;
	private EditText emailEdit;
	private LoginDialog progressDialog;
	/**
	 * Created in initViews during onCreate, so it is bound to the main thread; request callbacks
	 * post field and toast changes through it.
	 */
	private Handler handler;

	private void initViews() {
		chatManager = ChatManager.getInstance();
		handler = new Handler();
		backButton = (Button) findViewById(R.id.install_code_back_btn);
		IconTypefaceUtil.applyIconTypeface(this, backButton);
		backButton.setOnClickListener(new BackClickListener());
		sendButton = (Button) findViewById(R.id.install_code_send_btn);
		sendButton.setOnClickListener(new SendClickListener());
		emailEdit = (EditText) findViewById(R.id.install_code_email_txt);
		// Built on the activity from getParent(), which is non-null only when this screen runs
		// embedded in another activity.
		progressDialog = new LoginDialog.LoginDialogBuilder(getParent()).setMessage(
				getString(R.string.sending)).create();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.install_code);
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// super is not called for back, so the default back handling is skipped; any exception
			// from the tab switch is swallowed, and false reports the key as not handled.
			try {
				PreferenceMainActivity.getInstance().setPreferenceMainTab(0);
			} catch (Exception e) {
			}
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Tells the preference screen and the main screen that the install code went out, so they
	 * hide its badge and banner.
	 */
	private void sendSettingUpdate() {
		Intent intent = new Intent("com.elvavia.livechat.preference.setting_update");
		intent.putExtra("ifPasteCode", true);
		// Limits delivery to receivers in this app's package; they must listen for this exact
		// action string and read the boolean ifPasteCode extra.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	class BackClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			hideKeyboard();
			try {
				PreferenceMainActivity.getInstance().setPreferenceMainTab(0);
			} catch (Exception e) {
			}
		}
	}

	class SendClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Any exception in validation, URL building or request setup ends the click with no
			// message and closes the progress dialog.
			try {
				// Trimming first means an all-space entry gets the empty-address alert instead of
				// the invalid-email one.
				String email = emailEdit.getText().toString().trim();
				hideKeyboard();
				if (email.equals("")) {
					Toast.makeText(InstallCodeActivity.this,
							R.string.login_email_null_alert, Toast.LENGTH_LONG)
							.show();
				} else if (!CallController.isValidEmail(email)) {
					Toast.makeText(InstallCodeActivity.this,
							R.string.login_illegal_email, Toast.LENGTH_LONG)
							.show();
				} else {
					// Each outcome below dismisses this dialog, including the catch when setup
					// throws before a request starts.
					progressDialog.show();
                    if (GlobalBean.getInstance().isXVersion){
                        // Uses the first visitor-queue entry as the campaign. With id 7 the path
                        // ends "/campaigns/7/installation:emailCode?siteId=" plus siteId. An
                        // empty queue throws and is caught below.
                        String url = GlobalBean.getInstance().getPortalPath() + "/api/livechat/campaigns/" + ((CodePlan) DataCache.getInstance().getCodePlans().get(0)).id + "/installation:emailCode?siteId=" + chatManager.getSelf().siteId;
                        JSONObject objBody = new JSONObject();
                        objBody.put("email", email);
                        NetClientPost clientPost = new NetClientPost(url, objBody.toString(), true, new MessageListener() {
                            @Override
                            public void onMessage(String message) {
                                // onMessage is taken as success: the field is cleared, a success
                                // toast shows and the broadcast goes out; the clear and the toast
                                // are posted to the Handler, while the dismissal and the broadcast
                                // run directly in the callback.
                                progressDialog.dismiss();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        emailEdit.setText("");
                                    }
                                });
                                handler.post(new ToastRunnable(InstallCodeActivity.this, R.string.install_code_success));
                                sendSettingUpdate();
                            }

                            @Override
                            public void onResponse(String message, int responseCode, String info) {
                                // Any other reply shows the returned message as is and leaves the
                                // typed address in place, so the user can retry.
                                progressDialog.dismiss();
                                handler.post(new ToastRunnable(InstallCodeActivity.this, message));
                            }
                        });
                        clientPost.start();
                    }else {
                        // Path used when isXVersion is false: posts session details and the email
                        // to the portal's wizardhandler.ashx, and the outcome arrives as onError
                        // or onStatusResult.
                        RequestSender sender = new RequestSender(application.getPortalPath() + "/livechat/wizardhandler.ashx",
                                new StatusCallback() {
                                    @Override
                                    public void onError(String errorMsg) {
                                        progressDialog.dismiss();
                                        handler.post(new ToastRunnable(InstallCodeActivity.this, errorMsg));
                                    }

                                    @Override
                                    public void onStatusResult(boolean success, String ret) {
                                        progressDialog.dismiss();
                                        // On failure, ret is shown as the toast text as is, and
                                        // the email stays in the field.
                                        if (success) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    emailEdit.setText("");
                                                }
                                            });
                                            handler.post(new ToastRunnable(InstallCodeActivity.this, R.string.install_code_success));
                                            sendSettingUpdate();
                                        } else {
                                            handler.post(new ToastRunnable(InstallCodeActivity.this, ret));
                                        }
                                    }
                                }
                        );
                        // A null operator or self config throws here and lands in the catch, which
                        // closes the dialog without any message.
                        ChatConfig currentOperator = chatManager.getCurrentOperator();
                        sender.submit(new SessionInfo(chatManager.getSelf().siteId,
                                currentOperator.operatorName, currentOperator.proactiveText, ""), email);
                    }
				}
			} catch (Exception e) {
				progressDialog.dismiss();
			}
		}
	}
}
