/*
 * Lets the operator turn eight notification options on or off, each one a checkbox mirrored into
 * the shared application.soundMap under its own key. initViews wires each checkbox to a
 * NotificationCheckListener by index, and onResume reloads every box from the map and decides
 * whether the chat-in-queue row shows. Ticking a box changes the map at once. The back button then
 * copies the map onto the current operator's ChatConfig, sends it with setPreference and switches
 * the preference host to tab 0. The hardware back key only switches the tab, so map edits stay in
 * memory but are not sent.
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

public class NotificationSetActivity extends BaseActivity {
    private Button backButton;
    private CheckBox newVisitorCheck;
    private CheckBox incomingChatCheck;
    private CheckBox newResponseCheck;
    private CheckBox chatEndCheck;
    private CheckBox chatInQueueCheck;
    private CheckBox transferringChatCheck;
    private CheckBox avChatEndCheck;
    private CheckBox avIncomingCheck;
    private TextView titleText;
    private ChatManager chatManager;
    private RelativeLayout chatInQueuePanel;

    private void initViews() {
        chatManager = ChatManager.getInstance();

        // Panel that holds the chat-in-queue option. It is shown or hidden in loadNotificationSettings.
        chatInQueuePanel = findViewById(R.id.sound_set_panel_chat_in_queue);

        backButton = findViewById(R.id.sound_back_btn);
        IconTypefaceUtil.applyIconTypeface(this, backButton);
        // The back button is the save action on this screen; see SaveClickListener.
        backButton.setOnClickListener(new SaveClickListener());

        newVisitorCheck = findViewById(R.id.sound_set_new_visitor_check);
        // Each index selects a soundMap key in NotificationCheckListener's switch, so indexes 0 to 7 must
        // match those cases.
        newVisitorCheck.setOnCheckedChangeListener(new NotificationCheckListener(0));
        incomingChatCheck = findViewById(R.id.sound_set_incoming_chat_check);
        incomingChatCheck.setOnCheckedChangeListener(new NotificationCheckListener(1));
        newResponseCheck = findViewById(R.id.sound_set_new_response_check);
        newResponseCheck.setOnCheckedChangeListener(new NotificationCheckListener(2));
        transferringChatCheck = findViewById(R.id.sound_set_transffering_chat_check);
        transferringChatCheck.setOnCheckedChangeListener(new NotificationCheckListener(3));
        chatEndCheck = findViewById(R.id.sound_set_chat_end_check);
        chatEndCheck.setOnCheckedChangeListener(new NotificationCheckListener(4));
        titleText = findViewById(R.id.sound_title_txt);

        chatInQueueCheck = findViewById(R.id.sound_set_chat_in_queue_check);
        chatInQueueCheck.setOnCheckedChangeListener(new NotificationCheckListener(5));
        avIncomingCheck = findViewById(R.id.sound_set_inccoming_av_chat_check);
        avIncomingCheck.setOnCheckedChangeListener(new NotificationCheckListener(6));
        avChatEndCheck = findViewById(R.id.sound_set_av_chat_end_check);
        avChatEndCheck.setOnCheckedChangeListener(new NotificationCheckListener(7));

        // Without the X version, the two audio/video checkboxes and their option rows are hidden,
        // but their listeners and map loading still run.
        if (!application.isXVersion) {
            // hide items not in X version
            avIncomingCheck.setVisibility(View.GONE);
            avChatEndCheck.setVisibility(View.GONE);
            findViewById(R.id.sound_set_option6).setVisibility(View.GONE);
            findViewById(R.id.sound_set_option7).setVisibility(View.GONE);
        }
        titleText.setText(R.string.preference_notification);
    }

    private void loadNotificationSettings() {
        ChatSystemConfig systemConfig = ChatManager.getInstance().getSelf();
        // The panel shows when either flag is set and hides only when both are false; with flagH
        // false and ifEnableAutoAllocation true, it is visible.
        if (!(systemConfig.flagH || systemConfig.ifEnableAutoAllocation)) {
            chatInQueuePanel.setVisibility(View.GONE);
        } else{
            chatInQueuePanel.setVisibility(View.VISIBLE);
        }
        // Values are unboxed from Boolean, so every key read below must be present; a missing one
        // throws from onResume, where nothing catches it.
        Map<String, Boolean> soundMap = application.soundMap;
        // setChecked fires the listeners wired in initViews, which write the same value back into
        // the map, so loading changes nothing.
        newVisitorCheck.setChecked(soundMap.get("notification_new_visitor"));
        incomingChatCheck.setChecked(soundMap.get("notification_incoming_chat"));
        newResponseCheck.setChecked(soundMap.get("notification_new_response"));
        transferringChatCheck.setChecked(soundMap.get("notification_transffering_chat"));
        chatEndCheck.setChecked(soundMap.get("notification_chat_end"));
        // This key's spelling is repeated in case 5 and in SaveClickListener; all three must match
        // exactly, or the value is read and written under different keys.
        chatInQueueCheck.setChecked(soundMap.get("notificaiton_chat_in_queue"));
        avIncomingCheck.setChecked(soundMap.get("notification_chat_audio_video_in"));
        avChatEndCheck.setChecked(soundMap.get("notification_chat_audio_video_out"));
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                // Leaves without calling setPreference: changes already made to soundMap stay in
                // memory but are not sent. super is skipped, and false marks the key unhandled.
                PreferenceMainActivity.getInstance().setPreferenceMainTab(0);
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
        // Reloading here rather than in onCreate refreshes the boxes each time the screen comes
        // back, after initViews has found the views.
        loadNotificationSettings();
    }

    /**
     * One instance per checkbox, holding the index that picks which soundMap key its state is
     * stored under.
     */
    private class NotificationCheckListener implements CompoundButton.OnCheckedChangeListener {
        private int index;

        public NotificationCheckListener(int index) {
            this.index = index;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // An index outside 0 to 7 matches no case, so the change is ignored.
            switch (index) {
                case 0:
                    application.soundMap.put("notification_new_visitor", isChecked);
                    break;
                case 1:
                    application.soundMap.put("notification_incoming_chat", isChecked);
                    break;
                case 2:
                    application.soundMap.put("notification_new_response", isChecked);
                    break;
                case 3:
                    application.soundMap.put("notification_transffering_chat", isChecked);
                    break;
                case 4:
                    application.soundMap.put("notification_chat_end", isChecked);
                    break;
                case 5:
                    application.soundMap.put("notificaiton_chat_in_queue", isChecked);
                    break;
                case 6:
                    application.soundMap.put("notification_chat_audio_video_in", isChecked);
                    break;
                case 7:
                    application.soundMap.put("notification_chat_audio_video_out", isChecked);
                    break;
            }
        }
    }

    /**
     * Copies flags from soundMap onto the ChatConfig returned by getCurrentOperator and sends it;
     * the fields are assigned on that returned object itself.
     */
    private class SaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                ChatConfig chatConfig = chatManager.getCurrentOperator();
                // Each field takes the value under the key named beside it; a missing key unboxes
                // null and throws, which the empty catch swallows, so nothing is sent and the tab
                // does not change.
                chatConfig.showEmailField = application.soundMap.get("notification_new_visitor");
                chatConfig.showPhoneField = application.soundMap.get("notification_incoming_chat");
                chatConfig.enableBanner = application.soundMap.get("notificaiton_chat_in_queue");
                chatConfig.showCompanyField = application.soundMap.get("notification_new_response");
                chatConfig.showCustomFields = application.soundMap.get("notification_transffering_chat");
                chatConfig.showQueueInfo = application.soundMap.get("notification_chat_end");
                chatConfig.showQueueInfo = application.soundMap.get("notification_chat_end");

                chatConfig.notifyIncomingAvChat = application.soundMap.get("notification_chat_audio_video_in");
                chatConfig.notifyAvChatEnded = application.soundMap.get("notification_chat_audio_video_out");

                // The tab switches only after setPreference returns without throwing; a failure
                // keeps the user on this screen with no message.
                chatManager.setPreference(chatConfig, new MessageText());
                PreferenceMainActivity.getInstance().setPreferenceMainTab(0);
            } catch (Exception e) {
            }
        }
    }
}
