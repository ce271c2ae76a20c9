/*
 * Shows canned website URLs as a list with group headers and broadcasts the one the user picks.
 * onResume uses the URLs ChatManager already holds, or shows the progress layout and asks for
 * them. The reply comes back through CannedListener, is posted to the handler and is rendered by
 * updateList, which flattens ungrouped entries and per-group sections into the shared items list.
 * A click on a URL entry switches ChatsMainActivity to tab 1 and broadcasts that entry's label.
 * The listener is added in onCreate and removed in onDestroy.
 */
package com.elvavia.livechat.activity.chats;

import app.ui.adapter.CannedMsgAdapter;

import app.cache.ChatManager;
import app.cache.LiveChatListener;

import DorveLix.CannedMessage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elvavia.livechat.activity.BaseActivity;
import com.elvavia.livechat.entity.ItemDetail;
import com.elvavia.livechat.entity.CannedGroupEntity;
import com.livehelp100.livechat.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CannedWebsiteActivity extends BaseActivity {

    private ListView treeList;
    private ViewGroup progressLayout;

    /**
     * Created together with the activity, so work posted to it runs on the thread that built the
     * activity. updateList touches views and is reached from the listener only through this
     * handler.
     */
    private Handler handler = new Handler();

    /**
     * Backing list for the adapter, cleared and refilled in place by updateList. Type 2 entries
     * are clickable URLs and type 1 entries are group headers.
     */
    private List<CannedMessage> items = new ArrayList<>();

    private CannedMsgAdapter adapter;

    private ChatManager chatApi;
    private CannedListener listener = new CannedListener();

    private Button backButton;
    private TextView titleText;

    private class CannedListener extends LiveChatListener {
        @Override
        public void showCannedUrls(Vector messages) {
            handler.post(new UpdateRunnable(messages));
        }

    }

    private class UpdateRunnable implements Runnable {

        private Vector<ItemDetail> vector;

        public UpdateRunnable(Vector<ItemDetail> vector) {
            this.vector = vector;
        }

        @Override
        public void run() {
            updateList(vector);
        }

    }

    /**
     * Collects, in input order, the entries whose extra equals the group code, each as a type 2
     * item. Returns an empty list when none match.
     */
    private List<CannedMessage> getChildItems(String code, Vector<ItemDetail> messages) {
        List<CannedMessage> items = new ArrayList<>();
        for (ItemDetail message : messages) {
            if (message.extra.equals(code)) {
                items.add(new CannedMessage(message.name, message.description, 2,
                        message.code));
            }
        }
        return items;
    }

    /**
     * Builds the flat list in two passes: first every entry whose extra matches no group code,
     * then, for each group with at least one match, a type 1 header followed by its entries.
     * Example: entries A (extra g1) and B (extra x) with the single group g1 give B, header g1, A.
     * A group with no entries gets no header.
     */
    private void updateList( Vector<ItemDetail> messages) {
        Vector<CannedGroupEntity> groups = chatApi.getCannedUrlGroups();
        items.clear();
        for (ItemDetail message : messages) {
            boolean isGroup = false;
            for (CannedGroupEntity group : groups) {
                if (message.extra.equals(group.code)) {
                    isGroup = true;
                    break;
                }
            }
            if (!isGroup) {
                items.add(new CannedMessage(message.name, message.description, 2,
                        message.code));
            }
        }

        for (CannedGroupEntity group : groups) {
            List<CannedMessage> childItems = getChildItems(group.code, messages);
            if (childItems.size() > 0) {
                items.add(new CannedMessage(group.description, 1, "0"));
                for (CannedMessage childItem : childItems) {
                    items.add(childItem);
                }
            }
        }

        // The list view redraws only after this notification, and the progress layout shown by
        // onResume is hidden once data is in.
        adapter.notifyDataSetChanged();

        progressLayout.setVisibility(View.GONE);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.canned_msg);

        chatApi = ChatManager.getInstance();
        // Without this, the reply to fetchCannedUrls never reaches this activity and the
        // progress layout stays visible.
        chatApi.addListener(listener);

        progressLayout = (ViewGroup) findViewById(R.id.canned_msg_progresslayout);

        treeList = (ListView) findViewById(R.id.canned_msg_treelist);
        adapter = new CannedMsgAdapter(items, this);
        treeList.setAdapter(adapter);
        treeList.setOnItemClickListener(new ItemClickListener());

        backButton = (Button) findViewById(R.id.canned_msg_back_btn);
        backButton.setOnClickListener(new BackClickListener());

        titleText = (TextView)findViewById(R.id.canned_title_txt);
        titleText.setText(getString(R.string.canned_website));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        chatApi.removeListener(listener);
    }

    /*
     * Override the back key
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back switches the parent's tab to 1 instead of going to super.onKeyDown. Any exception
        // from the parent lookup is ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                ChatsMainActivity.getInstance().setChatMainTab(1);
            } catch (Exception e) {

            }
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Vector<ItemDetail> messages = chatApi.getCannedUrls();
        // Null and empty are treated alike. The progress layout stays visible until
        // showCannedUrls arrives.
        if (messages == null || messages.size() == 0) {
            progressLayout.setVisibility(View.VISIBLE);
            chatApi.fetchCannedUrls();
        } else {
            updateList(messages);
        }
    }

    /*
     * The onItemClickListener of the list
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Only type 2 entries act on a click, so headers do nothing. The tab is switched
            // before the label is broadcast under the cannedWebsite extra.
            if (items.get(position).getType() == 2) {
                try {
                    ChatsMainActivity.getInstance().setChatMainTab(1);
                } catch (Exception e) {
                }
                Intent intent = new Intent();
                intent.setAction("com.elvavia.livechat.chats_main.cannedWebsite");
                intent.putExtra("cannedWebsite", items.get(position).getLabel());
                sendBroadcast(intent);

            }

        }
    }

    /**
     * The clickListener of the back button
     */
    class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            try {
                // Same tab switch as the back key, and a failing parent lookup is ignored here
                // too.
                ChatsMainActivity.getInstance().setChatMainTab(1);
            } catch (Exception e) {
            }
        }

    }
}
