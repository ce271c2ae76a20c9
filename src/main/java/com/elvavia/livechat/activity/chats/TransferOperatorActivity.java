/*
 * Lists the operators the current chat can be handed to and transfers the chat when one is tapped.
 * Each resume shows a progress indicator and asks ChatManager for all operators; the answer
 * arrives through the registered listener's showTransfers, which posts the rebuild through a
 * Handler. The rebuild filters the operators against the current visitor into a list the adapter
 * shares, then refreshes the adapter. Tapping an operator, the hardware back key and the back
 * button all switch the tab host to position 1.
 */
package com.elvavia.livechat.activity.chats;

import app.ui.adapter.TransferOperatorAdapter;

import PelsaNia.MessageText;
import DorveLix.LabelValue;

import app.cache.ChatManager;
import app.cache.LiveChatListener;

import app.util.IconTypefaceUtil;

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
import com.elvavia.livechat.entity.OperatorProfile;
import com.elvavia.livechat.entity.VisitorChatDetail;
import com.livehelp100.livechat.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class TransferOperatorActivity extends BaseActivity {
    private ChatManager chatApi;
    private Handler handler;
    private ViewGroup progressLayout;
    private Button backButton;
    private TextView messageText;
    private ListView operatorListView;
    /**
     * Shared by reference with the adapter, so it is cleared and refilled in place rather than
     * replaced.
     */
    private List operators = new ArrayList();
    private TransferOperatorAdapter operatorAdapter;
    private OperatorsListener operatorsListener = new OperatorsListener();

    private void initViews() {
        chatApi = ChatManager.getInstance();
        // Kept in a field so the same listener object can be removed in onDestroy.
        chatApi.addListener(operatorsListener);
        // Created in onCreate, so posted runnables run on the thread that owns the views.
        handler = new Handler();

        progressLayout = (ViewGroup) findViewById(R.id.transfer_progresslayout);
        backButton = (Button) findViewById(R.id.transfer_back_btn);
        IconTypefaceUtil
                .applyIconTypeface(this, backButton);

        backButton.setOnClickListener(new BackClickListener());
        messageText = (TextView) findViewById(R.id.transfer_msg);
        messageText.setVisibility(View.GONE);
        operatorListView = (ListView) findViewById(R.id.transfer_operator_list);
        operatorListView
                .setOnItemClickListener(new OperatorItemClickListener());
        operatorAdapter = new TransferOperatorAdapter(this, operators);
        operatorListView.setAdapter(operatorAdapter);
        // Stays visible until the first operator list arrives.
        progressLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.transfer_chat);
        this.initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener added in initViews so showTransfers no longer posts updates for
        // this activity.
        chatApi.removeListener(operatorsListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back switches to tab position 1 and returns false without calling super, so this
        // activity does not handle the key itself.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                // Any exception from the tab switch is caught and ignored.
                ChatsMainActivity.getInstance().setChatMainTab(1);
            }
            catch (Exception e) {
            }
            return false;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume requests a fresh operator list; updateOperatorList hides the progress again
        // when it arrives.
        progressLayout.setVisibility(View.VISIBLE);
        chatApi.fetchAllOperators();
    }

    /**
     * Rebuilds the list from scratch. If no visitor is found for application.chatId, the list
     * stays empty and the message is shown. Operators are dropped if status equals either
     * string below, or if their operatorId is in visitor.activeInChatOpIds.
     */
    private void updateOperatorList(Vector operatorVector) {

        // Cleared first so a failed visitor lookup leaves an empty list rather than the previous
        // one.
        operators.clear();

        VisitorChatDetail visitor = application.getVisitor(application.chatId);
        if (visitor != null) {
            Iterator it = operatorVector.iterator();

            while (it.hasNext()) {
                OperatorProfile operator = (OperatorProfile) it.next();

                // Example: an operator whose status matches neither value and whose id is not in
                // activeInChatOpIds is kept; one already active in the chat is dropped whatever
                // its status.
                if (!operator.status.equals("2") &&
                        !operator.status.equals("00000000-0000-0000-0000-000000000002") &&
                        !visitor.activeInChatOpIds
                        .contains(operator.operatorId)) {
                    operators.add(new LabelValue(
                            operator.operatorId, operator.name));
                }
            }

        }

        if (operators.size() > 0) {
            messageText.setVisibility(View.GONE);
        }
        else {
            messageText.setVisibility(View.VISIBLE);
        }

        // The adapter reads the shared list, so notifying it is enough to redraw the rows.
        operatorAdapter.notifyDataSetChanged();

        progressLayout.setVisibility(View.GONE);
    }


    /**
     * Carries one callback's vector to the Handler; each callback posts its own runnable, and each
     * run rebuilds the whole list from its vector, so the latest one to run wins.
     */
    private class UpdateOperators implements Runnable {
        private Vector operatorVector;

        public UpdateOperators(Vector operatorVector) {
            this.operatorVector = operatorVector;
        }

        @Override
        public void run() {
            updateOperatorList(operatorVector);
        }
    }

    private class OperatorsListener extends LiveChatListener {

        @Override
        public void showTransfers(Vector operatorVector) {
            // Posting through the handler runs the view changes on the thread that created the
            // handler in initViews.
            handler.post(new UpdateOperators(operatorVector));
        }
    }

    class OperatorItemClickListener implements
            AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, final View v,
                final int position, long id) {
            // The clicked position indexes the shared list directly, and getLabel of that entry is
            // passed with the chat id, chat guid and a new empty MessageText; the tab switch
            // follows at once without waiting on the transfer.
            chatApi.transferChat(application.chatId,
                    application.chatGuid,
                    ((LabelValue) operators
                            .get(position)).getLabel(),
                    new MessageText());
            try {
                ChatsMainActivity.getInstance().setChatMainTab(1);
            }
            catch (Exception e) {
            }

        }
    }

    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Same return to tab position 1 as the hardware back key.
            try {
                ChatsMainActivity.getInstance().setChatMainTab(1);
            }
            catch (Exception e) {
            }
        }
    }

}
