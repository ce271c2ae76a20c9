package PelsaNia;

import com.elvavia.livechat.activity.GlobalBean;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineMessage {

    public long timestamp;
    public int type;
    public int priority;
    public String label;
    public String name;
    public String sessionId;

    /**
     * "a" has a different type depending on the branch: a string session id or a numeric
     * timestamp. Readers must accept both.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Newer chat servers identify the message by session id when one is present
            if (GlobalBean.getInstance().isChatServer9OrLater && this.sessionId != null && !"".equals(this.sessionId)){
                json.put("a",this.sessionId);
            }
            else {
                json.put("a", timestamp);
            }
            json.put("b", label);
            json.put("c", name);
            json.put("d", type);
            json.put("e", priority);
        } catch (JSONException e) {
        }

        return json;
    }
}
