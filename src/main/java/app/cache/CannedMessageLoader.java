/*
 * Fetches the public and private canned messages and their public and private categories from four
 * global-settings endpoints, and publishes them only once all four replies have been parsed.
 * loadAll resets the state and starts the four requests. Each reply handler appends its items to a
 * shared vector, sets its own flag and calls deliverWhenLoaded, which returns early until every
 * flag is set. A parse failure or non-message response goes to the listener's onError instead, and
 * that handler's flag stays unset.
 */
package app.cache;

import com.elvavia.livechat.entity.CannedGroupEntity;
import com.elvavia.livechat.entity.QuickReply;
import com.elvavia.livechat.network.NetClientGet;
import com.elvavia.livechat.network.MessageListener;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.json.JSONArray;

public class CannedMessageLoader {
    private String basePath = "/api/v3/globalSettings/";
    private VectorStringListener callback;
    private boolean privateMessagesLoaded = false;
    private boolean publicMessagesLoaded = false;
    private boolean privateCategoriesLoaded = false;
    private boolean publicCategoriesLoaded = false;
    private Vector messages;
    private Vector categories;
    public CannedMessageLoader(VectorStringListener listener){
        this.callback = listener;
    }
    /**
     * Acts as the join point for the four replies: the first three calls return early, and only
     * the call that sets the last flag sorts and publishes. The same Vector objects are sorted in
     * place, then handed to DataCache and to the listener.
     */
    private void deliverWhenLoaded(){
        if(!publicCategoriesLoaded || !privateCategoriesLoaded){
            return;
        }
        if(!publicMessagesLoaded || !privateMessagesLoaded){
            return;
        }
        Collections.sort(categories, new GroupComparator());
        Collections.sort(messages, new MessageComparator());
        DataCache.getInstance().setCannedMessages(messages);
        DataCache.getInstance().setCannedGroups(categories);
        callback.onLoaded(messages);
    }
    private void loadMessages(final boolean isPublic){
        // The URL is the site's baseUrl, then basePath, then the endpoint name chosen by isPublic.
        String postUrl = DataCache.getInstance().getSiteInfo().baseUrl + basePath + (isPublic?"publicCannedMessages":"privateCannedMessages");
        NetClientGet net = new NetClientGet(postUrl, 15000, new MessageListener(){
            @Override
            public void onMessage(String message) {
                try {
                    JSONArray messagesArray = new JSONArray(message);
                    for(int i = 0;i<messagesArray.length();i++){
                        QuickReply reply = QuickReply.fromNamedJson(messagesArray.getJSONObject(i));
                        // Public and private replies land in one vector in arrival order, so their
                        // order is only fixed by the sort in deliverWhenLoaded.
                        messages.addElement(reply);
                    }
                    if(isPublic) {
                        publicMessagesLoaded = true;
                    }
                    else {
                        privateMessagesLoaded = true;
                    }
                    deliverWhenLoaded();
                }catch (Exception ex){
                    // The flag is left unset, so no delivery happens for this round. Items parsed
                    // before the failure stay in the vector. getMessage may be null.
                    callback.onError(ex.getMessage());
                }
            }

            @Override
            public void onResponse(String s, int i, String s1) {
                // Any non-message response counts as a failure; only the first string is
                // forwarded, and the code and second string are ignored.
                callback.onError(s);
            }
        });
        net.start();
    }
    private void loadCategories(final boolean isPublic){
        String postUrl = DataCache.getInstance().getSiteInfo().baseUrl + basePath + (isPublic?"publicCannedMessageCategories":"privateCannedMessageCategories");
        NetClientGet net = new NetClientGet(postUrl, 15000, new MessageListener(){
            @Override
            public void onMessage(String message) {
                try {
                    JSONArray categoriesArray = new JSONArray(message);
                    for(int i = 0;i<categoriesArray.length();i++){
                        CannedGroupEntity group = CannedGroupEntity.fromNamedJson(categoriesArray.getJSONObject(i));
                        categories.addElement(group);
                    }
                    if(isPublic){
                        publicCategoriesLoaded = true;
                    }else{
                        privateCategoriesLoaded = true;
                    }
                    deliverWhenLoaded();
                }catch (Exception ex){
                    callback.onError(ex.getMessage());
                }
            }

            @Override
            public void onResponse(String s, int i, String s1) {
                callback.onError(s);
            }
        });
        net.start();
    }
    /**
     * The flags and vectors must be reset before the requests start, because the handlers read and
     * write these fields when each reply arrives, not when the request is made.
     */
    public void loadAll(){
        publicMessagesLoaded = false;
        privateMessagesLoaded = false;
        publicCategoriesLoaded = false;
        privateCategoriesLoaded = false;
        messages = new Vector();
        categories = new Vector();
        loadCategories(true);
        loadCategories(false);
        loadMessages(true);
        loadMessages(false);
    }
    /**
     * Orders replies by name ignoring case, so "apple" sorts before "Banana" ('a' < 'b' after case
     * folding).
     */
    class MessageComparator implements Comparator {
        public int compare(Object arg0, Object arg1) {
            return compareByName((QuickReply) arg0, (QuickReply) arg1);
        }

        public int compareByName(QuickReply f1, QuickReply f2) {
            return f1.name.compareToIgnoreCase(f2.name);
        }
    }
    /**
     * Orders categories by title ignoring case, the same way replies are ordered by name.
     */
    class GroupComparator implements Comparator {
        public int compare(Object arg0, Object arg1) {
            return compareByName((CannedGroupEntity) arg0, (CannedGroupEntity) arg1);
        }

        public int compareByName(CannedGroupEntity f1, CannedGroupEntity f2) {
            return f1.title.compareToIgnoreCase(f2.title);
        }
    }
}
