/*
 * Signs an operator in: it takes email and password, finds the account's site through one of two
 * router services, checks the chat server's version, then logs in through one of three managers
 * and opens the main screen or a follow-up screen. Routing callbacks and the site picker set
 * siteId, chatServerUrl and secondaryServerUrl, which checkChatServerVersion then reads. The
 * version flags it stores on GlobalBean pick a path: ChatManager operator login for older servers,
 * or token login through TokenManager or LoginManager. Manager callbacks are registered in
 * onResume and removed in onPause, so this activity only hears results between those calls. Child
 * screens report back through onActivityResult, which posts the follow-up work to the handler.
 */
package com.elvavia.livechat.activity;

import DorveLix.OptionItem;

import PelsaNia.MessageText;

import app.cache.ChatApiClient;
import app.cache.ChatManager;
import app.cache.EntityCallback;
import app.cache.LiveChatListener;
import app.cache.TokenListener;
import app.cache.LoginManager;
import app.cache.SiteLoader;
import app.cache.TokenManager;
import app.cache.FlagsCallback;
import app.cache.VersionChecker;

import app.util.ActivityStack;
import app.util.ChatHtmlUtils;
import app.util.ServerSettingsStore;
import app.util.ToastRunnable;

import app.constants.TwoFactorKeys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvavia.livechat.activity.twofa.InputCodeActivity;
import com.elvavia.livechat.activity.twofa.SetupRequiredActivity;
import com.elvavia.livechat.entity.AccountResponse;
import com.elvavia.livechat.entity.AuthResponse;
import com.elvavia.livechat.entity.ChatFlags;
import com.elvavia.livechat.entity.ChatLink;
import com.elvavia.livechat.entity.LicenseInfo;
import com.elvavia.livechat.entity.LoginInfo;
import com.elvavia.livechat.entity.SiteInfo;
import com.elvavia.livechat.entity.VerificationCodeResult;
import com.elvavia.livechat.network.MessageListener;
import com.elvavia.livechat.network.NetClient;
import com.elvavia.livechat.network.NetClientGet;
import com.elvavia.livechat.widgets.CheckLoginDialog;
import com.elvavia.livechat.widgets.LoginDialog;
import com.elvavia.livechat.widgets.MessageDialog;
import com.elvavia.livechat.widgets.StatusDialog;
import com.livehelp100.livechat.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Every Toast.makeText call in this class is followed by show(); the other toasts go through
 * ToastRunnable posted to the handler.
 */
@SuppressLint("ShowToast")
public class LoginActivity extends Activity {
    private EditText loginEmailEdit;
    private EditText passwordEdit;
    private EditText verificationCodeEdit;

    private Button loginButton;
    private Button setStatusButton;
    private Button ssoLoginButton;
    private TextView statusText;
    private ImageView verificationCodeImage;
    private CheckBox saveCheckBox;
    private RelativeLayout verificationCodeLayout;

    private StatusDialog statusDialog;
    private LoginDialog loadingDialog;
    private CheckLoginDialog retryDialog;
    private MessageDialog messageDialog;

    /**
     * Set to false by hideVerificationCode during initViews and to true only by
     * showVerificationCodeSection; both the login click and refreshVerificationCode read it.
     */
    private Boolean showVerificationCode;
    /**
     * Holds OptionItem entries, which setLoginStatus casts to. initViews replaces this empty list
     * with globalBean.getStatusList(), so the status dialog and setLoginStatus work on the shared
     * list.
     */
    private List statusList = new ArrayList();
    private GlobalBean globalBean;

    /**
     * Captured from the fields on each login click and reused by every later login call in the
     * attempt, and passed to the site picker and change-password screens.
     */
    private String email;
    private String password;
    private String verificationCode;
    /**
     * Set by the routing callbacks or the site picker. Later calls append
     * "/livechathandler3.ashx?siteId=" to it to form the ChatManager endpoint.
     */
    private String chatServerUrl;
    private String secondaryServerUrl;

    /**
     * Written to preferences under "siteId" each time a token login continues, and sent with every
     * login call and child screen.
     */
    private int siteId;
    /**
     * Code from the latest LoginManager result, stored by saveServerResponse. LoginCallback reads
     * it for X2 accounts to decide on the change-password prompt.
     */
    private int lastResponseCode;

    private ChatApiClient routerRequest;
    private SiteLoader oneVueRequest;
    private VersionChecker versionChecker;
    /**
     * Created while the activity is built on the main thread, so every runnable posted to it
     * touches views from the main thread.
     */
    private Handler handler = new Handler();
    private ChatManager chatServerApi;
    private TokenManager legacyLoginApi;
    private LoginManager newLoginApi;

    // 回调类实例
    private LoginCallback loginResultCallback = new LoginCallback();
    /**
     * Each callback is a single instance, so the object added in onResume is the same one removed
     * in onPause.
     */
    private TokenCallback tokenCallback = new TokenCallback();
    private LoginFlowCallback loginFlowCallback = new LoginFlowCallback();

    private String lastErrorMessage = "";
    /**
     * Set by the OPS router's account result and by chat-login failures. Its detail goes back with
     * the next login attempt, and its verificationCodeUrl feeds the captcha image.
     */
    private AccountResponse accountResponse = null;
    /**
     * Trial flags from ChatManager, kept only when the server is older than version 9.
     */
    private ChatFlags probationInfo = null;
    /**
     * Result of the latest TokenManager login. handleLoginResponse branches on its code, and
     * LoginCallback reads that code again after chat login succeeds.
     */
    private VerificationCodeResult serverResult = null;
    /**
     * Trial data from whichever token path ran last: TokenManager's LoginInfo or LoginManager's
     * AuthResponse through saveServerResponse.
     */
    private LicenseInfo accountProbation = null;

