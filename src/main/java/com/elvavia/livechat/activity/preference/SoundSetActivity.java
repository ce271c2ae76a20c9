/*
 * Shows an eight-checkbox sound preference screen backed by the shared application.soundMap. Each
 * checkbox's SoundCheckChangeListener writes its own soundMap key as the user toggles it, and
 * onResume copies the map back into the boxes, so the map is the single source of state. The back
 * button copies all eight map values into the current operator's ChatConfig, sends it through
 * ChatManager.setPreference and switches PreferenceMainActivity to tab 0. initViews must run in
 * onCreate before refreshViews, because it assigns chatManager, which refreshViews reads.
 */
package com.elvavia.livechat.activity.preference;

import PelsaNia.MessageText;

import app.cache.ChatManager;

import app.util.IconTypefaceUtil;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvavia.livechat.activity.BaseActivity;
import com.elvavia.livechat.entity.ChatConfig;
import com.elvavia.livechat.entity.ChatSystemConfig;
import com.livehelp100.livechat.R;

import java.util.Map;

public class SoundSetActivity extends BaseActivity {

	private RelativeLayout chatInQueuePanel;
	/**
	 * Each checkbox is paired with one listener index from 0 to 7, and that index selects the
	 * soundMap key it writes.
	 */
	private CheckBox newVisitorCheck, incomingChatCheck, newResponseCheck,
			transferringChatCheck, chatEndCheck, chatInQueueCheck, incomingAvChatCheck, avChatEndCheck;
	private TextView titleText;
	private Button backButton;

	private ChatManager chatManager;

	/**
	 * Binds views and attaches listeners only; it sets no checked state, which is left to
	 * refreshViews on each resume.
	 */
	private void initViews() {
		chatManager = ChatManager.getInstance();

		chatInQueuePanel = (RelativeLayout) findViewById(R.id.sound_set_panel_chat_in_queue);

		backButton = (Button) findViewById(R.id.sound_back_btn);
		IconTypefaceUtil.applyIconTypeface(this, backButton);
		// Saving happens only on this button; the hardware back key in onKeyDown leaves without
		// saving.
		backButton.setOnClickListener(new SaveClickListener());

		newVisitorCheck = (CheckBox) findViewById(R.id.sound_set_new_visitor_check);
		newVisitorCheck
				.setOnCheckedChangeListener(new SoundCheckChangeListener(0));

		incomingChatCheck = (CheckBox) findViewById(R.id.sound_set_incoming_chat_check);
		incomingChatCheck
				.setOnCheckedChangeListener(new SoundCheckChangeListener(1));

		newResponseCheck = (CheckBox) findViewById(R.id.sound_set_new_response_check);
		newResponseCheck
				.setOnCheckedChangeListener(new SoundCheckChangeListener(2));

		transferringChatCheck = (CheckBox) findViewById(R.id.sound_set_transffering_chat_check);
		transferringChatCheck
				.setOnCheckedChangeListener(new SoundCheckChangeListener(3));

		chatEndCheck = (CheckBox) findViewById(R.id.sound_set_chat_end_check);
		chatEndCheck
				.setOnCheckedChangeListener(new SoundCheckChangeListener(4));

		chatInQueueCheck = (CheckBox) findViewById(R.id.sound_set_chat_in_queue_check);
		chatInQueueCheck
				.setOnCheckedChangeListener(new SoundCheckChangeListener(5));

        incomingAvChatCheck = (CheckBox) findViewById(R.id.sound_set_inccoming_av_chat_check);
        incomingAvChatCheck
                .setOnCheckedChangeListener(new SoundCheckChangeListener(6));

        avChatEndCheck = (CheckBox) findViewById(R.id.sound_set_av_chat_end_check);
        avChatEndCheck
                .setOnCheckedChangeListener(new SoundCheckChangeListener(7));

		// Without the X version, both audio/video checkboxes and their option6 and option7 labels
		// are hidden, though their listeners stay attached.
		if(!application.isXVersion){
			incomingAvChatCheck.setVisibility(View.GONE);
			avChatEndCheck.setVisibility(View.GONE);

			((TextView)findViewById(R.id.sound_set_option6)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.sound_set_option7)).setVisibility(View.GONE);
		}

