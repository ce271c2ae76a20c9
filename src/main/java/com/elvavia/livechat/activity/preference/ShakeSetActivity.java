/*
 * Shows eight checkboxes that turn shake alerts on or off for individual chat events, keeping the
 * live state in the application's soundMap and writing it to shared preferences when the back
 * button is tapped. Each checkbox gets a CheckChangeListener whose position picks the map key, so
 * every toggle updates the map at once. onResume reloads the boxes from the map, and both the
 * on-screen back button and the hardware back key switch the host PreferenceMainActivity to tab 0.
 */
package com.elvavia.livechat.activity.preference;

import app.util.IconTypefaceUtil;
import app.cache.ChatManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvavia.livechat.activity.BaseActivity;
import com.elvavia.livechat.entity.ChatSystemConfig;
import com.livehelp100.livechat.R;

import java.util.Map;

/**
 * Reuses the sound_set layout and its view ids, with the title changed to shake. The shake flags
 * live in application.soundMap under "shake_" keys.
 */
public class ShakeSetActivity extends BaseActivity {
	/**
	 * Row for the chat-in-queue option; refreshCheckBoxes shows or hides it from the current
	 * config on each resume.
	 */
	private RelativeLayout chatInQueuePanel;
	private Button backButton;
	private TextView titleText;

	private CheckBox newVisitorCheck;
	private CheckBox incomingChatCheck;
	private CheckBox newResponseCheck;
	private CheckBox transferringChatCheck;
	private CheckBox chatEndCheck;
	private CheckBox chatInQueueCheck;
	private CheckBox incomingAvChatCheck;
	private CheckBox avChatEndCheck;

	private void initViews() {
		chatInQueuePanel = (RelativeLayout) findViewById(R.id.sound_set_panel_chat_in_queue);
		backButton = (Button) this.findViewById(R.id.sound_back_btn);
		IconTypefaceUtil.applyIconTypeface(this, backButton);
		backButton.setOnClickListener(new BackClickListener());

		newVisitorCheck = (CheckBox) findViewById(R.id.sound_set_new_visitor_check);
		// The number passed to each listener must match a case in onCheckedChanged; for example 5
		// ties chatInQueueCheck to "shake_chat_in_queue".
		newVisitorCheck.setOnCheckedChangeListener(new CheckChangeListener(0));
		incomingChatCheck = (CheckBox) findViewById(R.id.sound_set_incoming_chat_check);
		incomingChatCheck.setOnCheckedChangeListener(new CheckChangeListener(1));
		newResponseCheck = (CheckBox) findViewById(R.id.sound_set_new_response_check);
		newResponseCheck.setOnCheckedChangeListener(new CheckChangeListener(2));
		transferringChatCheck = (CheckBox) findViewById(R.id.sound_set_transffering_chat_check);
		transferringChatCheck.setOnCheckedChangeListener(new CheckChangeListener(3));
		chatEndCheck = (CheckBox) findViewById(R.id.sound_set_chat_end_check);
		chatEndCheck.setOnCheckedChangeListener(new CheckChangeListener(4));
		chatInQueueCheck = (CheckBox) findViewById(R.id.sound_set_chat_in_queue_check);
		chatInQueueCheck.setOnCheckedChangeListener(new CheckChangeListener(5));
		incomingAvChatCheck = (CheckBox) findViewById(R.id.sound_set_inccoming_av_chat_check);
		incomingAvChatCheck.setOnCheckedChangeListener(new CheckChangeListener(6));
		avChatEndCheck = (CheckBox) findViewById(R.id.sound_set_av_chat_end_check);
		avChatEndCheck.setOnCheckedChangeListener(new CheckChangeListener(7));
		
		// Audio/video options exist only in the X version
		if(!application.isXVersion){
			incomingAvChatCheck.setVisibility(View.GONE);
			avChatEndCheck.setVisibility(View.GONE);
			((TextView)findViewById(R.id.sound_set_option6)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.sound_set_option7)).setVisibility(View.GONE);
		}
		
