/*
 * Obtains and refreshes JWT tokens from the admin web service through a lazily created singleton,
 * reporting results to registered TokenListeners. Password login and authorization-code login post
 * JSON to the same jwttoken endpoint. Both share handleAuthResponse, which parses a LoginInfo and
 * notifies every listener, or sends onError on failure. refreshToken posts an empty body to the
 * refresh endpoint, unwraps the quoted token, stores it in GlobalBean and then notifies listeners.
 * A non-message response from any of the three requests becomes onError for all listeners.
 */
package app.cache;

import com.elvavia.livechat.activity.GlobalBean;
import com.elvavia.livechat.entity.LoginInfo;
import com.elvavia.livechat.network.NetClientPost;
import com.elvavia.livechat.network.MessageListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenManager {
    private List<TokenListener> listeners = new ArrayList<>();
    private String apiPath = "/adminwebservice/api/";
    private static TokenManager instance;
    /**
     * Exceptions thrown by a listener's onLoginResult are caught along with parse errors.
     * Listeners already given the result then also receive onError, and the message may be null.
     */
    private void handleAuthResponse(String response){
        try{
            LoginInfo result = LoginInfo.fromJson(new JSONObject(response));
            for(TokenListener listener: listeners){
                listener.onLoginResult(result);
            }
        }catch(Exception ex){
            for(TokenListener listener: listeners){
                listener.onError(ex.getMessage());
            }
        }
    }
    public static synchronized TokenManager getInstance(){
        if(instance == null){
            instance = new TokenManager();
        }
        return instance;
    }
    public void loginWithPassword(String account, String password, int siteId){
        JSONObject loginRequest = new JSONObject();
        try {
            loginRequest.put("LoginType", "Password");
            loginRequest.put("Username", account);
            // The password goes through PasswordEncryptor.encrypt before being placed in the body;
            // the plain value is not put.
            loginRequest.put("Password", PasswordEncryptor.encrypt(password));
            loginRequest.put("SiteId", siteId);
        }catch (JSONException e){
            // A JSONException is only printed, and the request still goes out with the fields put
            // so far.
            e.printStackTrace();
        }
        // The URL is the portal path, then "/adminwebservice/api/", then "jwttoken/"; the SSO
        // login uses the same address.
        NetClientPost net = new NetClientPost(GlobalBean.getInstance().getPortalPath() + apiPath + "jwttoken/", loginRequest.toString(),
                true, new MessageListener(){
            @Override
            public void onMessage(String message) {
                handleAuthResponse(message);
            }

            @Override
            public void onResponse(String message, int code, String name) {
                for(TokenListener listener: listeners){
                    listener.onError(message);
                }
            }
        });
        net.start();
    }
    // The refresh endpoint returns the token as a quoted string
    private String extractToken(String response){
        // Takes the text between the first and the last double quote. For the reply "abc" with its
        // quotes (length 5), begin is 0 and end is 4, so substring(1, 4) gives abc.
        int beginQuotation = response.indexOf("\"");
        int endQuotation = response.lastIndexOf("\"");
        String token = response.substring(beginQuotation + 1, endQuotation);
        return token;
    }
    public void refreshToken(){
        String refreshPath = GlobalBean.getInstance().getPortalPath() + apiPath + "jwttoken/refresh/";
        NetClientPost net = new NetClientPost(refreshPath, "", true, new MessageListener(){
            @Override
            public void onMessage(String message) {
                String token = extractToken(message);
                if(token != null){
                    // The token is stored and the after-background flag cleared before any
                    // listener is notified, so listeners reading GlobalBean see the new token.
                    GlobalBean.getInstance().setToken(token);
                    GlobalBean.getInstance().inTheStatusOfRefreshAfterFromBackGround = false;
                    for(TokenListener listener: listeners){
                        listener.onTokenRefreshed(token);
                    }
                }
            }

            @Override
            public void onResponse(String message, int code, String name) {
                // The code and name are ignored; listeners only get the message text.
                for(TokenListener listener: listeners){
                    listener.onError(message);
                }
            }
        });
        net.start();
    }
    public void addListener(TokenListener listener){
        listeners.add(listener);
    }
    public void loginWithAuthorizationCode(String authorizationCode){
        JSONObject loginRequest = new JSONObject();
        try {
            // This request carries only the login type and the code, with no site id or username.
            loginRequest.put("LoginType", "SSO");
            loginRequest.put("AuthorizationCode", authorizationCode);
        }catch (JSONException e){
            e.printStackTrace();
        }
        NetClientPost net = new NetClientPost(GlobalBean.getInstance().getPortalPath() + apiPath + "jwttoken/", loginRequest.toString(),
                true, new MessageListener(){
            @Override
            public void onMessage(String message) {
                handleAuthResponse(message);
            }

            @Override
            public void onResponse(String message, int code, String name) {
                for(TokenListener listener: listeners){
                    listener.onError(message);
                }
            }
        });
        net.start();
    }
    public void removeListener(TokenListener listener){
        try {
            // Removal uses equals; removing a listener that is absent leaves the list unchanged.
            listeners.remove(listener);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