		titleText = (TextView) findViewById(R.id.sound_title_txt);
		titleText.setText(R.string.preference_sound);
	}

	/**
	 * Runs on every resume, so changes made to soundMap elsewhere show up when the screen returns.
	 */
	private void refreshViews() {
		ChatSystemConfig systemConfig = chatManager.getSelf();
		// The queue row appears if either flag is set; for example, auto allocation off with flagH
		// on still shows it.
		if (systemConfig.ifEnableAutoAllocation || systemConfig.flagH) {
			chatInQueuePanel.setVisibility(View.VISIBLE);
		} else {
			chatInQueuePanel.setVisibility(View.GONE);
		}

		// All eight keys must be present: each Boolean is unboxed for setChecked, so a missing key
		// throws NullPointerException. setChecked only fires a listener when the state changes,
		// and that listener writes the same value back into the map.
		Map<String, Boolean> sounds = application.soundMap;
		newVisitorCheck.setChecked(sounds.get("sound_new_visitor"));
		incomingChatCheck.setChecked(sounds.get("sound_incoming_chat"));
		chatInQueueCheck.setChecked(sounds.get("sound_chat_in_queue"));
		newResponseCheck.setChecked(sounds.get("sound_new_response"));
		transferringChatCheck.setChecked(sounds.get("sound_transffering_chat"));
		chatEndCheck.setChecked(sounds.get("sound_chat_end"));
        incomingAvChatCheck.setChecked(sounds.get("sound_chat_audio_video_in"));
        avChatEndCheck.setChecked(sounds.get("sound_chat_audio_video_out"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sound_set);
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Back only switches the preference tab to 0, ignores any exception from that call, and
	 * returns false without calling super, so no config is saved.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				PreferenceMainActivity.getInstance().setPreferenceMainTab(0);
			} catch (Exception e) {
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshViews();
	}

	private class SaveClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				// The eight map values are copied into the operator's ChatConfig under the field
				// names below and sent with a fresh MessageText; any exception skips both the send
				// and the tab switch.
				ChatConfig config = chatManager.getCurrentOperator();
				config.soundNewVisitor = application.soundMap.get("sound_new_visitor");
				config.enableFileUpload = application.soundMap.get("sound_incoming_chat");
				config.showRating = application.soundMap.get("sound_new_response");
				config.soundTransferringChat = application.soundMap.get("sound_transffering_chat");
				config.enableTranscript = application.soundMap.get("sound_chat_end");
				config.showPoweredBy = application.soundMap.get("sound_chat_in_queue");
                config.showAvIncoming = application.soundMap.get("sound_chat_audio_video_in");
                config.showAvEnded = application.soundMap.get("sound_chat_audio_video_out");

				chatManager.setPreference(config, new MessageText());

				PreferenceMainActivity.getInstance().setPreferenceMainTab(0);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The index is fixed at construction, and the switch maps it to one soundMap key; any index
	 * outside 0 to 7 writes nothing.
	 */
	private class SoundCheckChangeListener implements
			CompoundButton.OnCheckedChangeListener {

		private int index;

		public SoundCheckChangeListener(int index) {
			super();
			this.index = index;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			switch (index) {
			case 0:
				application.soundMap.put("sound_new_visitor", isChecked);
				break;
			case 1:
				application.soundMap.put("sound_incoming_chat", isChecked);
				break;
			case 2:
				application.soundMap.put("sound_new_response", isChecked);
				break;
			case 3:
				application.soundMap
						.put("sound_transffering_chat", isChecked);
				break;
			case 4:
				application.soundMap.put("sound_chat_end", isChecked);
				break;
			case 5:
				application.soundMap.put("sound_chat_in_queue", isChecked);
				break;
            case 6:
                application.soundMap.put("sound_chat_audio_video_in", isChecked);
                break;
            case 7:
                application.soundMap.put("sound_chat_audio_video_out", isChecked);
                break;
			default:
				break;
			}
		}
	}
}
