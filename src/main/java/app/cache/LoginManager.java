/*
 * Posts a JSON login request to the portal's JWT login endpoint and fans the outcome out to
 * registered EntityCallback listeners through a lazily created singleton. login builds the body
 * and sends it. A message reply goes through handleLoginResponse, and any other response becomes
 * onError for every listener. Listeners live in one list shared by all logins, so only those added
 * before a reply arrives receive it.
 */
package app.cache;

import com.elvavia.livechat.activity.GlobalBean;
import com.elvavia.livechat.entity.AuthResponse;
import com.elvavia.livechat.network.NetClientPost;
import com.elvavia.livechat.network.MessageListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {
    private List<EntityCallback> listeners = new ArrayList<>();
    private static LoginManager instance;
    /**
     * Parses a login reply and passes it to every listener. A reply that is not JSON, or that
     * AuthResponse rejects, becomes onError with the exception message, which may be null. If a
     * listener's onAuthResult throws, that is caught here too, so listeners already given the login
     * then also get onError.
     */
    private void handleLoginResponse(String response){
        try{
            AuthResponse result = AuthResponse.fromJson(new JSONObject(response));
            for(EntityCallback callback: listeners){
                callback.onAuthResult(result);
            }
        }catch(Exception ex){
            for(EntityCallback callback: listeners){
                callback.onError(ex.getMessage());
            }
        }
    }
    /**
     * Synchronized, so concurrent first calls still create only one instance; every later call
     * returns that instance.
     */
    public static synchronized LoginManager getInstance(){
        if(instance == null){
            instance = new LoginManager();
        }
        return instance;
    }
    String buildLoginUrl(int siteId){
        return GlobalBean.getInstance().getPortalPath() + "/api/global/jwtToken/Login?siteId=" + siteId;
    }
    public void login(String account, String password, int siteId, String verifiedToken){
        JSONObject loginRequest = new JSONObject();
        try {
            loginRequest.put("email", account);
            loginRequest.put("password", password);
            loginRequest.put("siteId", siteId);
            loginRequest.put("isMobile", true);
            // The verified token is sent only when it is non-null and non-empty; otherwise the key
            // is omitted entirely.
            if(verifiedToken != null && verifiedToken.length() > 0){
                loginRequest.put("verifiedToken", verifiedToken);
            }
        }catch (JSONException e){
            // The error is only printed, and the request is still sent with whatever fields were
            // put before the failure.
            e.printStackTrace();
        }
        NetClientPost net = new NetClientPost(buildLoginUrl(siteId), loginRequest.toString(),
                true, true, new MessageListener(){
            @Override
            public void onMessage(String message) {
                handleLoginResponse(message);
            }

            @Override
            public void onResponse(String message, int code, String name) {
                // The code and name are ignored; each listener gets just the message text.
                for(EntityCallback callback: listeners){
                    callback.onError(message);
                }
            }
        });
        net.start();
    }
    public void addListener(EntityCallback listener){
        listeners.add(listener);
    }
    /**
     * Removal uses equals; a listener that was never added leaves the list unchanged.
     */
    public void removeListener(EntityCallback listener){
        try {
            listeners.remove(listener);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
