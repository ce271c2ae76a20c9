/*
 * Shows the IP-blocked notice, with text and buttons chosen by the isAdmin extra. Admins can tap
 * activate to show a progress dialog and ask the chat manager to send an unblock email for the
 * site and address given in the intent. ActivationListener, registered only between onResume and
 * onPause, then hides the dialog and switches to the email-sent text. Back and OK both go to the
 * first SSO login step when the manager is connected, and otherwise just close the screen.
 */
package com.elvavia.livechat.activity;

import app.cache.LiveChatListener;
import app.cache.ChatManager;

import app.util.ActivityStack;
import app.util.IconTypefaceUtil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvavia.livechat.widgets.LoginDialog;
import com.livehelp100.livechat.R;

public class IPBlockedActivity extends Activity {

    private LoginDialog loginDialog;
    private ChatManager manager;
    private int siteId;
    private String email;
    private Boolean isAdmin;
    private Button okButton;
    private Button backButton;
    private TextView descriptionText;
    private Button activateButton;
    /**
     * Created together with the activity, so posted work runs on the main thread's looper.
     */
    private Handler handler = new Handler();
    private ActivationListener listener = new ActivationListener();

    private void initViews() {
        manager = ChatManager.getInstance();
        loginDialog = new LoginDialog.LoginDialogBuilder(this).setMessage("").create();
        descriptionText = (TextView) findViewById(R.id.ip_blocked_des);
        activateButton = (Button) findViewById(R.id.activate_ip_btn);
        IconTypefaceUtil.applyIconTypeface(this, backButton = (Button) findViewById(R.id.ip_blocked_back_btn));
        okButton = (Button) findViewById(R.id.ip_block_ok_btn);

        // Missing extras give siteId 0, a null email and non-admin mode.
        Intent intent = getIntent();
        siteId = intent.getIntExtra("siteId", 0);
        email = intent.getStringExtra("email");
        isAdmin = intent.getBooleanExtra("isAdmin", false);
        if (isAdmin) {
            descriptionText.setText(R.string.admin_ip_blocked);
            activateButton.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.GONE);
        } else {
            descriptionText.setText(R.string.operator_ip_blocked);
            activateButton.setVisibility(View.GONE);
            okButton.setVisibility(View.VISIBLE);
        }

        // The dialog stays up until onMessagesRead dismisses it.
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginDialog.show();
                manager.sendRemoveIpBlockEmail(siteId, email);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (manager.isConnected()) {
                    goToSsoLogin();
                } else {
                    finish();
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (manager.isConnected()) {
                    goToSsoLogin();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Passes actionType cancelLogin and finishes this screen, so pressing back does not return
     * here.
     */
    private void goToSsoLogin() {
        Intent intent=new Intent(this,SSOLoginFirstStepActivity.class);
        intent.putExtra("actionType","cancelLogin");
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ip_blocked);
        ActivityStack.getInstance().getActivities().add(this);
        initViews();
    }

    @Override
    protected void onPause() {
        // Removing the listener on pause stops a hidden screen from updating its views, and pairs
        // each add with exactly one remove.
        super.onPause();
        manager.removeListener(listener);
    }

    @Override
    protected void onResume() {
        // manager is assigned in initViews during onCreate, which always runs before onResume.
        super.onResume();
        manager.addListener(listener);
    }

    /**
     * Any onMessagesRead event that arrives while the screen is resumed is taken as completion of
     * the unblock email request.
     */
    private class ActivationListener extends LiveChatListener {
        @Override
        public void onMessagesRead() {
            // The view changes go through the handler, so they run on the main thread whatever
            // thread delivers the callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loginDialog.dismiss();
                    descriptionText.setText(R.string.activate_ip_email_sent);
                    activateButton.setVisibility(View.GONE);
                    okButton.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
