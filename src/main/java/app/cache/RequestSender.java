/*
 * Posts a JSON body built from a session to a fixed endpoint on a background thread and reports
 * the outcome to one StatusCallback. The reply's "b" boolean and "d" string go to onStatusResult.
 * Network failures and unreadable replies both go to onError.
 */
package app.cache;

import com.elvavia.livechat.activity.GlobalBean;
import com.elvavia.livechat.entity.SessionInfo;
import com.elvavia.livechat.network.MessageListener;
import com.elvavia.livechat.network.NetClientPost;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.IdConstants;

public class RequestSender {

    private String url;
    private StatusCallback callback;

    public RequestSender(String path, StatusCallback cb) {
        url = path;
        callback = cb;
    }

    public void submit(SessionInfo session, String body) {

        // The session id is used both as the siteId query parameter and as field "b" of the body.
        String requestUrl = url + "?siteId=" + session.getId();

        JSONObject postdata = new JSONObject();
        try {
            postdata.put("a", 0);
            postdata.put("b", session.getId());
            // Joins the body, label and title with semicolons; for example "hello", "L" and "T"
            // give "hello;L;T".
            postdata.put("c", body +";"+session.getLabel()+";"+session.getTitle());
            // The global isXVersion flag picks field "d": IdConstants.EMPTY_ID when set, otherwise
            // -1.
            if (GlobalBean.getInstance().isXVersion) {
                postdata.put("d", IdConstants.EMPTY_ID);
            } else {
                postdata.put("d", -1);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Thread t = new NetClientPost(requestUrl, postdata.toString(), true, new MessageListener() {
            @Override
            public void onResponse(String errorUrl, int errorCode, String errorMessage) {
                callback.onError(errorUrl);
            }

            @Override
            public void onMessage(String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    // A missing "b" or "d", or a "b" that is not a boolean, throws JSONException.
                    // That becomes onError with "Error Response: " followed by the request URL.
                    callback.onStatusResult(response.getBoolean("b"), response.getString("d"));
                } catch (JSONException e) {
                    callback.onError("Error Response: " + requestUrl);
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }
}
