/*
 * Fetches the operator's canned responses and their categories from the portal in one GET and
 * hands them on. loadAll builds the URL from GlobalBean's portal path and site id, then starts a
 * NetClientGet whose listener parses the JSON reply. The categories go through
 * CannedGroupEntity.fromNamedJson and the messages through QuickReply.fromNamedJson. Both lists
 * are sorted with CannedMessageLoader's comparators and stored in DataCache. Only after that are
 * the messages passed to the callback, and any failure goes to onError instead.
 */
package app.cache;

import android.net.Uri;

import com.elvavia.livechat.activity.GlobalBean;
import com.elvavia.livechat.entity.CannedGroupEntity;
import com.elvavia.livechat.entity.QuickReply;
import com.elvavia.livechat.network.MessageListener;
import com.elvavia.livechat.network.NetClientGet;

import java.util.Collections;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * X2 canned responses: one GET of the portal's canned responses for the operator's setting.
 * Reports like CannedMessageLoader: both lists go to DataCache, the messages to onLoaded.
 */
public class CannedResponseLoader {
    /**
     * Path under the portal base; the query string is appended to it on every call.
     */
    private String basePath = "/api/livechat/cannedResponses";
    /**
     * Receives the result of every loadAll call made on this instance; it is never null-checked,
     * so it must be set.
     */
    private VectorStringListener callback;

    public CannedResponseLoader(VectorStringListener listener) {
        this.callback = listener;
    }

    /**
     * GET portal/api/livechat/cannedResponses?siteId=N&cannedResponseSetting=S answers
     * {"categories":[{"id","name"}],"cannedResponses":[{"id","name","message","categoryId"}]}.
     */
    public void loadAll(String cannedResponseSetting) {
        GlobalBean bean = GlobalBean.getInstance();
        // A null setting is sent as an empty parameter rather than the text "null". Uri.encode
        // escapes spaces and reserved characters, so a setting like "a b" goes out as "a%20b".
        String url = bean.getPortalPath() + basePath + "?siteId=" + bean.siteId
                + "&cannedResponseSetting=" + Uri.encode(cannedResponseSetting == null ? "" : cannedResponseSetting);
        new NetClientGet(url, 15000, new MessageListener() {
            @Override
            public void onMessage(String message) {
                try {
                    JSONObject json = new JSONObject(message);
                    Vector categories = new Vector();
                    Vector messages = new Vector();
                    JSONArray array = json.optJSONArray("categories");
                    // A missing "categories" array leaves the list empty instead of failing, and
                    // the same holds for "cannedResponses" below.
                    for (int i = 0; array != null && i < array.length(); i++) {
                        categories.addElement(CannedGroupEntity.fromNamedJson(array.getJSONObject(i)));
                    }
                    array = json.optJSONArray("cannedResponses");
                    for (int i = 0; array != null && i < array.length(); i++) {
                        messages.addElement(QuickReply.fromNamedJson(array.getJSONObject(i)));
                    }
                    // A CannedMessageLoader with no listener is created only to reach its inner
                    // comparators; its own loading is never started here.
                    CannedMessageLoader sorter = new CannedMessageLoader(null);
                    Collections.sort(categories, sorter.new GroupComparator());
                    Collections.sort(messages, sorter.new MessageComparator());
                    // The cache is filled before onLoaded runs, so a listener that reads
                    // DataCache's groups or messages already sees this result.
                    DataCache.getInstance().setCannedMessages(messages);
                    DataCache.getInstance().setCannedGroups(categories);
                    callback.onLoaded(messages);
                } catch (Exception ex) {
                    // A malformed body or any parse failure reports the exception message, and
                    // neither the cache nor onLoaded is touched.
                    callback.onError(ex.getMessage());
                }
            }

            @Override
            public void onResponse(String s, int i, String s1) {
                // A non-message response reports only its first string as the error; the code and
                // second string are dropped.
                callback.onError(s);
            }
        }).start();
    }
}
