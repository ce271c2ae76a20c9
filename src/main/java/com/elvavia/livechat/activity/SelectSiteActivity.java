/*
 * Lets the user pick one of the sites stored on the application object and returns that choice to
 * the activity that launched this one. It also reacts to login outcomes reported by three
 * singleton managers. initData builds the site list from either the x2 account vector or the
 * chat-link vector, binds it to an adapter, and registers one listener each on ChatManager,
 * TokenManager and LoginManager; onDestroy removes them. Token and auth results go to
 * handleLoginResult and handleAuthResult, which save the token or siteId to the live_chat_share
 * preferences and then start a chat login, open the change-password screen or show a toast.
 * Chat-login callbacks choose between error dialogs, a forced re-login, the blocked-IP or
 * change-password screens, and MainActivity, with most dialog and toast work posted through
 * mainHandler.
 */
package com.elvavia.livechat.activity;

import PelsaNia.MessageText;

import app.cache.ChatManager;
import app.cache.EntityCallback;
import app.cache.LiveChatListener;
import app.cache.LoginManager;
import app.cache.TokenManager;
import app.cache.TokenListener;

import DorveLix.SiteInfo;

import app.ui.adapter.SiteListAdapter;

import app.util.DateUtil;
import app.util.ServerSettingsStore;
import app.util.ToastRunnable;
import app.util.IconTypefaceUtil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.elvavia.livechat.entity.AccountResponse;
import com.elvavia.livechat.entity.ChatFlags;
import com.elvavia.livechat.entity.ChatLink;
import com.elvavia.livechat.entity.AuthResponse;
import com.elvavia.livechat.entity.LoginInfo;
import com.elvavia.livechat.widgets.LoginDialog;
import com.elvavia.livechat.widgets.MessageDialog;
import com.elvavia.livechat.widgets.CheckLoginDialog;
import com.livehelp100.livechat.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

@SuppressLint("ShowToast")
public class SelectSiteActivity extends Activity {
    public static final int REQUEST_CODE = 4;
    private GlobalBean globalBean;
    private Button backButton;
    private ListView siteListView;
    private SiteListAdapter siteAdapter;
    /**
     * Holds the SiteInfo rows shown by the list. The adapter receives this same list, and click
     * positions index straight into it.
     */
    private List siteItems = new ArrayList<>();
    /**
     * The site picked in the list. Every later login, forceLogin, preferences write and screen
     * extra reads this field, so it must be set before any of them run.
     */
    private int siteId;
    private Handler mainHandler;
    private String chatServerUrl;
    private LoginDialog loadingDialog;
    private MessageDialog errorDialog;
    private String errorMessage;
    /**
     * Raw vectors taken from the application object: accounts holds ChatLink items and x2Accounts
     * holds entity SiteInfo items. buildSiteList casts them accordingly.
     */
    private Vector accounts;
    private CheckLoginDialog checkLoginDialog;
    private TokenManager tokenManager;
    private ChatManager loginService;
    private LoginManager loginManager;
    /**
     * Read from the launching intent's "email" and "pswd" extras. They are passed unchanged to
     * each login call and to the change-password screen.
     */
    private String email;
    private String password;
    private Vector x2Accounts;

    private ChatLoginListener loginCallback = new ChatLoginListener();
    private TokenLoginListener tokenLoginListener = new TokenLoginListener();
    private AuthResultListener authResultListener = new AuthResultListener();
    private ServerSettingsStore serverSettings = new ServerSettingsStore(this);

