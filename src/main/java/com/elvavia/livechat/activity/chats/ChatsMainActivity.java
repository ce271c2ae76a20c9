/*
 * Hosts eight screens as tabs in one TabHost, each tab backed by an Intent that starts its own
 * activity, and moves between them with slide animations. onCreate records the running activity in
 * a static field and then builds the tabs, so other screens can reach it through getInstance and
 * call setChatMainTab with a tab position. Positions follow the order of the addTab calls, so
 * index 1 is the ChatUIActivity tab. currentTab keeps the last position to pick the slide
 * direction, and each switch is also copied to application.chatMainTabIndex.
 */
package com.elvavia.livechat.activity.chats;

import app.util.DebugLog;
import app.util.TabAnimations;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.TabHost;

import com.elvavia.livechat.activity.BaseTabActivity;
import com.elvavia.livechat.activity.MainActivity;
import com.livehelp100.livechat.R;

public class ChatsMainActivity extends BaseTabActivity {
    private static final String TAG = "ChatsMainActivity";
    private TabHost tabHost;
    private Intent chatsIntent;
    private Intent chatUiIntent;
    private Intent cannedMsgIntent;
    private Intent cannedWebsiteIntent;
    private Intent transferIntent;
    private Intent attachTicketIntent;
    private Intent wrapUpIntent;
    private Intent wrapUpCheckBoxIntent;

    private final String chatsTabTag = "chats_tab";
    private final String chatUiTabTag = "chatui_tab";
    private final String cannedMsgTabTag = "cannmsg_tab";
    private final String cannedWebsiteTabTag = "cannwebsite_tab";
    private final String transferTabTag = "transfer_tab";
    private final String attachTicketTabTag = "attachticket_tab";
    private final String wrapUpTabTag = "wrapup_tab";
    private final String wrapUpCheckboxListTabTag = "wrapup_checkboxlist_tab";
    private int currentTab = 0;
    /**
     * Set in onCreate and cleared in onDestroy, so it points at the running activity only while
     * that activity exists.
     */
    private static ChatsMainActivity instance = null;

    /**
     * Returns the activity recorded by onCreate; when none is recorded, it stores and returns a
     * newly constructed instance whose onCreate has not run, so initTabs has not set its tabHost.
     */
    public static ChatsMainActivity getInstance() {
        if (instance == null) {
            instance = new ChatsMainActivity();
        }
        return instance;
    }


    /**
     * Builds a spec whose indicator shows the given label string and icon drawable and whose
     * content is the activity started by the Intent; tabHost must already be assigned.
     */
    private TabHost.TabSpec createTabSpec(String tabId, int labelResId,
            int iconResId, Intent content) {
        return tabHost.newTabSpec(tabId)
                .setIndicator(getString(labelResId),
                        getResources().getDrawable(iconResId))
                .setContent(content);
    }

    /**
     * Call order fixes the tab positions that setChatMainTab uses: 0 ChatsActivity, 1
     * ChatUIActivity, 2 CannedMsgActivity, 3 CannedWebsiteActivity, 4 TransferOperatorActivity, 5
     * AttachTicketActivity, 6 WrapUpActivity, 7 WrapUpCheckBoxActivity, so reordering them changes
     * what each index opens.
     */
    private void initTabs() {

        tabHost = getTabHost();
        // Every Intent uses MainActivity's instance as its context rather than this activity.
        chatsIntent = new Intent(MainActivity.getInstance(),
                ChatsActivity.class);
        chatUiIntent = new Intent(MainActivity.getInstance(),
                ChatUIActivity.class);
        cannedMsgIntent = new Intent(MainActivity.getInstance(),
                CannedMsgActivity.class);
        cannedWebsiteIntent = new Intent(MainActivity.getInstance(),
                CannedWebsiteActivity.class);
        transferIntent = new Intent(MainActivity.getInstance(),
                TransferOperatorActivity.class);
        attachTicketIntent = new Intent(MainActivity.getInstance(),
                AttachTicketActivity.class);
        wrapUpIntent = new Intent(MainActivity.getInstance(),
                WrapUpActivity.class);
        wrapUpCheckBoxIntent = new Intent(MainActivity.getInstance(),
                WrapUpCheckBoxActivity.class);

        // All eight tabs share the same label and icon resources; only the tag and the Intent
        // differ.
        tabHost.addTab(createTabSpec(chatsTabTag, R.string.tab_chats,
                R.drawable.tab_chats, chatsIntent));
        tabHost.addTab(createTabSpec(chatUiTabTag, R.string.tab_chats,
                R.drawable.tab_chats, chatUiIntent));
        tabHost.addTab(createTabSpec(cannedMsgTabTag, R.string.tab_chats,
                R.drawable.tab_chats, cannedMsgIntent));
        tabHost.addTab(createTabSpec(cannedWebsiteTabTag, R.string.tab_chats,
                R.drawable.tab_chats, cannedWebsiteIntent));
        tabHost.addTab(createTabSpec(transferTabTag, R.string.tab_chats,
                R.drawable.tab_chats, transferIntent));
        tabHost.addTab(createTabSpec(attachTicketTabTag, R.string.tab_chats,
                R.drawable.tab_chats, attachTicketIntent));
        tabHost.addTab(createTabSpec(wrapUpTabTag, R.string.tab_chats,
                R.drawable.tab_chats, wrapUpIntent));
        tabHost.addTab(createTabSpec(wrapUpCheckboxListTabTag,
                R.string.tab_chats, R.drawable.tab_chats, wrapUpCheckBoxIntent));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chats_main);
        // Recorded before initTabs so getInstance hands out this activity once the tabs exist.
        instance = this;
        initTabs();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the reference stops getInstance from returning a destroyed activity.
        instance = null;
    }


    /**
     * Switches to tab operateId and slides the old and new views in opposite directions. Example:
     * going from 1 to 4 the new view enters from the right while the old one leaves to the left;
     * going from 4 to 1 reverses both; selecting the current position plays no animation.
     */
    public void setChatMainTab(int operateId) {
        // Captured before switching, because after setCurrentTab getCurrentView returns the new
        // tab's view.
        final View currentView = tabHost.getCurrentView();
        DebugLog.logDebug(TAG, "setChatMainTab: " + operateId);
        tabHost.setCurrentTab(operateId);

        AnimationSet inAnim = new AnimationSet(true);
        AnimationSet outAnim = new AnimationSet(true);
        if (operateId > currentTab) {
            inAnim.addAnimation(TabAnimations.inFromRight());
            outAnim.addAnimation(TabAnimations.outToLeft());

            currentView.startAnimation(outAnim);
            tabHost.getCurrentView().startAnimation(inAnim);

        } else if (operateId < currentTab) {
            inAnim.addAnimation(TabAnimations.inFromLeft());
            outAnim.addAnimation(TabAnimations.outToRight());

            currentView.startAnimation(outAnim);
            tabHost.getCurrentView().startAnimation(inAnim);

        }
        // Updated after the comparison so the next call measures direction from this position.
        currentTab = operateId;
        application.chatMainTabIndex = operateId;


    }
}
