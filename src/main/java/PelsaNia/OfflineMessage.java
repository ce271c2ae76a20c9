package PelsaNia;

import com.elvavia.livechat.activity.GlobalBean;

import org.json.JSONException;
import org.json.JSONObject;

public class OfflineMessage {

    public long id;
    public int type;
    public int sequence;
    public String text;
    public String sender;
    public String idText;

    /**
     * "a" has a different type depending on the branch: a string id (idText) or a numeric
     * id. Readers must accept both.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Newer chat servers identify the message by idText when one is present
            if (GlobalBean.getInstance().isChatServer9OrLater && this.idText != null && !"".equals(this.idText)){
                json.put("a",this.idText);
            }
            else {
                json.put("a", id);
            }
            json.put("b", text);
            json.put("c", sender);
            json.put("d", type);
            json.put("e", sequence);
        } catch (JSONException e) {
        }

        return json;
    }
}