    /**
     * Maps a failed chat-start response to a UI action. A null response does nothing, and any enum
     * value not listed here also falls through without effect. Plain errors dismiss the loading
     * dialog and toast the server message. IP blocks open IPBlockedActivity, with isAdmin set true
     * only for the admin variants. Password cases open ChangePasswordActivity, where true means
     * already expired and false means about to expire.
     */
    private void handleLoginResponse(AccountResponse response) {
        if (response == null) return;

        switch (response.result) {
            case enumNormalError:
            case enumNormalErrorAndShowVCode:
            case enumVerificationCodeNotRight:
            case enumVerificationCodeNotRightAndShowVCode:
            case enumSitePurged:
            case enumOperatorExceed: {
                loadingDialog.dismiss();
                Toast.makeText(SelectSiteActivity.this, response.message, Toast.LENGTH_LONG).show();
                break;
            }

            // Unlike the cases above, the blocked-IP and password branches leave loadingDialog
            // showing. The caller at the 3124 case dismisses it before calling in.
            case enumOperatorIPBlock:
            case enumOperatorIPBlockAndShowVCode: {
                startIpBlockedActivity(false);
                break;
            }
            case enumAdminIPBlock:
            case enumAdminIPBlockandShowVCode:{
                startIpBlockedActivity(true);
                break;
            }

            case enumOperatorPasswordExpired:
            case enumOperatorPasswordExpiredAndShowVcode:{
                startChangePasswordActivity(true);
                break;
            }
            case enumOperatorPasswordWillExpiredAndSHowVCode:
            case enumOperatorPasswordWillExpired:{
                startChangePasswordActivity(false);
                break;
            }

        }
    }

    /**
     * globalBean must be assigned before buildSiteList runs, because that method reads isX2 and
     * the account vectors from it.
     */
    private void initData() {
        globalBean = (GlobalBean) getApplicationContext();
        accounts = globalBean.accounts;
        x2Accounts = globalBean.x2accounts;
        loginService = ChatManager.getInstance();
        // Each manager is a process-wide singleton, so these listeners stay attached until
        // onDestroy removes them.
        loginService.addListener(loginCallback);
        tokenManager = TokenManager.getInstance();
        tokenManager.addListener(tokenLoginListener);
        loginManager = LoginManager.getInstance();
        loginManager.addListener(authResultListener);

        // A no-argument Handler binds to the looper of the thread running onCreate. Runnables
        // posted from manager callbacks therefore run on the UI thread.
        mainHandler = new Handler();
        // The list is filled before the adapter is created, so the adapter sees every site at once
        // with no later change notification.
        buildSiteList();

        Intent intent = getIntent();
        email = intent.getStringExtra("email");
        password = intent.getStringExtra("pswd");

        backButton = (Button) findViewById(R.id.select_site_back_btn);
        IconTypefaceUtil.applyIconTypeface(this, backButton);

        backButton.setOnClickListener(new BackClickListener());
        siteListView = (ListView) findViewById(R.id.select_site_list);

        siteAdapter = new SiteListAdapter(siteItems, this);
        siteListView.setAdapter(siteAdapter);
        siteListView.setOnItemClickListener(new SiteItemClickListener());
        // One loading dialog is created here and shown or dismissed by the click handler, the
        // forced-login confirm and the failure callbacks.
        loadingDialog = new LoginDialog.LoginDialogBuilder(this).setMessage(getString
                (R.string.login_dialog_text)).create();
    }

    /**
     * Converts whichever account vector is active into display SiteInfo rows, appending in vector
     * order. An empty vector leaves an empty list.
     */
    private void buildSiteList() {
        if (globalBean.isX2) {
            // X2 sites have no validity dates, so the two date slots get empty strings and the
            // portal and API paths fill the later slots.
            for (com.elvavia.livechat.entity.SiteInfo item : (Vector<com.elvavia.livechat.entity.SiteInfo>) x2Accounts) {
                SiteInfo siteInfo = new SiteInfo(item.id, item.chatServerUrl, "", "",
                        item.portalPath, item.createTime, item.apiPath);
                siteItems.add(siteInfo);
            }
        } else {
            for (ChatLink item : (Vector<ChatLink>) accounts) {
                // Non-X2 links show their start and expiry times formatted with the pattern
                // MM/dd/yyyy. Their last two slots are empty strings.
                String expDate = DateUtil.formatDate(item.expireTime, "MM/dd/yyyy");
                String activeDate = DateUtil.formatDate(item.startTime, "MM/dd/yyyy");
                SiteInfo siteInfo = new SiteInfo(item
                        .linkId,
                        item.url, expDate, activeDate, item.title, "", "");
                siteItems.add(siteInfo);
            }
        }

    }

