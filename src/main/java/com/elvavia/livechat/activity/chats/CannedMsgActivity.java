/*
 * Shows the canned replies as one list, with grouped replies under their group names, filters that
 * list from a search box, and sends a tapped reply to the rest of the app as a broadcast. On
 * create it registers a listener with the shared chat manager. Each resume either rebuilds the
 * list from the manager's cache or starts a fetch. A load result reaches refreshList through the
 * handler, and refreshList rebuilds cannedItems, the full list that searches filter. A tap on a
 * reply row switches the main tab and broadcasts that reply's label and value after a short delay.
 */
package com.elvavia.livechat.activity.chats;

import app.cache.ChatManager;
import app.cache.LiveChatListener;

import DorveLix.CannedMessage;

import app.ui.adapter.CannedMsgAdapter;

import app.util.DebugLog;
import app.util.IconTypefaceUtil;
import app.util.KeyboardUtil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvavia.livechat.activity.BaseActivity;
import com.elvavia.livechat.entity.CannedGroupEntity;
import com.elvavia.livechat.entity.QuickReply;
import com.elvavia.livechat.widgets.ClearEditText;
import com.elvavia.livechat.widgets.TextChangeCallback;
import com.livehelp100.livechat.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

@SuppressLint("DefaultLocale")
public class CannedMsgActivity extends BaseActivity {

    private static final String TAG = CannedMsgActivity.class.getSimpleName();

    private ChatManager chatApi;
    private Button backButton;
    private TextView titleText;
    private ViewGroup progressLayout;
    private ListView listView;