		titleText = (TextView) findViewById(R.id.sound_title_txt);
		titleText.setText(R.string.preference_shake);
	}

	private void refreshCheckBoxes(){
		ChatSystemConfig systemConfig = ChatManager.getInstance().getSelf();
		// The queue row is visible when either flagH or ifEnableAutoAllocation is true, and hidden
		// only when both are false.
		if(systemConfig.flagH || systemConfig.ifEnableAutoAllocation) {
			chatInQueuePanel.setVisibility(View.VISIBLE);
		}
		else {
			chatInQueuePanel.setVisibility(View.GONE);
		}
		
		// Each lookup is unboxed into setChecked, so every shake key must already be in soundMap
		// when onResume runs. setChecked triggers the listeners attached in initViews, but they
		// only store the same value back, so loading leaves the map unchanged.
		final Map<String, Boolean> soundMap = application.soundMap;
		newVisitorCheck.setChecked(soundMap.get("shake_new_visitor"));
		incomingChatCheck.setChecked(soundMap.get("shake_incoming_chat"));
		chatInQueueCheck.setChecked(soundMap.get("shake_chat_in_queue"));
		newResponseCheck.setChecked(soundMap.get("shake_new_response"));
		transferringChatCheck.setChecked(soundMap.get("shake_transffering_chat"));
		chatEndCheck.setChecked(soundMap.get("shake_chat_end"));
		incomingAvChatCheck.setChecked(soundMap.get("shake_chat_audio_video_in"));
		avChatEndCheck.setChecked(soundMap.get("shake_chat_audio_video_out"));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, because initViews finds every view by id in it.
		setContentView(R.layout.sound_set);
		
		// Check states are loaded in onResume rather than here, so coming back to this tab
		// re-reads whatever soundMap holds at that time.
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			try {
				// The hardware back key changes tabs without writing shared preferences, so
				// toggles made here stay only in soundMap; an exception from the tab switch is
				// ignored.
				PreferenceMainActivity.getInstance().setPreferenceMainTab(0);
			} catch (Exception ex) {
			}
			// Returning false reports the key event as not handled by this activity.
			return false;
		}
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		refreshCheckBoxes();
	}
	
	// Saves the shake settings, then returns to the preference tab
	private class BackClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				// Values go to the "live_chat_share" file in multi-process mode, and commit writes
				// them synchronously before the tab switch below.
				SharedPreferences sp = getSharedPreferences(
						"live_chat_share", Context.MODE_MULTI_PROCESS);
				sp.edit()
				.putBoolean("shake_new_visitor",
						application.soundMap.get("shake_new_visitor"))
						.putBoolean("shake_incoming_chat",
								application.soundMap.get("shake_incoming_chat"))
						.putBoolean("shake_chat_in_queue",
								application.soundMap.get("shake_chat_in_queue"))
						.putBoolean("shake_new_response",
								application.soundMap.get("shake_new_response"))
						.putBoolean("shake_transffering_chat",
								application.soundMap.get("shake_transffering_chat"))
						.putBoolean("shake_chat_end",
								application.soundMap.get("shake_chat_end"))
						.putBoolean("shake_chat_audio_video_in",
								application.soundMap.get("shake_chat_audio_video_in"))
						.putBoolean("shake_chat_audio_video_out",
								application.soundMap.get("shake_chat_audio_video_out"))
						.commit();
				
				// Runs only after commit returns; an exception from any map lookup, the write or
				// the switch is swallowed, leaving the user on this tab.
				PreferenceMainActivity.getInstance().setPreferenceMainTab(0);
			} catch (Exception ex) {
			}
		}
	}

	private class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
		/**
		 * Set from 0 to 7 in initViews; any other value makes onCheckedChanged do nothing.
		 */
		private int position;
		public CheckChangeListener(int position) {
			this.position = position;
		}
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Positions follow the order in which initViews registers the boxes, which is not the
			// order refreshCheckBoxes reads them; the queue key, for example, is case 5 here but
			// is read third there.
			switch (position) {
			case 0:
				application.soundMap.put("shake_new_visitor", isChecked);
				break;
			case 1:
				application.soundMap.put("shake_incoming_chat", isChecked);
				break;
			case 2:
				application.soundMap.put("shake_new_response", isChecked);
				break;	
			case 3:
				application.soundMap.put("shake_transffering_chat", isChecked);
				break;
			case 4:
				application.soundMap.put("shake_chat_end", isChecked);
				break;
			case 5:
				application.soundMap.put("shake_chat_in_queue", isChecked);
				break;
			case 6:
				application.soundMap.put("shake_chat_audio_video_in", isChecked);
				break;
			case 7:
				application.soundMap.put("shake_chat_audio_video_out", isChecked);
				break;
			}
		}
	}
}