    /**
     * Boxed Boolean values are passed, so the extras are stored as boolean values that
     * IPBlockedActivity reads under "isAdmin".
     */
    private void startIpBlockedActivity(Boolean isAdmin) {
        Intent toIPBlock = new Intent(SelectSiteActivity.this, IPBlockedActivity.class);
        toIPBlock.putExtra("email", email);
        toIPBlock.putExtra("siteId", siteId);
        toIPBlock.putExtra("isAdmin", isAdmin);
        startActivity(toIPBlock);
    }

    /**
     * Keys here are upper-case ("EMAIL", "SITE_ID", "HAS_EXPIRED"), unlike the lower-case keys
     * used for IPBlockedActivity.
     */
    private void startChangePasswordActivity(Boolean expired) {
        Intent toChangePwd = new Intent(SelectSiteActivity.this, ChangePasswordActivity.class);
        toChangePwd.putExtra("EMAIL", email);
        toChangePwd.putExtra("PASSWORD", password);
        toChangePwd.putExtra("SITE_ID", siteId);
        toChangePwd.putExtra("HAS_EXPIRED", expired);
        startActivity(toChangePwd);
    }

    /**
     * Handles a token-login result by its numeric code. 5 means the password will expire, 4 means
     * it has expired, and 0 or 11 count as success. Each of these three branches saves the token
     * to the application object and to preferences together with siteId before acting. Any other
     * code becomes a toast.
     */
    private void handleLoginResult(LoginInfo result) {
        int resultCode = result.loginResult.code;
        if (resultCode == 5) {
            globalBean.setToken(result.token);
            getSharedPreferences("live_chat_share", MODE_PRIVATE).edit
                    ().putString("token", result.token).putInt("siteId", siteId)
                    .apply();
            startChangePasswordActivity(false);

        } else if (resultCode == 4) {
            globalBean.setToken(result.token);
            getSharedPreferences("live_chat_share", MODE_PRIVATE).edit
                    ().putString("token", result.token).putInt("siteId", siteId)
                    .apply();
            startChangePasswordActivity(true);

        } else if (resultCode == 0 || resultCode == 11) {
            globalBean.setToken(result.token);
            getSharedPreferences("live_chat_share", MODE_PRIVATE).edit
                    ().putString("token", result.token).putInt("siteId", siteId)
                    .apply();
            // On success the chat login waits until getChatServerUrls has resolved the server
            // addresses for chatServerUrl and siteId. Only then does onComplete call login.
            LoginActivity.ChatServerCallback callback = new LoginActivity
                    .ChatServerCallback() {
                @Override
                public void onComplete() {
                    loginService.login(siteId, email, password, "", "",
                            globalBean.status,
                            globalBean.getVersionId(), new MessageText(), globalBean
                            .isXVersion);
            }

            };
            LoginActivity.getChatServerUrls(chatServerUrl, siteId, loginService,
                    callback);
        } else {
            // Builds a readable error text from the server's result code
            String message = "Login Error:";
            switch (resultCode) {
                case 1:
                case 6:
                    message += "Agent IP Blocked.";
                    break;
                case 2:
                case 7:
                    message += "Admin IP Blocked.";
                    break;
                case 8:
                case 3:
                    message += "Normal Error.";
                    break;
                case 15:
                    message += "Agent Exceed.";
                    break;
                case 16:
                    message += "Site Inactive.";
                    break;
                case 14:
                    message += "Site Purged.";
                    break;
            }
            // There is no separator between the parts. For example, code 6 gives "Login
            // Error:Agent IP Blocked.Please login in web version for necessary changes.", and an
            // unlisted code such as 9 gives "Login Error:Please login in web version for necessary
            // changes.".
            message += "Please login in web version for necessary changes.";
            // Posting through mainHandler lets the toast be shown on the UI thread even when the
            // result arrives on another thread.
            mainHandler.post(new ToastRunnable(this, message));
        }
    }