    /**
     * Full list in display order, rebuilt by refreshList; filtering builds new lists and leaves
     * this one unchanged.
     */
    private ArrayList cannedItems = new ArrayList();
    private CannedMsgAdapter adapter;
    private CannedDataListener dataListener = new CannedDataListener();
    private ClearEditText searchEdit;
    /**
     * Created while the activity is constructed, so posted tasks run on that thread and can touch
     * views.
     */
    private Handler handler = new Handler();
    private LinearLayout emptyView;
    /**
     * Records that the last search matched nothing, so onResume shows the empty view again instead
     * of reloading the list.
     */
    private boolean isEmptyShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.canned_msg);

        chatApi = ChatManager.getInstance();
        // Paired with removeListener in onDestroy, so the manager stops calling back into a
        // destroyed activity.
        chatApi.addListener(dataListener);

        initData();
        // Runs after initData and before onResume, so emptyView and progressLayout are set before
        // refreshList can use them.
        initSearchBox();

    }

    private void initData() {
        progressLayout = (ViewGroup) findViewById(R.id.canned_msg_progresslayout);
        listView = (ListView) findViewById(R.id.canned_msg_treelist);

        adapter = new CannedMsgAdapter(cannedItems, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new CannedItemClickListener());
        backButton = (Button) findViewById(R.id.canned_msg_back_btn);
        IconTypefaceUtil.applyIconTypeface(this, backButton);
        backButton.setOnClickListener(new BackClickListener());
        titleText = (TextView) findViewById(R.id.canned_title_txt);
        titleText.setText(getString(R.string.canned_msg));
    }

    private void initSearchBox() {
        emptyView = (LinearLayout) this.findViewById(R.id.lly_list_empty);

        searchEdit = (ClearEditText) findViewById(R.id.canned_msg_search_content);
        searchEdit.setCallback(new TextChangeCallback() {
            @Override
            public void onTextChange(String s) {
                filterMessages(s);
            }

        });

        searchEdit.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of Enter is consumed, and the key-down falls through to default
                // handling.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    //隐藏软键盘 , hideKeyboard
                    KeyboardUtil.hideKeyboard(getBaseContext(), v);

                    String key = searchEdit.getText().toString().trim();
                    filterMessages(key);

                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Hides the keyboard for the search box, then posts a task that toggles the soft input on a
     * later pass of the handler's queue.
     */
    private void resetSearchFocus() {
        KeyboardUtil.hideKeyboard(CannedMsgActivity.this, searchEdit);
        handler.post(new ShowKeyboardTask());
    }

    /**
     * data change listener
     */
    private class CannedDataListener extends LiveChatListener {
        @Override
        public void onCannedMessagesLoaded(Vector messages) {
            // Posted rather than called directly, so the list and views are rebuilt on the
            // handler's thread.
            handler.post(new RefreshListTask(messages));
        }
    }

    private void filterMessages(String key) {
        // Empty text restores the full list. Text made only of spaces goes to searchMessages,
        // where every term is empty, so every reply row matches.
        if (key.equals("")) {
            adapter.setItems(cannedItems);
            adapter.notifyDataSetChanged();
            setEmptyVisible(false);
        } else {
            ArrayList results = searchMessages(key);
            if (results.size() > 0) {
                adapter.setItems(results);
                adapter.notifyDataSetChanged();
                setEmptyVisible(false);
            } else {
                // The adapter is not updated here, so it keeps its previous items while the empty
                // view is shown.
                setEmptyVisible(true);
            }
        }
    }

    /**
     * filter messages
     *
     * @param key the search key
     * @return the results
     */
    private ArrayList searchMessages(String key) {
        ArrayList results = new ArrayList();
        for (int i = 0; i < cannedItems.size(); i++) {
            CannedMessage item = (CannedMessage) cannedItems.get(i);
            // Type 1 rows are group titles, so results are a flat list of replies without titles.
            if (item.getType() != 1) {
                if (matchesSearch(item, key)) {
                    results.add(item);
                }
            }
        }

        return results;
    }

    private void goBack() {
        resetSearchFocus();
        isEmptyShown = false;
        // Clearing the flag lets the next onResume rebuild the list instead of restoring the empty
        // view.
        ChatsMainActivity.getInstance().setChatMainTab(1);
    }

    // Every non-empty search term must appear in the key or the text
    private boolean matchesSearch(CannedMessage message, String key) {
        Locale locale = Locale.getDefault();

        // "Hello  World" lowercases and splits into "hello", "", "world". The empty term is
        // skipped, and the message matches only if both other terms appear in its key or its
        // label.
        String[] searchArray = key.toLowerCase(locale).split(" ");
        for (int i = 0; i < searchArray.length; i++) {
            String term = searchArray[i];

            if (!term.equals("")) {
                DebugLog.logDebug(TAG, "message: key=" + message.getKey() + "; title= " + message.getContent() + "; value=" + message.getLabel() + "; level= " + message.getType());
                if (!message.getKey().toLowerCase(locale).contains(term) && !message.getLabel().toLowerCase(locale).contains(term)) {
                    return false;
                }
            }
        }

        return true;
    }

    private class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Any exception from goBack is discarded so it does not propagate out of the click
            // handler.
            try {
                goBack();
            } catch (Exception e) {
            }

        }
    }

    private class ShowKeyboardTask implements Runnable {

        @Override
        public void run() {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    private class CannedItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            CannedMessage item = (CannedMessage) adapter.getItem(position);
            // Only reply rows (type 2) act, and taps on group title rows do nothing.
            if (item.getType() == 2) {
                resetSearchFocus();
                // Delayed by 200 ms, so the posted keyboard task runs before the tab switch and
                // broadcast.
                handler.postDelayed(new SendCannedMsgTask(item), 200);
            }
        }

    }


    private class SendCannedMsgTask implements Runnable {
        private CannedMessage item;

        public SendCannedMsgTask(CannedMessage item) {
            this.item = item;
        }

        @Override
        public void run() {
            try {
                // A failure to switch tabs is logged, and the broadcast is still sent.
                ChatsMainActivity.getInstance().setChatMainTab(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent broadcast = new Intent();
            // Setting the package limits delivery to receivers in this app's own package.
            broadcast.setPackage(application.getPackageName());
            broadcast.setAction("com.elvavia.livechat.chats_main.cannedMsg");
            DebugLog.logDebug(TAG, "cannedMsg: " + item.getLabel());
            broadcast.putExtra("cannedMsg", item.getLabel());
            broadcast.putExtra("cannedMsgId", item.getValue());

            sendBroadcast(broadcast);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        chatApi.removeListener(dataListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                try {
                    goBack();
                } catch (Exception e) {
                }
                // Returning false without calling super skips the default back handling for this
                // key.
                return false;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private class RefreshListTask implements Runnable {
        private Vector items;

        public RefreshListTask(Vector items) {
            this.items = items;
        }

        @Override
        public void run() {
            refreshList(items);
        }

    }

    private void refreshList(Vector items) {
        // Ungrouped replies come first, then each group's title row followed by its replies. With
        // groups A and B and replies r1(A), r2(X), r3(B), the list becomes r2, A, r1, B, r3.
        Vector groups = chatApi.getCannedGroups();
        cannedItems.clear();
        for (int i = 0; i < items.size(); i++) {
            QuickReply reply = (QuickReply) items.get(i);

            boolean found = false;
            for (int n = 0; n < groups.size(); n++) {
                CannedGroupEntity entity = (CannedGroupEntity) groups.get(n);
                if (reply.categoryId.equals(entity.id)) {
                    found = true;
                    break;
                }
            }

            // A reply whose categoryId matches no group id is listed on its own at the top.
            if (!found) {
                cannedItems.add(new CannedMessage(reply.name, reply.message, 2, reply.id));
            }
        }

        for (int i = 0; i < groups.size(); i++) {
            CannedGroupEntity entity = (CannedGroupEntity) groups.get(i);
            String title = entity.name;
            List messages = getMessagesInGroup(entity.id, items);
            // Groups with no replies get no title row.
            if (messages.size() > 0) {
                cannedItems.add(new CannedMessage(title, 1, "0"));
                for (int n = 0; n < messages.size(); n++) {
                    cannedItems.add(messages.get(n));
                }
            }
        }
        adapter.setItems(cannedItems);
        adapter.notifyDataSetChanged();

        // Hides the empty view but leaves isEmptyShown as it was.
        emptyView.setVisibility(View.GONE);

        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Scans every reply for each group and keeps the input order, so work grows with groups times
     * replies.
     */
    private List getMessagesInGroup(String id,
                                    Vector allMessages) {
        List result = new ArrayList();

        for (int i = 0; i < allMessages.size(); i++) {
            QuickReply reply = (QuickReply) allMessages.get(i);
            if (reply.categoryId.equals(id)) {
                result.add(new CannedMessage(reply.name, reply.message, 2, reply.id));
            }
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Vector cachedMessages = chatApi.getCannedMessages();
        // The application flag is consumed once, and clearing it resets the search text.
        if (application.isClearCannedSearchContent()) {
            application.setClearCannedSearchContent(false);
            searchEdit.setText("");
        }

        // While a search shows no match, the list is not rebuilt, so the search result state
        // survives the resume.
        if (isEmptyShown) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);

            // With nothing cached, the progress view stays until refreshList hides it after the
            // fetch result arrives through dataListener.
            if (cachedMessages == null || cachedMessages.size() == 0) {
                progressLayout.setVisibility(View.VISIBLE);
                chatApi.fetchCannedMessages(application.isX2, application.isXVersion);
            } else {
                // Rebuilds from the cache on every resume, which sets the adapter back to the full
                // list.
                refreshList(cachedMessages);
            }
        }
    }

    /**
     * Keeps isEmptyShown and the empty view's visibility in step, so onResume can restore the view
     * from the flag.
     */
    private void setEmptyVisible(boolean visible) {
        isEmptyShown = visible;
        if (isEmptyShown) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

}
