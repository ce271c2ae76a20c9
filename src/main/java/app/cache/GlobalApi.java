/*
 * Calls the portal's global API for two jobs: renewing the login token for a site and checking
 * single sign-on login. One shared instance keeps a list of GlobalCallback objects, and every
 * request reports through them: onTokenRefreshed or onSamlLogin on success, onError otherwise. A
 * token refresh also updates the token stored in GlobalBean, and it can reload the chat server
 * URLs through LoginActivity before the callbacks hear of it.
 */
package app.cache;

import android.util.Log;

import com.elvavia.livechat.activity.GlobalBean;
import com.elvavia.livechat.activity.LoginActivity;
import com.elvavia.livechat.entity.SamlLoginInfo;
import com.elvavia.livechat.network.MessageListener;
import com.elvavia.livechat.network.NetClientGet;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GlobalApi {
    private String basePath = "/api/global/";

    private static GlobalApi instance;
    /**
     * Raw list of GlobalCallback objects; each stays registered until removeCallback, and one
     * added twice is notified twice.
     */
    private List callbacks = new ArrayList();

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized GlobalApi getInstance() {
        if(instance == null) {
            instance = new GlobalApi();
        }
        return instance;
    }

    /**
     * Returns the reply's jwtToken field; optString yields an empty string when the field is
     * absent. Unparseable text is logged and also gives an empty string, which refreshToken treats
     * as failure.
     */
    private String parseToken(String response) {
        try {
            JSONObject json = new JSONObject(response);
            String token = json.optString("jwtToken");
            return token;
        } catch (Exception e) {
            Log.e("GlobalAPIForX2", e.getMessage());
        }
        return "";
    }

    /**
     * Null or empty input returns an empty string, so checkSsoLogin then sends an empty retUrl.
     * Otherwise the text is percent-encoded as UTF-8, so "/" becomes %2F and a space becomes "+".
     */
    private String encodeUrl(String url) {
        if (url == null || url.equals("")
                ) {
            Log.d("SSO", "toURLEncoded error:" +url );
            return "";
        }
        try {
            return URLEncoder.encode(new String(url.getBytes(), "UTF-8"), "UTF-8");
        } catch (Exception e) {
            Log.e("SSO", "toURLEncoded error:" + url + ":" + e.getMessage());
        }
        return "";
    }

    /**
     * A positive errorCode sends errorMessage to onError; zero or a negative value counts as a
     * login. Parse failures, and the checked UnsupportedEncodingException that onSamlLogin may
     * throw, are reported as onError with the exception message.
     */
    private void handleSamlResponse(String result) {
        try {
            final SamlLoginInfo response = SamlLoginInfo.fromJson(new JSONObject(result));

            if (response.errorCode > 0) {
                for (Object o : callbacks) {
                    final GlobalCallback cb = (GlobalCallback) o;
                    cb.onError(response.errorMessage);
                }

            }
            else {
                for (Object o : callbacks) {
                    final GlobalCallback cb = (GlobalCallback) o;
                    cb.onSamlLogin(response);
                }
            }
        }
        catch (Exception e) {
            for (Object o : callbacks) {
                final GlobalCallback cb = (GlobalCallback) o;
                cb.onError(e.getMessage());
            }
        }
    }

    /**
     * On success this stores the new token and clears the background-refresh flag before
     * notifying. When loadServers is true, onTokenRefreshed fires only after the chat server URLs
     * load, and that load starts from GlobalBean's main chat server URL. A reply without a token
     * goes to onError with the reply text.
     */
    public void refreshToken(final int siteId, final boolean loadServers, final String token, final ChatManager chatManager) {
        // Only siteId goes into the query string.
        String url = GlobalBean.getInstance().getPortalPath() + basePath + "jwttoken/refresh?siteId=" + siteId;
        NetClientGet netClientGet = new NetClientGet(url, 15000, new MessageListener() {

            @Override
            public void onMessage(String result) {
                final String newToken = parseToken(result);
                if (!newToken.isEmpty()) {
                    // The token is stored before any callback runs, so a callback that reads
                    // GlobalBean sees the new value.
                    GlobalBean.getInstance().setToken(newToken);
                    GlobalBean.getInstance().inTheStatusOfRefreshAfterFromBackGround = false;
                    if(loadServers == true) {
                        LoginActivity.getChatServerUrls(GlobalBean.getInstance().mainServerUrl, siteId, chatManager, new LoginActivity.ChatServerCallback() {
                            @Override
                            public void onComplete() {
                                for(Object o : callbacks) {
                                    final GlobalCallback cb = (GlobalCallback) o;
                                    cb.onTokenRefreshed(newToken);
                                }
                            }
                        });
                    }
                    else {
                        for(Object o : callbacks) {
                            final GlobalCallback cb = (GlobalCallback) o;
                            cb.onTokenRefreshed(newToken);
                        }
                    }
                }
                else {
                    for(Object o : callbacks) {
                        final GlobalCallback cb = (GlobalCallback) o;
                        cb.onError(result);
                    }
                }
            }

            // Non-success outcomes pass the raw reply text to onError, not code or err.
            @Override
            public void onResponse(String result, int code, String err) {
                for(Object o : callbacks) {
                    final GlobalCallback cb = (GlobalCallback) o;
                    cb.onError(result);
                }
            }
        });
        netClientGet.start();
    }

    public void addCallback(GlobalCallback cb) {
        callbacks.add(cb);
    }

    /**
     * Encodes the return URL and asks the portal whether an SSO login exists for the site;
     * handleSamlResponse parses the reply.
     */
    public void checkSsoLogin(int siteId, String returnUrl) {
        returnUrl = encodeUrl(returnUrl);
        String urlStr = GlobalBean.getInstance().getPortalPath() + basePath + "SSOLogin/SSOCheckLogin?retUrl=" + returnUrl + "&siteId=" + siteId + "&platformId=3";

        NetClientGet netClientGet = new NetClientGet(urlStr, 15000, new MessageListener() {

            @Override
            public void onMessage(String result) {
                handleSamlResponse(result);
            }

            @Override
            public void onResponse(String result, int code, String err) {
                for (Object ob : callbacks) {
                    final GlobalCallback cb = (GlobalCallback) ob;
                    cb.onError(result);
                }
            }
        });
        netClientGet.start();
    }

    /**
     * Removing a callback that isn't registered leaves the list unchanged.
     */
    public void removeCallback(GlobalCallback cb) {
        try {
            callbacks.remove(cb);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