    /**
     * Handles an auth result. 0 logs in to chat directly, without the server-URL lookup that
     * handleLoginResult performs. 111 and 104 open change password, with 104 meaning expired. 102
     * and 103 show a fixed IP-restriction message, and anything else toasts the server's message.
     */
    private void handleAuthResult(AuthResponse result) {
        int resultCode = result.code;

        if (resultCode == 0) {
            globalBean.setToken(result.token);
            // Only siteId is persisted on this path. The token is kept solely on the application
            // object.
            getSharedPreferences("live_chat_share", MODE_PRIVATE).edit().putInt(
                    "siteId", siteId).apply();
            loginService.login(siteId, email, password, "", "", globalBean.status,
                    globalBean.getVersionId(), new MessageText(), globalBean.isXVersion);
        } else if (resultCode == 111) {
            globalBean.setToken(result.token);
            getSharedPreferences("live_chat_share", MODE_PRIVATE).edit().putInt(
                    "siteId", siteId).apply();
            startChangePasswordActivity(false);
        } else if (resultCode == 104) {
            globalBean.setToken(result.token);
            getSharedPreferences("live_chat_share", MODE_PRIVATE).edit().putInt(
                    "siteId", siteId).apply();
            startChangePasswordActivity(true);
        } else if(resultCode == 102 || resultCode == 103){
            mainHandler.post(new ToastRunnable(this,"You are trying to access Acme account from an unauthorized IP address." +
                    "Please go to Control Panel,authorize your current IP address in IP Restrictions and try again. "));
         } else{
            mainHandler.post(new ToastRunnable(this, result.message));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_site);
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the three registrations made in initData so the singleton managers stop calling
        // back into this activity.
        loginService.removeListener(loginCallback);
        tokenManager.removeListener(tokenLoginListener);
        loginManager.removeListener(authResultListener);
    }