    private ServerSettingsStore serverSettings = new ServerSettingsStore(this);

    DisplayImageOptions imageOptions;

    /**
     * Acts on serverResult.code. Codes 5 and 4 store the token and siteId and open change
     * password, 4 as already expired. Codes 0 and 11 store them and go on to chat-server login.
     * Any other code dismisses the loading dialog and shows a toast; codes 2 and 7 get a fixed
     * IP-restriction text instead of the server message.
     */
    private void handleLoginResponse(LoginInfo responseData) {
        serverResult = responseData.loginResult;
        accountProbation = responseData.trialInfo;

        if (serverResult.code == 5) {
            globalBean.setToken(responseData.token);
            getSharedPreferences("live_chat_share", Context.MODE_PRIVATE).edit().putInt("siteId", siteId).apply();
            openChangePassword(false);
        } else if (serverResult.code == 4) {
            globalBean.setToken(responseData.token);
            getSharedPreferences("live_chat_share", Context.MODE_PRIVATE).edit().putInt("siteId", siteId).apply();
            openChangePassword(true);
        } else if (serverResult.code != 0 && serverResult.code != 11) {
            loadingDialog.dismiss();
            if (serverResult.code == 2 || serverResult.code == 7) {
                handler.post(new ToastRunnable(this, "You are trying to access Examplechat account from an unauthorized IP address.Please go to Control Panel,authorize your current IP address in IP Restrictions and try again. "));
            } else {
                handler.post(new ToastRunnable(this, serverResult.message));
            }
        } else {
            globalBean.setToken(responseData.token);
            getSharedPreferences("live_chat_share", Context.MODE_PRIVATE).edit().putInt("siteId", siteId).apply();

            // The chat login only runs inside onComplete. getChatServerUrls calls it on success
            // and on every fallback, so login proceeds even when the brand-config request fails.
            getChatServerUrls(chatServerUrl, siteId, chatServerApi, new ChatServerCallback() {
                @Override
                public void onComplete() {
                    // 去登录,经过onLoginSuccess() 或onLoginError()回调
                    chatServerApi.login(siteId, email, password, "", "",
                            globalBean.status, globalBean.getVersionId(), new MessageText(), globalBean.isXVersion);
                }
            });
        }
    }

    /**
     * Same steps as the success branch of handleLoginResponse, but with a JWT supplied by
     * two-factor verification or by LoginFlowCallback.
     */
    private void loginWithToken(String jwt) {
        globalBean.setToken(jwt);
        getSharedPreferences("live_chat_share", Context.MODE_PRIVATE).edit().putInt("siteId", siteId).apply();
        getChatServerUrls(chatServerUrl, siteId, chatServerApi, new ChatServerCallback() {
            @Override
            public void onComplete() {
                chatServerApi.login(siteId, email, password, "", "",
                        globalBean.status, globalBean.getVersionId(), new MessageText(), globalBean.isXVersion);
            }
        });
    }

    /**
     * Invoked once getChatServerUrls has set the server URLs on the ChatManager, whether from
     * brand config or from the main-server fallback.
     */
    public interface ChatServerCallback {
        void onComplete();
    }

    /**
     * Fetches the site's brand config from the portal, builds an ordered server list and hands it
     * to chatManager.restoreSession. onMessage parses the body; onResponse, which gets a response
     * code instead, falls back to the main server alone. Both paths end by calling
     * callback.onComplete.
     */
    public static void getChatServerUrls(String mainServerUrl, final int siteId, final ChatManager chatManager, ChatServerCallback callback) {
        String portalPath = GlobalBean.getInstance().getPortalPath();
        // With portal path P and siteId 42, this requests
        // P/api/login/partner/brandConfig?siteId=42.
        String url = portalPath + "/api/login/partner/brandConfig?siteId=" + siteId;

        MessageListener listener = new MessageListener() {
            @Override
            public void onMessage(String result) {
                try {
                    JSONObject jobj = new JSONObject(result);
                    // getString throws when the key is missing, so a config without chatServerUrls
                    // lands in the catch and uses the main server.
                    String chatServerUrlsStr = jobj.getString("chatServerUrls");
                    String[] serverUrls = splitUrls(chatServerUrlsStr);
                    for (int i = 0; i < serverUrls.length; i++) {
                        serverUrls[i] = replaceScheme(serverUrls[i]);
                    }
                    // Index 0 is the main server, because splitUrls always puts it first.
                    chatManager.restoreSession(serverUrls, 0);
                    callback.onComplete();
                } catch (Exception e) {
                    Log.e("getChatServerUrl error", e.getMessage());
                    // The fallback uses mainServerUrl as given, without the http-to-https rewrite
                    // that the success path applies.
                    chatManager.setServerUrl(mainServerUrl + "/livechathandler3.ashx?siteId=" + siteId);
                    callback.onComplete();
                }
            }

            // 主地址放在最前面，去掉空地址
            private String[] splitUrls(String chatServerUrlsStr) {
                // A null or empty list yields only the main URL; this branch does not check
                // mainServerUrl itself for emptiness.
                if (chatServerUrlsStr == null || chatServerUrlsStr.isEmpty()) {
                    return new String[]{mainServerUrl};
                }

                // The pattern also removes spaces around each comma. Empty pieces such as those
                // from ",," are dropped by the loop below.
                ArrayList<String> urls = new ArrayList<>(Arrays.asList(chatServerUrlsStr.split("\\s*,\\s*")));
                // The main URL is inserted first even if it also appears in the config, so
                // duplicates stay in the list.
                urls.add(0, mainServerUrl);
                ArrayList<String> result = new ArrayList<>();
                for (String url : urls) {
                    if (!url.isEmpty()) {
                        result.add(url);
                    }
                }

                return result.toArray(new String[0]);
            }

            private String replaceScheme(String serverUrl) {
                return serverUrl.replace("http://", "https://") + "/livechathandler3.ashx?siteId=" + siteId;
            }

            @Override
            public void onResponse(String szUrl, int nRespCode, String szResp) {
                chatManager.setServerUrl(mainServerUrl + "/livechathandler3.ashx?siteId=" + siteId);
                callback.onComplete();
            }
        };

        NetClientGet request = new NetClientGet(url, 15000, listener);
        request.start();
    }

