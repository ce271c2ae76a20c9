/*
 * Shows and edits the operator's chat preferences: the last-online timeout, online or away status,
 * site id, operator name and avatar, plus rows that switch PreferenceMainActivity to other tabs.
 * onCreate inflates the layout, and initViews binds the widgets, registers two broadcast receivers
 * and builds the option lists. onResume then calls refreshPreferences, which loads values from
 * SharedPreferences, application state and ChatManager. The timeout and status dialogs apply a
 * choice to the screen, store it in SharedPreferences and send it through ChatManager. The
 * receivers refresh status and avatar or hide the install code count. application.status holds the
 * current status: setStatus writes it, and the refresh, the receiver and the status dialog read it
 * back.
 */
package com.elvavia.livechat.activity.preference;

import app.cache.ChatManager;
import PelsaNia.MessageText;
import DorveLix.OptionItem;
import app.util.ServerSettingsStore;
import app.util.DensityUtil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.elvavia.livechat.activity.BaseActivity;
import com.elvavia.livechat.entity.ChatSystemConfig;
import com.elvavia.livechat.network.MessageListener;
import com.elvavia.livechat.network.NetClientGet;
import com.elvavia.livechat.widgets.ExitDialog;
import com.elvavia.livechat.widgets.ExitDialog.ExitDialogBuilder;
import com.elvavia.livechat.widgets.StatusDialog;
import com.elvavia.livechat.widgets.StatusDialog.StatusDialogBuilder;
import com.elvavia.livechat.widgets.custom.RoundImageView;
import com.livehelp100.livechat.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PreferenceActivity extends BaseActivity {

    /**
     * Opened in initViews as "live_chat_share" with MODE_MULTI_PROCESS; holds "LastOnlineId"
     * (seconds, read on every resume) and "status".
     */
    private SharedPreferences sharedPrefs;
    /**
     * Taken from application.operatorSideManager in initViews; supplies the site and operator
     * shown and sends the status, timeout and logout requests.
     */
    private ChatManager operatorManager;
    // View widgets
    private TextView soundView, lastOnlineView, statusView;
    private TextView shakingView, pushNotificationView, installCodeView, websiteIdView, operatorView;
    private TextView statusTextView, lastOnlineShowView, installCodeMsgView;
    private Button logoutButton;
    private RoundImageView avatarView;

    private ViewGroup installCodeLayout;

    // dialog
    private ExitDialog exitDialog;
    private StatusDialog statusDialog, lastOnlineDialog;
    /**
     * Options for the two pick dialogs; setStatus and setLastOnline move the selected flag within
     * them. initLastOnlineList replaces statusList with application.getStatusList() and fills
     * lastOnlineList with twelve timeout entries keyed by seconds.
     */
    private List<OptionItem> statusList = new ArrayList<>(), lastOnlineList = new ArrayList<>();
    private SettingUpdateReceiver settingUpdateReceiver;
    private OperatorStatusReceiver operatorStatusReceiver;
    /**
     * Read once from operatorManager.getSelf() in initViews; refreshPreferences checks it for null
     * before reading hideInstallCode.
     */
    private ChatSystemConfig systemConfig;

    /**
     * Shows the label for a timeout in seconds and marks the matching dialog item. The switch
     * indexes R.array.lastonline with the same indices initLastOnlineList uses, skipping 6, 8 and
     * 11, so the two must change together. Example: 28800 gives position 7; a value not listed,
     * such as 1200, falls back to position 2 and selects no item.
     */
    private void setLastOnline(int lastOnline) {
        // Set Text
        String[] lastOnlineNames = getResources().getStringArray(R.array.lastonline);
        // Map the value in seconds to its entry in R.array.lastonline
        int position = 2;
        switch (lastOnline) {
            case 300:
                position = 0;
                break;
            case 600:
                position = 1;
                break;
            case 1800:
                position = 2;
                break;
            case 3600:
                position = 3;
                break;
            case 7200:
                position = 4;
                break;
            case 14400:
                position = 5;
                break;
            case 28800:
                position = 7;
                break;
            case 57600:
                position = 9;
                break;
            case 86400:
                position = 10;
                break;
            case 172800:
                position = 12;
                break;
            case 259200:
                position = 13;
                break;
            case 432000:
                position = 14;
                break;

        }
        // Clears every selected flag, then sets it on items whose key is the decimal string of
        // lastOnline.
        for (OptionItem stateInfo : lastOnlineList) {
            if (stateInfo.isSelected()) {
                stateInfo.setSelected(false);
            }
            if (stateInfo.getKey().equals(String.valueOf(lastOnline))) {
                stateInfo.setSelected(true);
            }
        }
        lastOnlineShowView.setText(lastOnlineNames[position]);
    }

    /**
     * Sets the status text and color, marks the matching item in statusList and stores state in
     * application.status. state must not be null, since a switch on a null String throws
     * NullPointerException.
     */
    private void setStatus(String state) {
        // The short codes "0" and "1" and the long forms the status dialog sends when
        // application.isXVersion map to online and away; any other value leaves text and color as
        // they were but is still stored.
        switch (state) {
            case "":
            case "0":
            case "00000000-0000-0000-0000-000000000000":
                statusTextView.setText(R.string.login_status_online);
                statusTextView.setTextColor(getResources().getColor(R.color.online));
                break;
            case "1":
            case "00000000-0000-0000-0000-000000000001":
                statusTextView.setText(R.string.login_status_away);
                statusTextView.setTextColor(getResources().getColor(R.color.away));
                break;
        }
        for (OptionItem stateInfo : statusList) {
            if (stateInfo.isSelected()) {
                stateInfo.setSelected(false);
            }
            if (stateInfo.getKey().equals(state)) {
                stateInfo.setSelected(true);
            }
        }
        application.status = state;
    }

    /**
     * Runs once, from onCreate after setContentView; findViewById needs that inflated layout, and
     * a null view would fail where a listener is set.
     */
    private void initViews() {
        operatorManager = application.operatorSideManager;
        sharedPrefs = getSharedPreferences("live_chat_share",
                Context.MODE_MULTI_PROCESS);

        systemConfig = operatorManager.getSelf();


        soundView = (TextView) findViewById(R.id.preference_sound);
        soundView.setOnClickListener(new SoundClickListener());

        lastOnlineView = (TextView) findViewById(R.id.preference_lastOnline);
        lastOnlineView.setOnClickListener(new LastOnlineClickListener());

        statusView = (TextView) findViewById(R.id.preference_status);
        statusView.setOnClickListener(new StatusClickListener());

        shakingView = (TextView) findViewById(R.id.preference_shaking);
        shakingView.setOnClickListener(new ShakingClickListener());

        pushNotificationView = (TextView) findViewById(R.id.preference_push_notification);
        pushNotificationView.setOnClickListener(new PushNotificationClickListener());

        installCodeLayout = (ViewGroup)findViewById(R.id.preference_install_code_layout);
        installCodeView = (TextView) findViewById(R.id.preference_install_code);
        installCodeView.setOnClickListener(new InstallCodeClickListener());

        installCodeMsgView = (TextView) findViewById(R.id.preference_install_code_msgnum);

        websiteIdView = (TextView) findViewById(R.id.preference_websiteId_txt);

        operatorView = (TextView) findViewById(R.id.preference_operator_txt);

        statusTextView = (TextView) findViewById(R.id.preference_status_txt);

        lastOnlineShowView = (TextView) findViewById(R.id.preference_lastOnline_show);

        logoutButton = (Button) findViewById(R.id.preferece_logout);
        logoutButton.setOnClickListener(new LogoutClickListener());

        avatarView = (RoundImageView) findViewById(R.id.visitor_profile_avatar);

        // Paired with the unregistering in onDestroy, so both receivers live as long as the
        // activity.
        registerReceivers();

        // Must run before any dialog opens or refreshPreferences marks selections, since both read
        // statusList and lastOnlineList.
        initLastOnlineList();

        setupDedicateServerClick();
    }

    /**
     * lastOnlineList is appended to, not cleared, which holds because initViews runs once per
     * activity instance.
     */
    private void initLastOnlineList() {
        statusList = application.getStatusList();
        String[] lastOnlineArray = getResources().getStringArray(R.array.lastonline);
        // Keys are timeouts in seconds, parsed back with Integer.parseInt when an item is picked;
        // labels use the same array indices as the switch in setLastOnline.
        lastOnlineList.add(new OptionItem(String.valueOf(300),
                lastOnlineArray[0], R.color.last_online_txt));
        lastOnlineList.add(new OptionItem(String.valueOf(600),
                lastOnlineArray[1], R.color.last_online_txt));
        lastOnlineList.add(new OptionItem(String.valueOf(1800),
                lastOnlineArray[2], R.color.last_online_txt));
        lastOnlineList.add(new OptionItem(String.valueOf(3600),
                lastOnlineArray[3], R.color.last_online_txt));
        lastOnlineList.add(new OptionItem(String.valueOf(7200),
                lastOnlineArray[4], R.color.last_online_txt));
        lastOnlineList.add(new OptionItem(String.valueOf(14400),
                lastOnlineArray[5], R.color.last_online_txt));
        lastOnlineList.add(new OptionItem(String.valueOf(28800),
                lastOnlineArray[7], R.color.last_online_txt));
        lastOnlineList.add(new OptionItem(String.valueOf(57600),
                lastOnlineArray[9], R.color.last_online_txt));
        lastOnlineList.add(new OptionItem(String.valueOf(86400),
                lastOnlineArray[10], R.color.last_online_txt));
        lastOnlineList.add(new OptionItem(String.valueOf(172800),
                lastOnlineArray[12], R.color.last_online_txt));
        lastOnlineList.add(new OptionItem(String.valueOf(259200),
                lastOnlineArray[13], R.color.last_online_txt));
        lastOnlineList.add(new OptionItem(String.valueOf(432000),
                lastOnlineArray[14], R.color.last_online_txt));
    }



    /**
     * Switches the main preference screen to tab 5; unlike the other row handlers, this call is
     * not wrapped in a try block.
     */
    private static void openDedicateServerTab(View view) {
        PreferenceMainActivity.getInstance().setPreferenceMainTab(5);

    }

    /**
     * Runs on every onResume, so values changed while the screen was hidden show up. The stored
     * timeout defaults to 1800 seconds, shown at position 2. Any exception silently stops the
     * remaining steps; a failure in setStatus, for example, leaves site id, name and avatar
     * unchanged.
     */
    private void refreshPreferences() {
        try {
            setLastOnline(sharedPrefs.getInt("LastOnlineId",
                    1800));
            setStatus(application.status);
            // installCode
            if (null != systemConfig) {
                // Only hides; nothing here shows the layout again when the flag is false.
                if (systemConfig.hideInstallCode) {
                    installCodeLayout.setVisibility(View.GONE);
                }
            }
            // websiteId
            websiteIdView.setText(operatorManager.getSelf().siteId+"");
            // name
            operatorView.setText(operatorManager.getCurrentOperator().operatorName);


            loadAvatar(avatarUrl());
        } catch (Exception e) {

        }

    }

    /**
     * With application.isX2 the operator's agentAvatar value is used as is; otherwise a portal URL
     * is built from getPortalPath() with siteId and operatorId query parameters.
     */
    private String avatarUrl() {
        return application.isX2 ? operatorManager.getCurrentOperator().agentAvatar : application.getPortalPath() + "/adminManage/adminpanel/operatoravatarforvm.aspx?siteId=" + operatorManager.getSelf().siteId +"&operatorId=" + operatorManager.getCurrentOperator().operatorId;
    }

    /**
     * RECEIVER_NOT_EXPORTED limits both receivers to broadcasts sent from within the app.
     */
    private void registerReceivers() {
        operatorStatusReceiver = new OperatorStatusReceiver();
        IntentFilter filter = new IntentFilter("com.elvavia.livechat.operator_status_update");
        registerReceiver(operatorStatusReceiver, filter,  Context.RECEIVER_NOT_EXPORTED);
        settingUpdateReceiver = new SettingUpdateReceiver();
        filter = new IntentFilter("com.elvavia.livechat.preference.setting_update");
        registerReceiver(settingUpdateReceiver, filter,  Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * On an operator status broadcast, reapplies application.status to the screen and reloads the
     * avatar, whose URL depends on the current operator.
     */
    private class OperatorStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            setStatus(application.status);
            loadAvatar(avatarUrl());
        }
    }

    /**
     * Hides the install code message count only when the "ifPasteCode" extra is true; a missing
     * extra counts as false, and nothing here shows the view again.
     */
    private class SettingUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean status = intent.getBooleanExtra("ifPasteCode", false);
            if (status) {
                installCodeMsgView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Switches the main preference screen to tab 2; the install code, shaking and push
     * notification rows use tabs 1, 3 and 4. Any exception from the switch is swallowed, so the
     * click then does nothing.
     */
    class SoundClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                PreferenceMainActivity.getInstance().setPreferenceMainTab(
                        2);
            } catch (Exception e) {
            }
        }
    }

    class LastOnlineClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A new dialog is built on each click, with the parent activity as its context.
            StatusDialogBuilder builder = new StatusDialogBuilder(
                    PreferenceActivity.this.getParent());
            lastOnlineDialog = builder
                    .setTitle(
                            PreferenceActivity.this
                                    .getString(R.string.preference_lastOnline))
                    .setItems(lastOnlineList,
                            new android.widget.AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent,
                                                        View view, int position, long id) {
                                    // Applies the pick in four places: label and selection via
                                    // setLastOnline, the "LastOnlineId" preference read on resume,
                                    // application.lastOnlineSeconds, and the server through
                                    // setTimeOut with the same seconds.
                                    int lastOnline = Integer.parseInt(lastOnlineList.get(position).getKey());
                                    setLastOnline(lastOnline);
                                    lastOnlineDialog.dismiss();
                                    sharedPrefs.edit()
                                            .putInt("LastOnlineId", lastOnline)
                                            .apply();
                                    // Kept in memory too: the next login in this process sends it.
                                    application.lastOnlineSeconds = lastOnline;
                                    operatorManager.setTimeOut(Integer.parseInt(lastOnlineList.get(position).getKey()), new MessageText());

                                }
                            }).create();
            DisplayMetrics dm = PreferenceActivity.this.getResources()
                    .getDisplayMetrics();
            WindowManager.LayoutParams lp = lastOnlineDialog.getWindow()
                    .getAttributes();
            // Sizes the dialog to the screen minus a margin on each side: on a 1080 by 1920 pixel
            // screen where dpToPx gives 75 for 25 dp and 150 for 50 dp, the dialog is 930 by 1620
            // pixels.
            lp.width = dm.widthPixels
                    - DensityUtil.dpToPx(PreferenceActivity.this, 25.0F) * 2;
            lp.height = dm.heightPixels
                    - DensityUtil.dpToPx(PreferenceActivity.this, 50.0F) * 2;
            lastOnlineDialog.getWindow().setAttributes(lp);
            lastOnlineDialog.show();
        }
    }

    class StatusClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            StatusDialogBuilder builder = new StatusDialogBuilder(
                    PreferenceActivity.this.getParent());
            statusDialog = builder
                    .setTitle(
                            PreferenceActivity.this
                                    .getString(R.string.login_status_txt))
                    .setItems(statusList,
                            new android.widget.AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent,
                                                        View view, int position, long id) {
                                    // Keys in statusList are short codes; with
                                    // application.isXVersion, "0" and "1" become the long forms
                                    // setStatus also recognizes, and other keys pass unchanged.
                                    String status = statusList.get(position).getKey();
                                    if(application.isXVersion){
                                        if(status.equals("0")){
                                            status = "00000000-0000-0000-0000-000000000000";
                                        }else if(status.equals("1")){
                                            status = "00000000-0000-0000-0000-000000000001";
                                        }
                                    }
                                    // Must run before setStatus, which reads
                                    // application.status rather than the local value.
                                    setStatus(status);
                                    statusDialog.dismiss();
                                    // The stored "status" is the converted value, not the raw list
                                    // key.
                                    sharedPrefs
                                            .edit()
                                            .putString(
                                                    "status", status)
                                            .apply();
                                    // Sends application.status, which setStatus has just set to
                                    // the chosen value; calling this before setStatus would send
                                    // the previous status.
                                    operatorManager.setStatus(application.status, new MessageText());
                                }

                            }).create();
            statusDialog.show();
        }
    }


    class ShakingClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                PreferenceMainActivity
                        .getInstance()
                        .setPreferenceMainTab(
                                3);
            } catch (Exception e) {
            }
        }
    }

    class PushNotificationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                PreferenceMainActivity
                        .getInstance()
                        .setPreferenceMainTab(
                                4);
            } catch (Exception e) {
            }
        }
    }

    class InstallCodeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                PreferenceMainActivity
                        .getInstance()
                        .setPreferenceMainTab(
                                1);
            } catch (Exception e) {
            }
        }
    }



    private ServerSettingsStore serverSettings =  new ServerSettingsStore(PreferenceActivity.this);

    /**
     * URL last handed to ImageLoader by loadAvatar.
     */
    private String currentAvatarUrl = "";

    /**
     * An empty message body runs onNotSetup and any other body runs onSetupDone. A failed request
     * (onResponse) runs onNotSetup, so a failure is never taken for a finished setup.
     */
    public static void checkIf2faSetupDone(String portalPath, Runnable onNotSetup, Runnable onSetupDone) {

        // Each callback runs one of the two runnables; the method returns without waiting for
        // either.
        NetClientGet netClientGet = new NetClientGet(portalPath, new MessageListener() {

            @Override
            public void onResponse(String message, int code, String error) {
                onNotSetup.run();
            }

            @Override
            public void onMessage(String message) {

                // A null message would throw NullPointerException here.
                if(message.equals("")) {
                    onNotSetup.run();
                } else {
                    onSetupDone.run();
                }
            }
        });
        netClientGet.start();
    }



    class LogoutClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Rebuilt on each click with the parent activity as context; cancel only dismisses the
            // dialog.
            ExitDialogBuilder builder = new ExitDialogBuilder(
                    PreferenceActivity.this.getParent());
            exitDialog = builder
                    .setContent(
                            PreferenceActivity.this.getResources().getString(
                                    R.string.exit_content))
                    .setCancel(
                            PreferenceActivity.this.getResources().getString(
                                    R.string.exit_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exitDialog.dismiss();
                        }
                    })
                    .setConfirm(
                            PreferenceActivity.this.getResources().getString(
                                    R.string.exit_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exitDialog.dismiss();
                            // Confirming dismisses the dialog and sends the logout; MainActivity clears
                            // the local state and opens the login screen when the server confirms it.
                            operatorManager.logout(new MessageText());
                        }
                    }).create();
            exitDialog.show();
        }
    }

    /**
     * Binds the dedicated server row; the lambda hands each click to openDedicateServerTab.
     */
    private void setupDedicateServerClick() {
        TextView dedicateServerTextView = (TextView) findViewById(R.id.preference_dedicate_server);

        dedicateServerTextView.setOnClickListener(view -> {
            openDedicateServerTab(view);
        });
    }

    /**
     * Returns early when url is the same String object as currentAvatarUrl; otherwise records it
     * and has ImageLoader display it in avatarView.
     */
    private void loadAvatar(String url) {

        if (currentAvatarUrl == url) {
            return;
        }

        currentAvatarUrl = url;
        ImageLoader.getInstance().displayImage(currentAvatarUrl, avatarView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference);
        // initViews needs the layout set just above; onResume, which follows, then fills in the
        // values.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the two receivers from registerReceivers, matching their single registration
        // in initViews.
        unregisterReceiver(operatorStatusReceiver);
        unregisterReceiver(settingUpdateReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back does not reach super.onKeyDown: it marks the app as in background and starts the
        // home screen, leaving this screen in place; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            application.isBackground = true;
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshPreferences();
    }

}
