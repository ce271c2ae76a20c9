/*
 * Hosts the preferences screen as a tab container whose six tabs each run one settings activity,
 * and lets those child activities switch tabs through a static reference to the host. onCreate
 * builds the tabs and then stores itself in the static field, which onDestroy clears again.
 * setPreferenceMainTab compares the requested index with the one it last recorded to choose which
 * way the outgoing and incoming views slide.
 */
package com.elvavia.livechat.activity.preference;

import app.util.TabAnimations;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.TabHost;

import com.elvavia.livechat.activity.BaseTabActivity;
import com.elvavia.livechat.activity.MainActivity;
import com.livehelp100.livechat.R;

public class PreferenceMainActivity extends BaseTabActivity {

	/**
	 * Holds the running activity from the end of onCreate until onDestroy; child tabs call
	 * getInstance to reach the host and switch tabs.
	 */
	private static PreferenceMainActivity instance = null;

	private final String preferenceTabTag = "preference_tab";
	private final String installCodeTabTag = "installcode_tab";
	private final String dedicatedServerTabTag = "dedicated_server_tab";
	private final String soundTabTag = "sound_tab";
	private final String shakeTabTag = "shake_tab";
	private final String notificationTabTag = "notification_tab";

	private Intent preferenceIntent;
	private Intent installCodeIntent;
	private Intent dedicatedServerIntent;
	private Intent soundSetIntent;
	private Intent shakeSetIntent;
	private Intent notificationSetIntent;

	private TabHost tabHost;
	/**
	 * Index last passed to setPreferenceMainTab, starting at 0 because TabHost shows the first
	 * added tab; it is compared with the next request to pick the slide direction.
	 */
	private int currentTab = 0;

	public static PreferenceMainActivity getInstance() {
		if (instance == null) {
			instance = new PreferenceMainActivity();
		}
		return instance;
	}

	/**
	 * Each tab's indicator shows the given string and drawable, and its content is the activity
	 * the intent starts.
	 */
	private TabHost.TabSpec createTabSpec(String tagId, int titleId,
			int imageId, Intent intent) {
		return tabHost.newTabSpec(tagId)
				.setIndicator(getString(titleId), getResources().getDrawable(imageId))
				.setContent(intent);
	}

	private void initTabs() {
		tabHost = getTabHost();

		// The intents use MainActivity's instance as their context, so MainActivity must already
		// exist before this screen is created.
		preferenceIntent = new Intent(MainActivity.getInstance(),
				PreferenceActivity.class);
		installCodeIntent = new Intent(MainActivity.getInstance(),
				InstallCodeActivity.class);
		soundSetIntent = new Intent(MainActivity.getInstance(), SoundSetActivity.class);
		shakeSetIntent = new Intent(MainActivity.getInstance(), ShakeSetActivity.class);
		notificationSetIntent = new Intent(MainActivity.getInstance(), NotificationSetActivity.class);
		dedicatedServerIntent= new Intent(MainActivity.getInstance(),
				DedicatedServerActivity.class);

		// Add order fixes the indices used by setPreferenceMainTab: 0 preference, 1 install code,
		// 2 sound, 3 shake, 4 notification, 5 dedicated server; child tabs return to index 0.
		tabHost.addTab(createTabSpec(preferenceTabTag, R.string.tab_preference,
				R.drawable.tab_preference, preferenceIntent));
		tabHost.addTab(createTabSpec(installCodeTabTag, R.string.tab_preference,
				R.drawable.tab_preference, installCodeIntent));
		tabHost.addTab(createTabSpec(soundTabTag, R.string.tab_preference,
				R.drawable.tab_preference, soundSetIntent));
		tabHost.addTab(createTabSpec(shakeTabTag, R.string.tab_preference,
				R.drawable.tab_preference, shakeSetIntent));
		tabHost.addTab(createTabSpec(notificationTabTag, R.string.tab_preference,
				R.drawable.tab_preference, notificationSetIntent));
		tabHost.addTab(createTabSpec(dedicatedServerTabTag, R.string.tab_preference,
				R.drawable.tab_preference, dedicatedServerIntent));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preference_main);
		
		initTabs();
		
		// Assigned only after initTabs, so a caller that gets this instance finds tabHost already
		// set.
		instance = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	// Switches tabs, animating in the direction of the index change
	public void setPreferenceMainTab(int tabIndex) {
		// The outgoing view is captured first because setCurrentTab replaces what getCurrentView
		// returns.
		View oldView = tabHost.getCurrentView();
		tabHost.setCurrentTab(tabIndex);
		AnimationSet setRight = new AnimationSet(true);
		AnimationSet setLeft = new AnimationSet(true);

		// Example: going from 0 to 3 slides the new view in from the right and the old one out to
		// the left; going from 3 to 0 mirrors this; the same index plays nothing but is still
		// recorded below.
		if (tabIndex > currentTab) {
			setRight.addAnimation(TabAnimations.inFromRight());
			setLeft.addAnimation(TabAnimations.outToLeft());
			oldView.startAnimation(setLeft);
			tabHost.getCurrentView().startAnimation(setRight);
		}

		else if (tabIndex < currentTab) {
			setRight.addAnimation(TabAnimations.inFromLeft());
			setLeft.addAnimation(TabAnimations.outToRight());
			oldView.startAnimation(setLeft);
			tabHost.getCurrentView().startAnimation(setRight);
		}

		currentTab = tabIndex;
	}
}
