/*
 * Fetches a visitor's past chats and offline messages from the portal's chat history service, then
 * passes the parsed ChatRecord lists or single records to every registered ChatHistoryCallback.
 * One shared instance holds the listener list and two flags, one per kind of history.
 * fetchChatHistory clears a flag before its request and sets it on the reply, so listeners can
 * tell when both lists have arrived. Each request runs through NetClientGet: a successful reply
 * goes to onMessage, and any other outcome goes to onResponse, which passes the raw reply text to
 * onError.
 */
package app.cache;

import com.elvavia.livechat.activity.GlobalBean;
import com.elvavia.livechat.entity.ChatRecord;
import com.elvavia.livechat.network.MessageListener;
import com.elvavia.livechat.network.NetClientGet;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatHistoryApi {
    private String basePath = "/livechathistory/api/";
    private static ChatHistoryApi instance;
    /**
     * Holds ChatHistoryCallback objects in a raw list that allows duplicates, so a callback added
     * twice is notified twice per event.
     */
    private List listeners = new ArrayList();
    /**
     * Set when a chats reply is parsed and cleared when a new chats fetch starts; together with
     * offlineLoaded it forms the allLoaded value.
     */
    private boolean chatsLoaded = false;
    private boolean offlineLoaded = false;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized ChatHistoryApi getInstance() {
        if(instance == null) {
            instance = new ChatHistoryApi();
        }
        return instance;
    }

    /**
     * Chooses the endpoint from all and chats: for example, all=false with chats=true gives
     * basePath + "chats?visitorId=..."; all=true prefers ssoId when it is non-null and non-empty,
     * falling back to visitorId.
     */
    public void fetchChatHistory(String visitorId, String ssoId, boolean all, final boolean chats) {
        String url;
        if(all == false) {
            url = GlobalBean.getInstance().getPortalPath() + basePath + (chats == true? "chats" : "offlineMessages") + "?visitorId=" + visitorId;

        }
        else {
            String offlineMessage = "AllOfflineMessages";
            if(ssoId != null && !ssoId.equals("")) {
                url = GlobalBean.getInstance().getPortalPath() + basePath + (chats == true? "allChats" : offlineMessage) + "?ssoId=" + ssoId;
            }
            else {
                url = GlobalBean.getInstance().getPortalPath() + basePath + (chats == true? "allChats" : offlineMessage) + "?visitorId=" + visitorId;
            }
        }

        NetClientGet netClientGet = new NetClientGet(url, 15000, new MessageListener() {
            @Override
            public void onMessage(String result) {
                // Marks this kind as loaded before notifying, so the allLoaded argument already
                // counts this reply.
                if(chats == true) {
                    chatsLoaded = true;
                }
                else {
                    offlineLoaded = true;
                }
                Vector service = parseChats(result);
                for(Object o : listeners) {
                    ChatHistoryCallback cb = (ChatHistoryCallback) o;

                    // Trace: chats and offline messages are fetched back to back; the chats reply
                    // gives allLoaded false and the later offline reply gives true. A failed fetch
                    // leaves its flag false, so allLoaded stays false until that kind is fetched
                    // again.
                    cb.onChatsLoaded(service, chatsLoaded == true && offlineLoaded == true);
                }
            }

            @Override
            public void onResponse(String result, int code, String err) {
                for(Object o : listeners) {
                    ChatHistoryCallback cb = (ChatHistoryCallback) o;
                    cb.onError(result);
                }

            }
        });

        // Cleared before start, so a new request of this kind keeps allLoaded false until its own
        // reply arrives.
        if(chats == true) {
            chatsLoaded = false;
        }
        else {
            offlineLoaded = false;
        }
        netClientGet.start();
    }

    /**
     * Loads one record by id from chats/ or offlineMessages/ and reports it through
     * onRecordLoaded.
     */
    public void fetchChatRecord(String chatId, final boolean chat) {
        String url = GlobalBean.getInstance().getPortalPath() + basePath + (chat==true? "chats/" : "offlineMessages/") + chatId;

        NetClientGet netClientGet = new NetClientGet(url, 15000, new MessageListener() {
            @Override
            public void onMessage(String result) {
                try {
                    JSONObject json = new JSONObject(result);

                    final ChatRecord service = ChatRecord.fromJson(json);

                    for (Object o : listeners) {
                        ChatHistoryCallback cb = (ChatHistoryCallback) o;
                        // Code 0 with an empty message signals success.
                        cb.onRecordLoaded(0, "", service);
                    }
                }
                catch (Exception e) {
                    for(Object o : listeners) {
                        ChatHistoryCallback cb = (ChatHistoryCallback) o;
                        // A reply that isn't a valid record object gives code 1, the exception
                        // message and an empty ChatRecord rather than null.
                        cb.onRecordLoaded(1, e.getMessage(), new ChatRecord());
                    }
                }
            }

            @Override
            public void onResponse(String result, int code, String err) {
                for(Object o : listeners) {
                    ChatHistoryCallback cb = (ChatHistoryCallback) o;
                    cb.onError(result);
                }

            }
        });

        netClientGet.start();
    }

    /**
     * Returns one ChatRecord per array element, in order. If the text isn't a JSON array the
     * result is empty; if one element fails to parse, it stops there and returns the records
     * before it.
     */
    public Vector parseChats(String jsonStr) {
        Vector chats = new Vector();
        try {
            JSONArray json = new JSONArray(jsonStr);

            for (int i = 0; i < json.length(); i ++) {
                ChatRecord chat = ChatRecord.fromJson(json.getJSONObject(i));
                chats.addElement(chat);
            }

        }
        catch (Exception e) {

        }

        return chats;
    }

    public void addListener(ChatHistoryCallback cb) {
        listeners.add(cb);
    }

    /**
     * ArrayList.remove of a listener that isn't registered just returns false and leaves the list
     * unchanged.
     */
    public void removeListener(ChatHistoryCallback cb) {
        try {
            listeners.remove(cb);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
