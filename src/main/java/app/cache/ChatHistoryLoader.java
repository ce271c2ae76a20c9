/*
 * Fetches chat and offline-message history lists and single records from the live-chat API on
 * background threads, then passes the results to every registered ChatListCallback. searchHistory
 * sends filter pages as a JSON POST, and parseList turns the reply into ChatRecord objects.
 * loadDetail fetches one record by id. Two flags shared between searches show whether the latest
 * chat search and the latest offline search have both succeeded.
 */
package app.cache;

import android.util.Log;

import com.elvavia.livechat.activity.GlobalBean;
import com.elvavia.livechat.entity.ChatHistoryPage;
import com.elvavia.livechat.entity.ChatRecord;
import com.elvavia.livechat.network.MessageListener;
import com.elvavia.livechat.network.NetClientGet;
import com.elvavia.livechat.network.NetClientPost;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatHistoryLoader {
    private String apiPath = "/api/livechat/";
    private boolean chatsLoaded = false;
    private boolean offlineLoaded = false;
    private List listeners = new ArrayList();

    /**
     * Lazily creates the one shared loader; synchronized so two first calls cannot create two
     * instances.
     */
    public static synchronized ChatHistoryLoader getInstance() {
        if (instance == null) {
            instance = new ChatHistoryLoader();
        }

        return instance;
    }

    private static ChatHistoryLoader instance;


    /**
     * Each ChatHistoryPage becomes one filter rule, with pageToken as the name, pageCursor as the
     * operator and its historyItems as the value array. Both searches ask for page 1 with up to
     * 500 entries, and only the chat search adds the current user's siteId.
     */
    public void searchHistory(Vector pages, final boolean isChats) {
        final ChatManager chatManager = ChatManager.getInstance();
        String url = isChats ? GlobalBean.getInstance().getPortalPath() + apiPath + "chats:Search?pageIndex=1&pageSize=500&include=department&include=chatAgent&include=chatWrapupCategory&siteId=" + String.valueOf(chatManager.getSelf().siteId) :
                GlobalBean.getInstance().getPortalPath() + apiPath + "offlineMessages:Search?pageIndex=1&pageSize=500&include=department";
        JSONArray rule_array = new JSONArray();
        JSONObject json_request = new JSONObject();

        try {
            for (Object obj : pages) {
                ChatHistoryPage page = (ChatHistoryPage) obj;
                JSONArray values = new JSONArray();
                for (Object value : page.historyItems) {
                    values.put(value);
                }
                JSONObject rule = new JSONObject();
                rule.put("name", page.pageToken);
                rule.put("operator", page.pageCursor);
                rule.put("value", values);
                rule_array.put(rule);
            }
            // If building the filters throws, the error is only printed and the request still goes
            // out with whatever was assembled, possibly an empty object.
            json_request.put("filters", rule_array);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        final Thread t1 = new NetClientPost(url, json_request.toString(), true, new MessageListener() {
            @Override
            public void onResponse(final String errorUrl, final int errorCode, final String errorMessage) {
                for (Object obj : listeners) {
                    ChatListCallback listener = (ChatListCallback) obj;
                    listener.onError(errorUrl);
                }
            }

            @Override
            public void onMessage(final String response) {
                if (isChats) {
                    chatsLoaded = true;
                } else {
                    offlineLoaded = true;
                }

                // A malformed reply yields an empty or partial list here rather than an onError
                // call.
                Vector list = parseList(response, isChats);

                // The second argument tells whether both chats and offline messages have arrived.
                for (Object obj : listeners) {
                    ChatListCallback listener = (ChatListCallback) obj;
                    listener.onChatsLoaded(list, chatsLoaded && offlineLoaded);
                }
            }
        });

        // Only this kind's flag is cleared, and it is cleared before the thread starts. An older
        // success therefore cannot mark the combined result complete. For example, after a
        // finished offline search, a new chat search reports false until its own reply arrives,
        // then true.
        if (isChats) {
            chatsLoaded = false;
        } else {
            offlineLoaded = false;
        }

        t1.start();
    }

    /**
     * Reads the top-level "list" array and parses each element with ChatRecord.parse. A missing
     * array gives an empty Vector, and a parse failure is logged and returns the records read
     * before it.
     */
    public Vector parseList(String json, boolean isChats) {
        Vector list = new Vector();
        try {
            JSONObject json_result_object = new JSONObject(json);
            JSONArray json_list = json_result_object.optJSONArray("list");
            if (json_list != null) {
                for (int i = 0; i < json_list.length(); i++) {
                    list.addElement(ChatRecord.parse((JSONObject) json_list.getJSONObject(i), isChats));
                }
            }
        } catch (Exception e) {
            Log.e("History", e.getMessage());
        }
        return list;
    }

    /**
     * Results are reported through onRecordLoaded: code 0 with an empty message on success, or
     * code 1 with the exception message and a blank ChatRecord when parsing fails.
     */
    public void loadDetail(String id, final boolean isChats) {
        // A chat detail also includes wrap-up, field results, survey, agent, attachments and
        // session; an offline message includes field results and session.
        String url =
                GlobalBean.getInstance().getPortalPath() + apiPath + (isChats ? "chats/" : "offlineMessages/") + id +
                        (isChats ? "?include=chatWrapup&include=chatFieldResult&include=postChatSurvey&include=chatAgent&include=chatAttachment&include=session" :
                        "?include=offlineMessageFieldResult&include=session");
        // A network failure reaches listeners through onError with the failing URL, not through
        // onRecordLoaded.
        new NetClientGet(url, 15000, new MessageListener() {
            @Override
            public void onResponse(final String errorUrl, final int errorCode, final String errorMessage) {
                for (Object obj : listeners) {
                    ChatListCallback listener = (ChatListCallback) obj;
                    listener.onError(errorUrl);
                }
            }

            @Override
            public void onMessage(final String response) {
                try {
                    final ChatRecord record = ChatRecord.parse(new JSONObject(response), isChats);
                    for (Object obj : listeners) {
                        ChatListCallback listener = (ChatListCallback) obj;
                        listener.onRecordLoaded(0, "", record);
                    }
                } catch (Exception e) {
                    for (Object obj : listeners) {
                        ChatListCallback listener = (ChatListCallback) obj;
                        listener.onRecordLoaded(1, e.getMessage(), new ChatRecord());
                    }
                }

            }
        }).start();
    }

    public void addListener(ChatListCallback listener) {
        listeners.add(listener);
    }

    /**
     * Any exception from removal is printed and swallowed, and removing a listener that was never
     * added leaves the list unchanged.
     */
    public void removeListener(ChatListCallback listener) {
        try {
            listeners.remove(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
