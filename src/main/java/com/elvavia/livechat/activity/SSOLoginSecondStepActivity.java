/*
 * Runs the second step of single sign-on in a WebView, for either login or logout. On each resume
 * it registers a callback and reads the intent. A login either requests SAML data, which the
 * callback then loads or posts in the WebView, or opens the control panel's SSO page directly; any
 * other action loads the user's SSO logout page. Non-web URLs are treated as app callbacks that
 * carry a logout URL, an error text or a token. After a logout page finishes, the activity opens
 * the login screen, or the first step with the error, and then closes.
 */
package com.elvavia.livechat.activity;

import app.cache.ChatManager;
import app.cache.GlobalApi;
import app.cache.GlobalCallback;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.elvavia.livechat.entity.SamlLoginInfo;
import com.elvavia.livechat.widgets.LoginDialog;
import com.livehelp100.livechat.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SSOLoginSecondStepActivity extends Activity {

    private WebView webView;
    private String loginUrl = "";
    private LoginDialog loadingDialog;
    private GlobalApi globalApi;
    private String actionType;
    /**
     * Kept as one instance so that onPause removes the same object that onResume added.
     */
    LoginCallback listener = new LoginCallback();
    public String failString;
    public static SSOLoginSecondStepActivity instance;
    private String samlPostUrl;
    private String samlPostData;
    private String samlRedirectUrl;
    private boolean samlResponseReceived = false;
    private ChatManager chatApi;
    /**
     * Error text carried into the logout flow; empty means the logout ends at the login screen,
     * otherwise the text goes to the first step.
     */
    private String loginErrorStr = "";

    /**
     * The listener is registered in onResume, before handleIntent runs, and removed in onPause.
     * Only that callback fills the SAML fields and failString.
     */
    private void initWebView() {
        chatApi = ChatManager.getInstance();
        globalApi = GlobalApi.getInstance();
        webView = (WebView) findViewById(R.id.sso_web_view);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Every load follows a createLoadingDialog call, so the dialog exists by the time
                // this runs.
                loadingDialog.dismiss();

                // Only a logout flow reacts to a finished page. An empty error opens the login
                // screen with the activities above it cleared; otherwise the first step opens with
                // actionType loginError and the text.
                if(actionType != null && actionType.equals("logout")) {
                    if(loginErrorStr.equals("")) {
                        Intent intent = new Intent(SSOLoginSecondStepActivity.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(SSOLoginSecondStepActivity.this, SSOLoginFirstStepActivity.class);
                        intent.putExtra("actionType", "loginError");
                        intent.putExtra("errorStr", loginErrorStr);
                        startActivity(intent);
                    }
                    finish();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning false lets the WebView load ordinary web pages itself, so only other
                // schemes, such as the app callback, reach the code below.
                if (url.startsWith("http:")
                        || url.startsWith("https:")) {
                    return false;
                }

                // Otherwise handle the app callback URL here
                Uri uri = Uri.parse(url);
                String logoutUrl = uri.getQueryParameter("logoutUrl");

                // This one error text is answered with a fixed federated sign-out address, so the
                // logout branch below runs even when no logoutUrl parameter came.
                if(uri.getQueryParameter("loginErrorStr") != null
                        && uri.getQueryParameter("loginErrorStr").equals("Email or password is wrong.")) {
                    logoutUrl = "https://login.microsoftonline.com/common/wsfederation?wa=wsignout1.0";
                }

                // The logout URL must be non-empty and use http or https; a javascript: value, for
                // example, fails isWebUrl and the token branch runs instead.
                if(logoutUrl != null && !logoutUrl.equals("") && logoutUrl.length() > 0 && isWebUrl(logoutUrl)) {
                    actionType = "logout";
                    loginErrorStr = uri.getQueryParameter("loginErrorStr");
                    if(loginErrorStr == null) {
                        loginErrorStr = "";
                    }
                    if(loginErrorStr.contains("Do you want to authorize your current IP?")) {
                        loginErrorStr = loginErrorStr.replace("Do you want to authorize your current IP?", "");
                    }
                    if("Email or password is wrong.".equals(uri.getQueryParameter("loginErrorStr"))) {
                        loginErrorStr = "This User does not exist in a Chatdesk account.";
                    }
                    createLoadingDialog(getString(R.string.logout_dialog_text));
                    webView.loadUrl(logoutUrl, null);
                } else {
                    // A non-blank uuid becomes the session token, kept in memory and in the
                    // live_chat_share preferences together with the current siteId; apply writes
                    // the preferences in the background.
                    String uuid = uri.getQueryParameter("uuid");
                    if (uuid != null && !uuid.trim().isEmpty()){
                        GlobalBean.getInstance().setToken(uuid);

                        SharedPreferences sp= getSharedPreferences("live_chat_share", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("token", uuid);
                        editor.putInt("siteId", GlobalBean.getInstance().siteId).apply();
                    }
                    // Server URLs are fetched whether or not a token came; once that is done, the
                    // callback URI goes to the system as ACTION_VIEW so an activity registered for
                    // its scheme can take it.
                    LoginActivity.getChatServerUrls(GlobalBean.getInstance().mainServerUrl, GlobalBean.getInstance().siteId, chatApi, new LoginActivity.ChatServerCallback() {
                        @Override
                        public void onComplete() {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    });
                }
                return true;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Called from every onResume, so returning to this screen starts the chosen flow again.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        int siteId = intent.getIntExtra("siteId", 0);
        actionType = intent.getStringExtra("actionType");
        if(actionType != null && actionType.equals("login")) {
            createLoadingDialog(getString(R.string.sso_login_dialog_text));
            String controlPanelUrl = intent.getStringExtra("controlPanelUrl");

            if(GlobalBean.getInstance().isX2) {
                // Cleared before the request so that an earlier failure is not reported again.
                failString = null;
                //A request of the initial authentication; the listener continues in
                // onSamlResponse or onSamlFailure.
                globalApi.checkSsoLogin(siteId, controlPanelUrl);
            } else {
                if(!controlPanelUrl.contains("https")) {
                    loginUrl = controlPanelUrl.replace("http", "https")+ "/adminwebservice/SSO/GotoSSOLogin.aspx?platform=mobile&siteId=" + siteId;
                } else {
                    loginUrl = controlPanelUrl + "/adminwebservice/SSO/GotoSSOLogin.aspx?platform=mobile&siteId=" + siteId;
                }

                loadingDialog.show();
                webView.loadUrl(loginUrl, null);
            }
        } else {
            createLoadingDialog(getString(R.string.logout_dialog_text));
            loginUrl = chatApi.getSelf().ssoLogoutUrl;
            loadingDialog.show();
            webView.loadUrl(loginUrl, null);
        }
    }

    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url.trim()).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private void createLoadingDialog(String text) {
        loadingDialog = new LoginDialog.LoginDialogBuilder(this)
                .setMessage(text)
                .create();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SSOLoginSecondStepActivity.instance = this;
        setContentView(R.layout.sso_login_second_step);
        // Runs before the first onResume, so globalApi and chatApi are already set when the
        // callback is registered and handleIntent uses them.
        initWebView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        globalApi.removeCallback(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        globalApi.addCallback(listener);
        handleIntent();
    }

    /**
     * Shows the error saved by onError and opens the login screen without finishing this activity.
     */
    private void onSamlFailure() {
        Toast.makeText(this, failString, Toast.LENGTH_LONG).show();
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * A non-blank JWT endpoint is opened with a GET; otherwise the form-encoded SAML request is
     * POSTed to the SAML URL.
     */
    private void onSamlResponse() {
        boolean hasRedirectUrl = samlRedirectUrl != null;
        if(hasRedirectUrl && !samlRedirectUrl.trim().equals("")) {
            webView.loadUrl(samlRedirectUrl);
        } else {
            webView.postUrl(samlPostUrl, samlPostData.getBytes());
        }
        samlResponseReceived = false;
    }

    /**
     * Lowercases the trimmed URL and returns the text after its last "?", or null when there is
     * none; "a?b?c" gives "c".
     */
    private String getQueryPart(String url){
        String queryPart;
        url=url.trim().toLowerCase();

        String[] params = url.split("[?]");
        if(url.length() > 1 && params.length > 1){
            queryPart=params[1];
            for (int i=2; i<params.length; i++){
                queryPart=params[i];
            }
            return queryPart;
        }
        return null;
    }

    /**
     * Splits the query on & and =, keeping only the text between the first and second =; a bare
     * key maps to "", so "x?a=1&b" gives {a=1, b=}.
     */
    public Map<String, String> getParamsFromURL(String url ){
        Map<String, String> keyValueMap=new HashMap<String, String>();
        String queryPart = getQueryPart(url);
        if (queryPart == null) return keyValueMap;

        String[] params = queryPart.split("[&]");

        for(String param: params){
            String tmp[] = param.split("[=]");
            if (tmp.length > 1) keyValueMap.put(tmp[0], tmp[1]);
            else if (!tmp[0].isEmpty()) keyValueMap.put(tmp[0], "");
        }
        return keyValueMap;
    }

    private class LoginCallback extends GlobalCallback {
        @Override
        public void onError(String failString) {
            SSOLoginSecondStepActivity.this.failString = failString;
            // runOnUiThread places the Toast and the navigation on the UI thread, whichever thread
            // delivers the callback.
            runOnUiThread(() -> onSamlFailure());
        }

        @Override
        public void onSamlLogin(SamlLoginInfo samlLoginInfo) throws UnsupportedEncodingException {
            SSOLoginSecondStepActivity.this.samlPostUrl = samlLoginInfo.samlUrl;
            // Both values are URL-encoded as UTF-8, so characters such as & or = inside them
            // cannot split the POST body.
            SSOLoginSecondStepActivity.this.samlPostData = "samlRequest=" + URLEncoder.encode(samlLoginInfo.samlRequest, "UTF-8") + "&RelayState=" + URLEncoder.encode(samlLoginInfo.relayState, "UTF-8");
            SSOLoginSecondStepActivity.this.samlRedirectUrl = samlLoginInfo.jwtEndPoint;
            SSOLoginSecondStepActivity.this.samlResponseReceived = true;
            runOnUiThread(() -> onSamlResponse());
        }
    }
}