    // 设置登录状态显示
    private void setLoginStatus(String status) {
        // Accepts both the short keys and the GUID-style keys for online and away. Any other key
        // leaves the label unchanged but still updates the selection and globalBean.status.
        switch (status) {
            case "0":
            case "00000000-0000-0000-0000-000000000000":
                statusText.setText(R.string.login_status_online);
                statusText.setTextColor(getResources().getColor(R.color.online));
                break;
            case "1":
            case "00000000-0000-0000-0000-000000000001":
                statusText.setText(R.string.login_status_away);
                statusText.setTextColor(getResources().getColor(R.color.away));
                break;
        }

        // Clears every selection, then selects each item whose key matches. If none match, no item
        // is selected.
        for (Object statusI : statusList) {
            OptionItem item = (OptionItem) statusI;
            if (item.isSelected()) {
                item.setSelected(false);
            }
            if (item.getKey().equals(status)) {
                item.setSelected(true);
            }
        }
        // globalBean.status goes with every login call and is saved by saveLoginPreferences when
        // "remember" is checked.
        globalBean.status = status;
    }

    class StatusClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // A new dialog is built on each click and kept in statusDialog so the item listener
            // can dismiss it. The clicked position indexes statusList directly, so the dialog rows
            // must follow statusList order.
            statusDialog = new StatusDialog.StatusDialogBuilder(LoginActivity.this)
                    .setTitle(getResources().getString(R.string.login_status_txt))
                    .setItems(statusList, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            statusDialog.dismiss();
                            setLoginStatus(((OptionItem) statusList.get(position)).getKey());
                        }
                    }).create();
            statusDialog.show();
        }
    }

    class LoginClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            hideKeyboard();
            email = loginEmailEdit.getText().toString().trim();
            password = passwordEdit.getText().toString();
            // The captcha entry is only read while its section is visible; otherwise an empty code
            // is sent.
            verificationCode = showVerificationCode ? verificationCodeEdit.getText().toString().trim() : "";

            // Preferences are saved before validation, so with "remember" checked an empty email
            // is stored as well.
            saveLoginPreferences(email);

            if (email.equals("")) {
                Toast.makeText(LoginActivity.this, R.string.login_email_null_alert, Toast.LENGTH_LONG).show();
                return;
            }
            if (password.equals("")) {
                Toast.makeText(LoginActivity.this, R.string.login_pswd_null_alert, Toast.LENGTH_LONG).show();
                return;
            }

            // Shown here and dismissed by whichever routing or login callback ends the attempt.
            loadingDialog.show();
            NetClient.loginDate = new Date();
            // The detail from the previous account response is echoed back, or an empty string on
            // the first attempt. force is false so a configured OneVue router is tried first.
            performLogin(email, password, verificationCode,
                    accountResponse != null ? accountResponse.detail : "", false);
        }
    }

    class SsoLoginClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(LoginActivity.this, SSOLoginFirstStepActivity.class);
            startActivity(intent);
        }
    }

    // 隐藏虚拟键盘
    private void hideKeyboard() {
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus()
                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    // 有OneVue路由时先走OneVue，否则（或版本低于100时）走OPS路由
    private void performLogin(String email, String password, String verificationCode, String detail, boolean force) {
        // In dedicated-server mode this is built from the saved server address, so it is never
        // blank there.
        String router = getOneVueRouterUrl();
        String defaultMainRouter = getString(R.string.oneVueStandby);
        // force is true only on the recursive call made when a site reports version below 100.
        // That call skips OneVue and uses the OPS router.
        if (router != null && !router.trim().isEmpty() && !force) {
            app.cache.SessionCallback oneVueCallback = new app.cache.SessionCallback() {
                @Override
                public void onSitesLoaded(Vector x2accounts) {
                    // Posted to the handler so the dialog and captcha views change on the main
                    // thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            hideVerificationCode();
                        }
                    });

                    // Only the first site's version is checked. Below 100, the whole login repeats
                    // through the OPS router with force set.
                    if (x2accounts.size() > 0 && ((SiteInfo) x2accounts.get(0)).version < 100) {
                        performLogin(email, password, verificationCode, detail, true);
                    } else {
                        // The site list and the X2 flag go to GlobalBean, and the site picker gets
                        // the credentials. Its choice returns through onActivityResult to
                        // handleSelectSiteResult.
                        globalBean.x2accounts = x2accounts;
                        globalBean.isX2 = true;
                        Intent intent = new Intent(LoginActivity.this, SelectSiteActivity.class);
                        intent.putExtra("email", LoginActivity.this.email);
                        intent.putExtra("pswd", LoginActivity.this.password);
                        startActivityForResult(intent, SelectSiteActivity.REQUEST_CODE);
                    }
                }

                @Override
                public void onError(final String message) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                        }
                    });
                    handler.post(new ToastRunnable(LoginActivity.this, message));
                }

                @Override
                public void onSiteLoaded(SiteInfo site) {
                    // Single-site result: versions below 100 repeat through OPS, as with the list
                    // above.
                    if (site.version < 100) {
                        performLogin(email, password, verificationCode, detail, true);
                    } else {
                        siteId = site.siteId;
                        chatServerUrl = site.chatServerUrl;
                        secondaryServerUrl = site.secondaryServerUrl;
                        // getChatServerUrls later reads this portal path to build the brand-config
                        // URL.
                        globalBean.setPortalPath(site.portalPath);
                        globalBean.setAPIPath(site.apiPath);

                        checkChatServerVersion();
                    }
                }
            };

            // The standby OneVue address always comes from the string resource, even in dedicated
            // mode.
            oneVueRequest = new SiteLoader(router, defaultMainRouter, oneVueCallback);
            oneVueRequest.loadAgentByEmail(email);
        } else {
            // 采用OPS API方式查询clID 和 chatURL
            app.cache.AccountCallback opsCallback = new app.cache.AccountCallback() {
                @Override
                public void onLinksLoaded(Vector sites) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            hideVerificationCode();
                        }
                    });

                    // OPS site lists are stored in accounts, not x2accounts, and isX2 is left
                    // unchanged here.
                    globalBean.accounts = sites;

                    Intent intent = new Intent(LoginActivity.this, SelectSiteActivity.class);
                    intent.putExtra("email", LoginActivity.this.email);
                    intent.putExtra("pswd", LoginActivity.this.password);
                    startActivityForResult(intent, SelectSiteActivity.REQUEST_CODE);
                }

                @Override
                public void onLinkReceived(ChatLink siteLink) {
                    // ChatLink carries the site: linkId is the site id, url the chat server URL,
                    // shortUrl the secondary URL and title the portal path.
                    siteId = siteLink.linkId;
                    chatServerUrl = siteLink.url;
                    secondaryServerUrl = siteLink.shortUrl;
                    globalBean.setPortalPath(siteLink.title);

                    // Both routing paths end in the same version check once the site fields are
                    // set.
                    checkChatServerVersion();
                }

                @Override
                public void onError(final String message) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                        }
                    });
                    handler.post(new ToastRunnable(LoginActivity.this, message));
                }

                @Override
                public void onAccountLoaded(final String message, AccountResponse result) {
                    // A null result means the router failed; its message is shown as a toast.
                    if (result == null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                            }
                        });
                        handler.post(new ToastRunnable(LoginActivity.this, message));
                    } else {
                        // Stored before posting, so handleAccountResponse and a later captcha
                        // refresh see the same response.
                        accountResponse = result;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                handleAccountResponse(accountResponse);
                            }
                        });
                    }
                }
            };

            // The OPS request carries the credentials, the captcha entry and the echoed detail to
            // the main and standby routers.
            routerRequest = new ChatApiClient(getMainRouterUrl(), getStandbyRouterUrl(), opsCallback);
            routerRequest.requestWithParams(email, password, verificationCode, detail);
        }
    }

    /**
     * 到chatServer检查版本号
     */
    private void checkChatServerVersion() {
        // If canX is false, the server is treated as older: the X flags are cleared, the saved
        // token is removed, and ChatManager's operator login reports through LoginCallback.
        // Otherwise the flags are stored on GlobalBean and as "true"/"false" strings in
        // preferences, and completeLogin chooses the token path. The error argument is not read.
        versionChecker = new VersionChecker(new FlagsCallback() {

            @Override
            public void onFlagsUpdated(boolean isX2, boolean canX, boolean isX, String error) {
                if (!canX) {
                    globalBean.isChatServer9OrLater = false;
                    globalBean.isXVersion = false;
                    // Putting a null string removes the key from SharedPreferences.
                    getSharedPreferences("live_chat_share", Context.MODE_PRIVATE).edit().putString("token", null).apply();
                    startChatServerLogin();
                } else {
                    globalBean.isChatServer9OrLater = true;
                    globalBean.isXVersion = isX;
                    globalBean.isX2 = isX2;
                    final SharedPreferences chlSp = getSharedPreferences("live_chat_share",
                            Context.MODE_PRIVATE);
                    chlSp.edit().putString("isXVersion", isX ? "true" : "false").apply();
                    chlSp.edit().putString("isX2", isX2 ? "true" : "false").apply();
                    completeLogin();
                }
            }
        });
        // Both the main and the secondary URL are passed, so the check can use either server.
        versionChecker.checkVersion(chatServerUrl, secondaryServerUrl, true);
    }

    /**
     * In dedicated mode the fixed path is appended to the saved address; for example, address H
     * gives H/urlhandler.ashx. Otherwise the URL comes from a string resource.
     */
    private String getMainRouterUrl() {
        if (serverSettings.getDedicatedServerMode()) {
            return serverSettings.getDedicatedServerAddress() + "/urlhandler.ashx";
        }
        return getString(R.string.mainRouter);
    }

    private String getStandbyRouterUrl() {
        if (serverSettings.getDedicatedServerMode()) {
            return serverSettings.getDedicatedStandbyServerAddress() + "/urlhandler.ashx";
        }
        return getString(R.string.standbyRouter);
    }

    /**
     * Only the main dedicated address has a OneVue form; no standby OneVue URL is built from
     * settings.
     */
    private String getOneVueRouterUrl() {
        if (serverSettings.getDedicatedServerMode()) {
            return serverSettings.getDedicatedServerAddress() + "/api/v1/router";
        }
        return getString(R.string.oneVue);
    }

    /**
     * Works in two passes. First, seven result values reveal and reload the captcha. Then the
     * switch chooses a toast, an IP-blocked screen or a change-password screen. Any other result
     * does nothing here; both callers dismiss the loading dialog first.
     */
    private void handleAccountResponse(AccountResponse response) {
        if (response == null) {
            return;
        }

        // 账号以下几个错误返回需要图形验证码
        if (response.result == AccountResponse.EnumResponse.enumAdminIPBlockandShowVCode
                || response.result == AccountResponse.EnumResponse.enumNormalErrorAndShowVCode
                || response.result == AccountResponse.EnumResponse.enumOperatorIPBlockAndShowVCode
                || response.result == AccountResponse.EnumResponse.enumOperatorPasswordWillExpiredAndSHowVCode
                || response.result == AccountResponse.EnumResponse.enumOperatorPasswordExpiredAndShowVcode
                || response.result == AccountResponse.EnumResponse.enumVerificationCodeNotRight
                || response.result == AccountResponse.EnumResponse.enumVerificationCodeNotRightAndShowVCode) {
            // Runs before the switch, so the captcha is reloaded even when the result then opens
            // another screen.
            showVerificationCodeSection();
        }

        switch (response.result) {
            case enumNormalError:
            case enumNormalErrorAndShowVCode:
            case enumVerificationCodeNotRight:
            case enumVerificationCodeNotRightAndShowVCode:
            case enumSitePurged:
            case enumOperatorExceed:
                loadingDialog.dismiss();
                String msg = response.message;
                // The server message may contain HTML, so it is converted to plain text for the
                // toast.
                Toast.makeText(LoginActivity.this, ChatHtmlUtils.fromHtml(msg).toString(), Toast.LENGTH_LONG).show();
                break;
            case enumOperatorIPBlock:
            case enumOperatorIPBlockAndShowVCode:
                openIpBlocked(false);
                break;
            case enumAdminIPBlock:
            case enumAdminIPBlockandShowVCode:
                openIpBlocked(true);
                break;
            case enumOperatorPasswordExpired:
            case enumOperatorPasswordExpiredAndShowVcode:
                openChangePassword(true);
                break;
            case enumOperatorPasswordWillExpired:
            case enumOperatorPasswordWillExpiredAndSHowVCode:
                openChangePassword(false);
                break;
            default:
                break;
        }
    }

    private void hideVerificationCode() {
        showVerificationCode = false;
        verificationCodeLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == InputCodeActivity.REQUEST_CODE) {
            // User is coming back after seeing "Input Code" Activity.
            if (resultCode == InputCodeActivity.RESULT_VERIFIED) {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        showLoadingDialog();
                    }
                };
                handler.postDelayed(task, 0);
                // The skip-2FA token is saved before logging in with the JWT, so the next
                // LoginManager.login in completeLogin can send it.
                serverSettings.saveSkip2FAToken(data.getStringExtra("SKIP_2FA_TOKEN"));
                loginWithToken(data.getStringExtra("LOGIN_JWT"));
            }
        }

        if (requestCode == SetupRequiredActivity.REQUEST_CODE) {
            // User is coming back after seeing "Set up required" Activity.
            if (resultCode == SetupRequiredActivity.RESULT_I_HAVE_SETUP) {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        // Repeats the full login from the current field contents, since the user
                        // has now set up two-factor.
                        retryLogin();
                    }
                };

                handler.postDelayed(task, 0);
            }
        }

        if (requestCode == ChangePasswordActivity.REQUEST_CHANGE_PASSWORD) {
            if (resultCode == ChangePasswordActivity.RESULT_SUCCESS) {
                // The new password replaces the field's contents, and the login button reruns the
                // whole flow with it; the email comes from its field as before.
                String newPassword = data.getStringExtra("NEW_PASSWORD");
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        fillEmailAndLogin(newPassword);
                    }
                };
                handler.postDelayed(task, 0);
            }
        }

        if (requestCode == SelectSiteActivity.REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        handleSelectSiteResult(data);
                    }
                };
                handler.postDelayed(task, 0);
            }
        }
    }

    /**
     * callOnClick runs LoginClickListener, which re-reads every field and starts a fresh attempt.
     */
    private void retryLogin() {
        loginButton.callOnClick();
    }

    private void fillEmailAndLogin(String password) {
        passwordEdit.setText(password);
        loginButton.callOnClick();
    }

    /**
     * The site id defaults to 0 if the extra is missing. secondaryServerUrl keeps the value from
     * the last routing callback.
     */
    private void handleSelectSiteResult(Intent data) {
        loadingDialog.show();
        chatServerUrl = data.getStringExtra("CHAT_SERVER_URL");
        siteId = data.getIntExtra("SITE_ID", 0);
        checkChatServerVersion();
    }

    private void showLoadingDialog() {
        loadingDialog.show();
    }

    private void startChatServerLogin() {
        chatServerApi.setConnected(false);
        chatServerApi.setServerUrl(chatServerUrl.replace("http://", "https://") + "/livechathandler3.ashx?siteId=" + siteId);
        chatServerApi.requestOperatorLogin(siteId, email, password, "", "",
                globalBean.status, globalBean.getVersionId(), new MessageText());
    }

    /**
     * Both dialogs are built once. The retry dialog's cancel re-enables the login button that
     * error 1007 disabled; confirm reshows loading and calls forceLogin with the same credentials
     * and settings.
     */
    private void initDialogs() {
        // Must exist before onResume, because restoreSavedLogin dismisses it on every resume.
        loadingDialog = new LoginDialog.LoginDialogBuilder(LoginActivity.this).setMessage(getString(R.string.login_dialog_text)).create();
        retryDialog = new CheckLoginDialog.CheckLoginDialogBuilder(this)
                .setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        retryDialog.dismiss();
                        loginButton.setEnabled(true);
                    }
                })
                .setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        retryDialog.dismiss();
                        loadingDialog.show();
                        chatServerApi.forceLogin(siteId, email, password, "", "",
                                globalBean.status, globalBean.getVersionId(), globalBean.isChatServer9OrLater, new MessageText(), true);
                    }
                }).create();
    }

    // ChatManager 的回调.告诉用户登录的结果.
    private class LoginCallback extends LiveChatListener {
        @Override
        public void onChatStarted(AccountResponse response, ChatFlags info) {
            globalBean.isLogin = true;
            if (!globalBean.isChatServer9OrLater) {
                accountResponse = response;
                probationInfo = info;
            }

            handler.post(new Runnable() {

                @Override
                public void run() {
                    loadingDialog.dismiss();
                    loginButton.setEnabled(false);
                    hideVerificationCode();
                    // The password field is cleared and the login button disabled once the main
                    // screen opens.
                    passwordEdit.setText("");
                    globalBean.updateFCMToken();
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    startActivity(intent);
                    if (!globalBean.isChatServer9OrLater) {
                        if (accountResponse.result == AccountResponse.EnumResponse.enumOperatorPasswordWillExpired || accountResponse.result == AccountResponse.EnumResponse.enumOperatorPasswordWillExpiredAndSHowVCode) {
                            openChangePassword(false);
                        }

                        if (probationInfo != null && !probationInfo.enabled) {
                            // On older servers the reminder shows only for a count of 1 or 2 and
                            // passes count minus one; a count of 2 passes 1.
                            if (probationInfo.count < 3 && probationInfo.count > 0) {
                                Intent bintent = new Intent(LoginActivity.this, ProbationActivity.class);
                                bintent.putExtra("days", probationInfo.count - 1);
                                startActivity(bintent);
                            }
                        }
                    } else {
                        if (!globalBean.isX2) {
                            // In this branch code 5 or 9 from the TokenManager result prompts a
                            // password change after the main screen opens.
                            if (serverResult.code == 5 || serverResult.code == 9) {
                                openChangePassword(false);
                            }

                            if (accountProbation != null && !accountProbation.haveBillingInfo) {
                                // The reminder shows when the reminder value is at most 3 and the
                                // days remaining are within it. ProbationActivity gets the days
                                // remaining minus one, e.g. 2 days remaining passes 1.
                                if (accountProbation.trialPeriodReminderDays <= 3 && accountProbation.daysRemaining <= accountProbation.trialPeriodReminderDays) {
                                    Intent bintent = new Intent(LoginActivity.this, ProbationActivity.class);
                                    bintent.putExtra("days", accountProbation.daysRemaining - 1);
                                    startActivity(bintent);
                                }
                            }
                        } else {
                            // X2 accounts use the LoginManager code that saveServerResponse
                            // stored, not serverResult.
                            if (lastResponseCode == 5 || lastResponseCode == 9) {
                                openChangePassword(false);
                            }

                            // Same reminder rule as the non-X2 branch above, fed by the
                            // LoginManager license data.
                            if (accountProbation != null && !accountProbation.haveBillingInfo) {
                                if (accountProbation.trialPeriodReminderDays <= 3 && accountProbation.daysRemaining <= accountProbation.trialPeriodReminderDays) {
                                    Intent bintent = new Intent(LoginActivity.this, ProbationActivity.class);
                                    bintent.putExtra("days", accountProbation.daysRemaining - 1);
                                    startActivity(bintent);
                                }
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onChatStartFailed(int errorCode, String msg, AccountResponse response) {
            lastErrorMessage = msg;
            accountResponse = response;

            switch (errorCode) {
                case 1035:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            Intent intent = new Intent(LoginActivity.this, ProbationActivity.class);
                            intent.putExtra("days", 0);
                            intent.putExtra("expired", true);
                            startActivity(intent);
                        }
                    });
                    break;
                case 1031:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            showIpBlockDialog(lastErrorMessage);
                        }
                    });
                    break;
                case 1007:
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            // Stays disabled until the retry dialog's cancel button re-enables it.
                            loginButton.setEnabled(false);
                            retryDialog.show();
                        }
                    });
                    break;
                case 3124:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            handleAccountResponse(accountResponse);
                        }
                    });
                    break;
                default:
                    loadingDialog.dismiss();
                    handler.post(new ToastRunnable(LoginActivity.this, msg));
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            loginButton.setEnabled(true);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Runs on every resume. It resets the dialog and button, removes any stored "pswd" key,
     * restores the status, and fills the email only when "remember" was saved.
     */
    private void restoreSavedLogin() {
        loadingDialog.dismiss();
        loginButton.setEnabled(true);

        final SharedPreferences chlSp = getSharedPreferences("live_chat_share", Context.MODE_MULTI_PROCESS);
        chlSp.edit().remove("pswd").apply();
        // With nothing saved, the default "0" selects online in setLoginStatus.
        setLoginStatus(chlSp.getString("status", "0"));
        boolean ifSave = chlSp.getBoolean("ifSave", false);
        if (ifSave) {
            saveCheckBox.setChecked(true);
            loginEmailEdit.setText(chlSp.getString("email", ""));
        } else {
            saveCheckBox.setChecked(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        restoreSavedLogin();
        refreshVerificationCode();

        chatServerApi.addListener(loginResultCallback);
        legacyLoginApi.addListener(tokenCallback);
        newLoginApi.addListener(loginFlowCallback);
    }

    /**
     * 拿到全局的ChatServerApi
     */
    private void initViews() {
        // The cast needs the application object to be a GlobalBean, or it throws a
        // ClassCastException.
        globalBean = (GlobalBean) getApplicationContext();
        chatServerApi = ChatManager.getInstance();
        legacyLoginApi = TokenManager.getInstance();
        newLoginApi = LoginManager.getInstance();
        setStatusButton = (Button) findViewById(R.id.set_status_btn);
        setStatusButton.setOnClickListener(new StatusClickListener());

        statusText = (TextView) findViewById(R.id.login_status);
        statusText.setOnClickListener(new StatusClickListener());

        loginEmailEdit = (EditText) findViewById(R.id.login_email_edit);

        passwordEdit = (EditText) findViewById(R.id.login_password_edit);
        passwordEdit.setTypeface(Typeface.DEFAULT);
        passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
        passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Either the Done action or an Enter key event starts login; returning true
                // consumes the event.
                if ((actionId == EditorInfo.IME_ACTION_DONE)
                        || (event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    loginButton.callOnClick();
                    return true;
                }
                return false;
            }
        });

        loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new LoginClickListener());

        ssoLoginButton = (Button) findViewById(R.id.sso_login_button);
        ssoLoginButton.setOnClickListener(new SsoLoginClickListener());

        saveCheckBox = (CheckBox) findViewById(R.id.login_ifsave_checkbox);
        saveCheckBox.setOnCheckedChangeListener(new RememberCheckListener(this));

        // Replaces the field's initial list with the shared status list before any status is set.
        statusList = globalBean.getStatusList();

        verificationCodeEdit = (EditText) findViewById(R.id.login_verification_code_edit);

        verificationCodeImage = (ImageView) findViewById(R.id.login_verification_code_image);
        verificationCodeImage.setOnClickListener(new VerificationImageClickListener());

        verificationCodeLayout = (RelativeLayout) findViewById(R.id.login_cell_verification_code);
        hideVerificationCode();//初始化先隐藏验证码区域,需要的时候再显示

        initDialogs();

        // Captcha images show a loading drawable and are cached in memory. Each refresh adds a
        // random parameter, so the cache never returns an old image.
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.vcode_loading)
                .cacheInMemory(true).build();
    }

    class VerificationImageClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            refreshVerificationCode();
        }
        
    }

    /**
     * X2 accounts go through LoginManager with any stored skip-2FA token, and their results reach
     * LoginFlowCallback. Other accounts go through TokenManager, whose results reach
     * TokenCallback.
     */
    private void completeLogin() {
        // The endpoint is built the same way as in startChatServerLogin before the token login
        // starts.
        chatServerApi.setConnected(false);
        chatServerApi.setServerUrl(chatServerUrl.replace("http://", "https://") + "/livechathandler3.ashx?siteId=" + siteId);
        if (globalBean.isX2) {
            newLoginApi.login(email, password, siteId, serverSettings.getSkip2FAToken());
        } else {
            legacyLoginApi.loginWithPassword(email, password, siteId);
        }
    }

    /**
     * Receives TokenManager results. A refreshed token is stored under "token", the same key the
     * older-server path removes, and a login result goes to handleLoginResponse.
     */
    private class TokenCallback extends TokenListener {

        @Override
        public void onError(String msg) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.dismiss();
                }
            });
            handler.post(new ToastRunnable(LoginActivity.this, msg));
        }

        @Override
        public void onTokenRefreshed(String token) {
            getSharedPreferences("live_chat_share", Context.MODE_PRIVATE).edit().putString("token", token).apply();
        }

        @Override
        public void onLoginResult(LoginInfo result) {
            handleLoginResponse(result);
        }
    }

    /**
     * A fresh LicenseInfo replaces the previous one on every result, so old trial data is never
     * reused. Its fields are copied only when the response has a license; otherwise they keep
     * their defaults.
     */
    private void saveServerResponse(AuthResponse result) {
        accountProbation = new LicenseInfo();
        lastResponseCode = result.code;
        if (result.license != null) {
            accountProbation.daysRemaining = result.license.daysRemaining;
            accountProbation.haveBillingInfo = result.license.haveBillingInfo;
            accountProbation.message = result.license.message;
            accountProbation.code = result.license.code;
            accountProbation.trialPeriodReminderDays = result.license.trialPeriodReminderDays;
        }
    }

    private class LoginFlowCallback extends EntityCallback {
        /**
         * The action string picks one of three paths: open code entry, open two-factor setup, or
         * log in directly with the returned JWT.
         */
        private void handleVerificationStep(AuthResponse result) {
            if (result.action.equals(TwoFactorKeys.NEED_2FA_VERIFY_KEY)) {
                // The stored skip-2FA token is cleared before code entry opens. InputCodeActivity
                // gets the portal's /api/global URL, the site id, the token and the required flag,
                // and returns a JWT through onActivityResult.
                serverSettings.saveSkip2FAToken(null);
                String url = GlobalBean.getInstance().getPortalPath() + "/api/global";
                if (!result.required) {
                    serverSettings.saveSkip2FAToken(null);
                }
                startActivityForResult(
                        InputCodeActivity.createIntent(
                                LoginActivity.this, url, result.siteId,
                                result.token, serverSettings.getSkip2FAToken(), result.required), InputCodeActivity.REQUEST_CODE);
            } else if (result.action.equals(TwoFactorKeys.NEED_2FA_SETUP_KEY)) {
                startActivityForResult(SetupRequiredActivity.createIntent(LoginActivity.this), SetupRequiredActivity.REQUEST_CODE);
            } else {
                // Without a two-factor step, result.token becomes the skip-2FA token sent on the
                // next login, and loginWithToken continues with loginJwt.
                serverSettings.saveSkip2FAToken(result.token);
                loginWithToken(result.loginJwt);
            }
        }

        private void openChangePasswordFromFlow() {
            openChangePassword(false);
        }

        private void handleNextStep(AuthResponse result) {
            handleVerificationStep(result);
        }

        private void showPasswordExpiryFromFlow(AuthResponse result) {
            // "Change now" opens change password as not yet expired. "Later" continues with the
            // normal two-factor or token step for the same result.
            showPasswordExpiryDialog(
                    () -> openChangePasswordFromFlow(),
                    () -> handleNextStep(result)
            );
        }

        private void showToastMessage(String message) {
            Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onAuthResult(AuthResponse result) {
            // Runs first so lastResponseCode and the trial data are ready when LoginCallback
            // reacts after chat login.
            saveServerResponse(result);
            loadingDialog.dismiss();
            if (result.code == 0) {
                // The step starts activities, so it runs on the UI thread.
                runOnUiThread(() -> handleVerificationStep(result));

            } else if (result.code == 111) {
                // Codes 111 and 104 save the site id first, because the password screens that
                // follow lead back into a login.
                getSharedPreferences("live_chat_share", Context.MODE_PRIVATE).edit().putInt("siteId", siteId).apply();
                runOnUiThread(() -> {
                    showPasswordExpiryFromFlow(result);
                });
            } else if (result.code == 104) {
                getSharedPreferences("live_chat_share", Context.MODE_PRIVATE).edit().putInt("siteId", siteId).apply();
                openChangePassword(true);
            } else if (result.code == 102 || result.code == 103) {
                // Codes 102 and 103 get a fixed IP-restriction message that includes the branding
                // string resource.
                handler.post(new ToastRunnable(LoginActivity.this, "You are trying to access " + getString(R.string.branding) + " account from an unauthorized IP address." +
                        "Please go to Control Panel,authorize your current IP address in IP Restrictions and try again. "));
            } else {
                String errorMessage = ChatHtmlUtils.fromHtml(result.message).toString();
                runOnUiThread(() -> showToastMessage(errorMessage));
            }
        }

        @Override
        public void onError(String e) {
            // The base callback's handling runs before the dialog is dismissed and the toast is
            // shown.
            super.onError(e);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.dismiss();
                }
            });
            handler.post(new ToastRunnable(LoginActivity.this, e));
        }
    }

    /**
     * 刷新图片验证码
     */
    private void refreshVerificationCode() {
        if (showVerificationCode) {
            String uuid = UUID.randomUUID().toString();
            String imgUrl = accountResponse.verificationCodeUrl + "&ImageTimes=2&r=" + uuid;
            ImageLoader.getInstance().displayImage(imgUrl, verificationCodeImage, imageOptions);
            verificationCodeEdit.setText("");
        }
    }

    /**
     * Unchecking removes the saved email, status and flag at once. Checking writes nothing until
     * the next login click calls saveLoginPreferences.
     */
    class RememberCheckListener implements CompoundButton.OnCheckedChangeListener {
        private Context context;

        public RememberCheckListener(Context ctx) {
            this.context = ctx;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final SharedPreferences chlSp = context.getSharedPreferences("live_chat_share", Context.MODE_MULTI_PROCESS);
            if (!isChecked) {
                chlSp.edit().remove("email").remove("status").remove("ifSave").apply();
            }
        }
    }

    /**
     * Every password login clears ifSSOFlag. Email and status are stored only while "remember" is
     * checked.
     */
    private void saveLoginPreferences(String email) {
        final SharedPreferences chlSp = getSharedPreferences("live_chat_share", Context.MODE_PRIVATE);
        chlSp.edit().putBoolean("ifSSOFlag", false).apply();
        if (saveCheckBox.isChecked()) {
            chlSp.edit().putBoolean("ifSave", true).apply();
            chlSp.edit().putString("email", email).apply();
            chlSp.edit().putString("status", globalBean.status).apply();
        } else {
            chlSp.edit().putBoolean("ifSave", false).apply();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);
        // Registers in the shared stack so the back key's finishAll also closes this activity.
        ActivityStack.getInstance().getActivities().add(this);
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityStack.getInstance().finishAll();
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the same instances that onResume added.
        chatServerApi.removeListener(loginResultCallback);
        legacyLoginApi.removeListener(tokenCallback);
        newLoginApi.removeListener(loginFlowCallback);
    }

    /**
     * Request code 3. A result of 1 with NEW_PASSWORD starts a new login. Token-login results
     * call this from a worker thread, so the view work runs on the UI thread.
     */
    private void openChangePassword(Boolean hasExpired) {
        runOnUiThread(() -> {
            hideVerificationCode();
            Intent intent = new Intent(LoginActivity.this, ChangePasswordActivity.class);
            intent.putExtra("EMAIL", email);
            intent.putExtra("PASSWORD", password);
            intent.putExtra("SITE_ID", siteId);
            intent.putExtra("HAS_EXPIRED", hasExpired);
            startActivityForResult(intent, ChangePasswordActivity.REQUEST_CHANGE_PASSWORD);
        });
    }

    /**
     * Opens the IP-blocked screen with the email, the site id and whether the block is on an admin
     * account. It does its view work on the calling thread; its caller, handleAccountResponse, is
     * always run from handler posts on the main thread.
     */
    private void openIpBlocked(Boolean isAdminAccount) {
        hideVerificationCode();
        Intent intent = new Intent(LoginActivity.this, IPBlockedActivity.class);
        intent.putExtra("email", email);
        intent.putExtra("siteId", siteId);
        intent.putExtra("isAdmin", isAdminAccount);
        startActivity(intent);
    }

    private void showIpBlockDialog(String msg) {
        // Kept in messageDialog so the confirm button can dismiss it.
        messageDialog = new MessageDialog.MessageDialogBuilder(LoginActivity.this).setMessage(msg).setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }
        }).create();
        messageDialog.show();
    }

    private void showPasswordExpiryDialog(Runnable onChangeNow, Runnable onChangeLater) {
        // The dialog cannot be cancelled, so the user must choose one of the two buttons.
        new AlertDialog.Builder(this)
                .setMessage(R.string.password_will_expire_title)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_change_now, (DialogInterface dialog, int which) -> {
                    onChangeNow.run();
                })
                .setNegativeButton(R.string.btn_change_later, (DialogInterface dialog, int which) -> {
                    onChangeLater.run();
                }).show();
    }

    private void showVerificationCodeSection() {
        // The flag is set before the refresh, which otherwise returns without loading an image.
        showVerificationCode = true;
        verificationCodeLayout.setVisibility(View.VISIBLE);
        refreshVerificationCode();
    }
}