    /**
     * Picking a row closes this screen at once. The row's id and alias go back as SITE_ID and
     * CHAT_SERVER_URL in the result intent, and its name and token are stored on the application
     * object as the portal and API paths.
     */
    class SiteItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            loadingDialog.show();
            siteId = ((SiteInfo) siteItems.get(position)).getId();
            chatServerUrl = ((SiteInfo) siteItems.get(position)).getAlias();
            globalBean.setPortalPath(((SiteInfo) siteItems.get(position)).getName());
            globalBean.setAPIPath(((SiteInfo) siteItems.get(position)).getToken());
            Intent intent = new Intent();
            intent.putExtra("CHAT_SERVER_URL", chatServerUrl);
            intent.putExtra("SITE_ID", siteId);
            // RESULT_OK is sent only from this path. Closing with the back button returns the
            // default canceled result.
            setResult(RESULT_OK, intent);
            SelectSiteActivity.this.finish();
        }
    }

    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            SelectSiteActivity.this.finish();
        }
    }

    /**
     * Receives chat-start outcomes from ChatManager. Failures are routed by error code, and
     * success moves on to MainActivity.
     */
    private class ChatLoginListener extends LiveChatListener {
        /**
         * Kept in a field so the Runnable posted for code 3124 can read the response after this
         * callback has returned.
         */
        AccountResponse response;

        @Override
        public void onChatStartFailed(int errorcode, String message, AccountResponse loginResponse) {
            loadingDialog.dismiss();
            // Stored for the same reason: the 1031 dialog is built later on the UI thread and
            // reads errorMessage then.
            errorMessage = message;
            response = loginResponse;
            switch (errorcode) {
                // Code 1007 asks the user to confirm. Confirming reopens the loading dialog and
                // calls forceLogin with the same site and credentials, while cancelling only
                // closes the prompt.
                case 1007:
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            checkLoginDialog = new CheckLoginDialog.CheckLoginDialogBuilder
                                    (SelectSiteActivity
                                    .this)
                                    .setCancelListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            checkLoginDialog.dismiss();
                                        }
                                    })
                                    .setConfirmListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            checkLoginDialog.dismiss();
                                            loadingDialog.show();
                                            loginService.forceLogin(siteId, email, password, "", "",
                                                    globalBean.status, globalBean.getVersionId(),
                                                    globalBean.isChatServer9OrLater, new
                                                    MessageText(), globalBean
                                                            .isXVersion);
                                        }

                                    }).create();
                            checkLoginDialog.show();

                        }
                    });
                    break;
                // Code 1031 shows the message in a dialog that needs acknowledgement, rather than
                // a short toast.
                case 1031:
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            errorDialog = new MessageDialog.MessageDialogBuilder(SelectSiteActivity.this).setMessage(errorMessage).
                                    setConfirmListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            errorDialog.dismiss();
                                        }
                                    }).create();
                            errorDialog.show();
                        }
                    });
                    break;
                // Code 3124 passes the detailed response to handleLoginResponse, which picks the
                // screen or toast from its result enum.
                case 3124:
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            handleLoginResponse(response);
                        }
                    });
                    break;
                default:
                    mainHandler.post(new ToastRunnable(SelectSiteActivity.this, message));
                    break;
            }
        }

        /**
         * MainActivity is started and this screen finishes first. The password-warning and
         * probation screens are started afterwards, so they open on top of MainActivity.
         */
        @Override
        public void onChatStarted(AccountResponse response, ChatFlags chatFlags) {
            loadingDialog.dismiss();
            globalBean.isLogin = true;
            Intent intent = new Intent(SelectSiteActivity.this, MainActivity.class);
            startActivity(intent);
            finish();

            AccountResponse.EnumResponse type = response.result;
            if (type == AccountResponse.EnumResponse.enumOperatorPasswordWillExpired
                    || type ==
                    AccountResponse.EnumResponse.enumOperatorPasswordWillExpiredAndSHowVCode) {
                startChangePasswordActivity(false);
            }

            // The probation screen appears only when chat is disabled and count is 1 or 2. It
            // receives count minus one as days, so a count of 2 gives 1 and a count of 1 gives 0.
            if (!chatFlags.enabled) {
                int count = chatFlags.count;
                if (count < 3 && count > 0) {
                    Intent toProbation = new Intent(SelectSiteActivity.this, ProbationActivity
                            .class);
                    toProbation.putExtra("days", chatFlags.count - 1);
                    startActivity(toProbation);
                }
            }
        }
    }

    /**
     * Receives token results from TokenManager. A refreshed token overwrites the "token" key in
     * live_chat_share, and a login result is passed to handleLoginResult.
     */
    private class TokenLoginListener extends TokenListener {
        @Override
        public void onTokenRefreshed(String newToken) {
            getSharedPreferences("live_chat_share", MODE_PRIVATE).edit().putString("token", newToken).apply();
        }

        @Override
        public void onLoginResult(LoginInfo result) {
            handleLoginResult(result);
        }

        /**
         * The dismiss and the toast are posted separately but on the same handler, so they run in
         * that order on the UI thread.
         */
        @Override
        public void onError(String description) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.dismiss();
                }
            });
            mainHandler.post(new ToastRunnable(SelectSiteActivity.this, description));
        }
    }

    /**
     * Receives auth results from LoginManager and sends them to handleAuthResult. Errors are
     * handled the same way as in TokenLoginListener.
     */
    private class AuthResultListener extends EntityCallback {
        @Override
        public void onAuthResult(AuthResponse result) {
            handleAuthResult(result);
        }

        @Override
        public void onError(String description) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.dismiss();
                }
            });
            mainHandler.post(new ToastRunnable(SelectSiteActivity.this, description));
        }
    }

}
