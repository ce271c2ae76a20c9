/*
 * Edits the dedicated server settings: a switch that turns dedicated mode on or off, and two text
 * fields for the primary and standby addresses, all read from and written to ServerSettingsStore.
 * onCreate sets up the switch before the fields because each field copies its enabled state from
 * the switch. An address is saved when its keyboard Done or Enter fires, and both are saved again
 * on back, so unconfirmed text is kept too. Back, by key or button, ends by switching the
 * preference host to tab 0.
 */
package com.elvavia.livechat.activity.preference;

import app.util.IconTypefaceUtil;
import app.util.ServerSettingsStore;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.elvavia.livechat.activity.BaseActivity;
import com.livehelp100.livechat.R;

public class DedicatedServerActivity extends BaseActivity {
    /**
     * Built with this activity at construction, before onCreate runs; every read and save on this
     * screen goes through this one store.
     */
    ServerSettingsStore serverSettings = new ServerSettingsStore(this);

    private Button getBackButton() {
        return findViewById(R.id.dedicated_server_back_button);
    }

    private EditText getAddressEdit() {
        return findViewById(R.id.dedicated_server_address);
    }

    private Switch getModeSwitch() {
        return findViewById(R.id.dedicated_server_mode);
    }

    private EditText getStandbyAddressEdit() {
        return findViewById(R.id.dedicated_standby_server_address);
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private boolean onAddressEditorAction(TextView textView, int actionId, KeyEvent event) {
        // IME actions arrive with a null event, so the null check must come first; true marks the
        // action handled, and false leaves any other action to the default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            serverSettings.saveDedicatedServerAddress(textView.getText().toString());
        } else {
            return false;
        }
        return true;
    }

    /**
     * This is hooked as a click listener, so the setChecked in initModeSwitch does not fire it,
     * and restoring the saved mode does not save it again.
     */
    private void onModeClicked(View view) {
        boolean checked = getModeSwitch().isChecked();
        serverSettings.saveDedicatedServerMode(checked);
        getAddressEdit().setEnabled(checked);
        getStandbyAddressEdit().setEnabled(checked);
    }

    private boolean onStandbyAddressEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            serverSettings.saveDedicatedStandbyServerAddress(textView.getText().toString());
        } else {
            return false;
        }
        return true;
    }

    private void initModeSwitch() {
        getModeSwitch().setChecked(serverSettings.getDedicatedServerMode());
        getModeSwitch().setOnClickListener(this::onModeClicked);
    }

    void initBackButton() {
        Button backButton = getBackButton();
        IconTypefaceUtil.applyIconTypeface(this, backButton);
        backButton.setOnClickListener(this::onBackClicked);
    }

    void initAddressEdit() {
        EditText edit = getAddressEdit();
        // Reads the switch, so initModeSwitch must already have restored it; with mode off the
        // field starts disabled but still shows the saved address.
        edit.setEnabled(getModeSwitch().isChecked());
        edit.setText(serverSettings.getDedicatedServerAddress());
        edit.setOnEditorActionListener(this::onAddressEditorAction);
    }

    void initStandbyAddressEdit() {
        EditText edit = getStandbyAddressEdit();
        edit.setEnabled(getModeSwitch().isChecked());
        edit.setText(serverSettings.getDedicatedStandbyServerAddress());
        edit.setOnEditorActionListener(this::onStandbyAddressEditorAction);
    }

    @Override
    public void onBackPressed() {
        // Saves both fields as typed, without needing Done. super is not called, so this activity
        // is not finished here; leaving is done by switching the host to tab 0.
        serverSettings.saveDedicatedServerAddress(getAddressEdit().getText().toString());
        serverSettings.saveDedicatedStandbyServerAddress(getStandbyAddressEdit().getText().toString());
        hideKeyboard();
        PreferenceMainActivity.getInstance().setPreferenceMainTab(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_dedicated_server);

        initModeSwitch();
        initAddressEdit();
        initStandbyAddressEdit();
        initBackButton();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routes the hardware back key into onBackPressed and returns true so the key is not
        // handled again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
