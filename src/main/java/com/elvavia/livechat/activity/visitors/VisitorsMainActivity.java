/*
 * Hosts four tabs, each an activity: visitors, visitor info, history and history record. A static
 * instance set in onCreate lets child activities call setVisitorsMainTab. That call switches tabs
 * with a slide animation chosen by comparing the new index with the last one. It then broadcasts,
 * within this package, the index and the history selection stored on application.
 */
package com.elvavia.livechat.activity.visitors;

import app.util.TabAnimations;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.TabHost;

import com.elvavia.livechat.activity.BaseTabActivity;
import com.elvavia.livechat.activity.MainActivity;
import com.livehelp100.livechat.R;

public class VisitorsMainActivity extends BaseTabActivity{
	
    /**
     * Set in onCreate and cleared in onDestroy. An instance that getInstance creates before
     * onCreate has no tabHost, so setVisitorsMainTab on it throws, and the callers in
     * VisitorHistoryActivity catch that.
     */
    private static VisitorsMainActivity instance;
	
    private final String visitorsTabTag = "visitors_tab"; 
    private final String visitorInfoTabTag = "visitor_info_tab";
    private final String visitorHistoryTabTag = "visitor_history_tab";
    private final String visitorHistoryRecordTabTag = "visitor_history_record_tab";
      
    private TabHost tabHost;
    private Intent visitorsIntent, visitorInfoIntent, visitorHistoryIntent, visitorHistoryRecordIntent;
  
    /**
     * Last selected index, used only to pick the slide direction; it starts at 0, matching the
     * first tab added.
     */
    private int currentTab = 0;
    
    public static VisitorsMainActivity getInstance(){
    	if(instance == null){
    		instance = new VisitorsMainActivity();
    	}
    	return instance;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.visitors_main);
        
        instance = this;
      
        tabHost = getTabHost();
        
        // All four intents use the MainActivity instance as their context.
        visitorsIntent = new Intent(MainActivity.getInstance(), VisitorsActivity.class);
        visitorInfoIntent = new Intent(MainActivity.getInstance(), VisitorInfoActivity.class);
        visitorHistoryIntent = new Intent(MainActivity.getInstance(), VisitorHistoryActivity.class);
        visitorHistoryRecordIntent = new Intent(MainActivity.getInstance(), VisitorHistoryRecordActivity.class);
    
        // The order of addTab sets the indices callers use: 0 visitors, 1 info, 2 history, 3
        // record. All four tabs share the same label and icon.
        tabHost.addTab(createTabSpec(visitorsTabTag, R.string.tab_visitors, R.drawable.tab_visitors, visitorsIntent));
        
        tabHost.addTab(createTabSpec(visitorInfoTabTag, R.string.tab_visitors, R.drawable.tab_visitors, visitorInfoIntent));
        
        tabHost.addTab(createTabSpec(visitorHistoryTabTag, R.string.tab_visitors, R.drawable.tab_visitors, visitorHistoryIntent));
        
        tabHost.addTab(createTabSpec(visitorHistoryRecordTabTag, R.string.tab_visitors, R.drawable.tab_visitors, visitorHistoryRecordIntent));
        
    }
    
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }
    
    private TabHost.TabSpec createTabSpec(String tag, int indicatorId, int drawableId, Intent intent) {
        return tabHost.newTabSpec(tag)
        .setIndicator(getString(indicatorId), getResources().getDrawable(drawableId))
        .setContent(intent);
    }
    
    public void setVisitorsMainTab(int index) {
    	
        // The outgoing view is captured before the switch, because getCurrentView returns the new
        // tab's view afterwards.
        View currentView = tabHost.getCurrentView();
        tabHost.setCurrentTab(index);

        AnimationSet inAnim = new AnimationSet(true);
        AnimationSet outAnim = new AnimationSet(true);
        
        // For example, going from 2 to 3 slides the new view in from the right and the old one out
        // to the left; reselecting the same index runs no animation.
        if (index > currentTab) {
            inAnim.addAnimation(TabAnimations.inFromRight());
            outAnim.addAnimation(TabAnimations.outToLeft());
            currentView.startAnimation(outAnim);
            tabHost.getCurrentView().startAnimation(inAnim);
        } else if (index < currentTab) {
            inAnim.addAnimation(TabAnimations.inFromLeft());
            outAnim.addAnimation(TabAnimations.outToRight());
            currentView.startAnimation(outAnim);
            tabHost.getCurrentView().startAnimation(inAnim);
        }
        
        // Updated only after the comparison above, which needs the previous value.
        currentTab = index;

        // The tab now shown is told its index and the selected history record; the history
        // record tab (3) loads that record.
        Intent operateIntent = new Intent("com.elvavia.livechat.visitors_main.operateId");
        operateIntent.putExtra("operateId", index);
        operateIntent.putExtra("historyId", application.historyId);
        operateIntent.putExtra("historyNewId", application.historyNewId);
        operateIntent.putExtra("sessionType", application.sessionType);
        // Limits delivery of the broadcast to receivers in this app's package.
        operateIntent.setPackage(getPackageName());
        sendBroadcast(operateIntent);
    }
}
