/*
 * Lets an agent replace an expiring or expired password. The caller supplies EMAIL, PASSWORD,
 * SITE_ID and HAS_EXPIRED extras. A click validates the new and confirm fields, shows LoginDialog,
 * disables the button and posts a JSON body through NetClientPost to the portal's
 * changeExpiredPassword endpoint. Both network callbacks go to the UI thread, run the dismiss task
 * that closes the dialog and re-enables the button, then finish with RESULT_SUCCESS and a
 * NEW_PASSWORD extra or toast an error message.
 */
package com.elvavia.livechat.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvavia.livechat.network.MessageListener;
import com.elvavia.livechat.network.NetClientPost;
import com.elvavia.livechat.widgets.LoginDialog;
import com.livehelp100.livechat.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends Activity {

    /**
     * Value 1, not RESULT_OK (-1), so callers must compare the result code with this constant.
     */
    public static final int RESULT_SUCCESS = 1;
    public static final int REQUEST_CHANGE_PASSWORD = 3;

    private void finishWithPassword(String newPassword){
        Intent intent = new Intent();
        intent.putExtra("NEW_PASSWORD", newPassword);
        setResult(RESULT_SUCCESS, intent);
        finish();
    }

    /**
     * Shows the dialog and disables the button at once. The returned task runs the dialog's
     * Runnable and then re-enables the button, and each callback path runs it.
     */
    private Runnable createLoadingDismissTask(){
        Runnable runnable = LoginDialog.showLoginDialog(this);
        getChangeButton().setEnabled(false);
        return () -> runAndEnableButton(runnable);
    }

    private void submitPasswordChange(){
        Runnable dismissTask = createLoadingDismissTask();
        // The new password is read once, before sending, so the result extra holds the value that
        // was submitted even if the field changes later.
        String newPassword = getNewPasswordEdit().getText().toString();
        sendRequest(getSiteId(),
                getEmail(),
                getOldPassword(),
                newPassword,
                new MessageListener() {
                    private void runAndShowToast(Runnable runnable, String message) {
                        runnable.run();
                        showToast(message);
                    }

                    private void runAndFinish(Runnable runnable, String newPassword) {
                        runnable.run();
                        finishWithPassword(newPassword);
                    }

                    @Override
                    public void onMessage(String jsonString) {
                        // Both callbacks go through runOnUiThread because they dismiss the dialog,
                        // enable the button and then finish or show a toast.
                        runOnUiThread(()->runAndFinish(dismissTask, newPassword));
                    }

                    @Override
                    public void onResponse(String message, int statusCode, String errorResponseBody) {
                        // Example: a body of {"message":"Too short"} shows "Too short"; a body
                        // that is not a JSON object falls back to the listener's message.
                        String msg = parseErrorMessage(errorResponseBody, message);
                        runOnUiThread(()->runAndShowToast(dismissTask, msg));
                    }
                });
    }

    private JSONObject buildRequestBody(int siteId, String email, String oldPassword, String newPassword) throws JSONException {
        JSONObject jRoot = new JSONObject();
        jRoot.put("siteId", siteId);
        jRoot.put("email", email);
        jRoot.put("currentPassword", oldPassword);
        jRoot.put("password", newPassword);
        return jRoot;
    }

    private String getChangePasswordUrl(int siteId) {
        String portalHost = GlobalBean.getInstance().getPortalPath();
        // The site id goes in both the query string and the JSON body.
        return portalHost + "/api/global/CurrentAgent/changeExpiredPassword?siteId=" + siteId;
    }

    private Button getChangeButton() {
        return (Button) findViewById(R.id.change_password_change_btn);
    }

    private EditText getConfirmEdit() {
        return findViewById(R.id.change_password_confirm_edit);
    }

    private EditText getNewPasswordEdit() {
        return findViewById(R.id.change_password_new_edit);
    }

    private String getEmail() {
        return getIntent().getStringExtra("EMAIL");
    }

    private Boolean hasExpired() {
        return getIntent().getBooleanExtra("HAS_EXPIRED", false);
    }

    private String getOldPassword() {
        return getIntent().getStringExtra("PASSWORD");
    }

    private int getSiteId() {
        return getIntent().getIntExtra("SITE_ID", 0);
    }

    /**
     * Returns the body's "message" field, or the default if the field is missing or the text does
     * not parse as a JSON object; for example, the empty body that sendRequest passes on failure
     * gives the default.
     */
    private static String parseErrorMessage(String errorResponse, String defaultMessage){
        try {
            JSONObject jRoot = new JSONObject(errorResponse);
            return jRoot.optString("message", defaultMessage);
        }
        catch (JSONException ex) {
        }
        return defaultMessage;
    }

    private void runAndEnableButton(Runnable runnable) {
        runnable.run();
        getChangeButton().setEnabled(true);
    }

    private void onChangeClicked(View v) {
        String errorMessage = validateInput();
        if (errorMessage != null) {
            showToast(errorMessage);
            return;
        }
        submitPasswordChange();
    }

    /**
     * Any exception while building the URL or body, or starting the client, is sent to
     * callback.onResponse with status 0 and an empty body, so it goes through the same
     * dismiss-and-toast path as a server error.
     */
    private void sendRequest(int siteId, String email, String oldPassword, String newPassword, MessageListener callback) {
        try {
            String url = getChangePasswordUrl(siteId);
            JSONObject jRoot = buildRequestBody(siteId, email, oldPassword, newPassword);
            NetClientPost clientPost = new NetClientPost(url, jRoot.toString(), true, callback);
            clientPost.start();
        } catch (Exception ex) {
            callback.onResponse(ex.getMessage(), 0, "");
        }
    }

    private void bindListeners() {
        getChangeButton().setOnClickListener(v -> onChangeClicked(v));
    }

    private void showExpiryMessage() {
        TextView textView = (TextView)findViewById(R.id.change_password_des);
        if(hasExpired()){
            textView.setText(R.string.password_has_expired_title);
        }
        else {
            textView.setText(R.string.password_will_expire_title);
        }
    }

    private void showToast(String content) {
        Toast.makeText(ChangePasswordActivity.this, content, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns null when input is valid. It checks only that the new password is non-empty and
     * equals the confirmation, for example "abc" against "abd" gives password_not_match; the old
     * password comes from the intent and is not checked.
     */
    private String validateInput() {
        String errorMessage = null;
        String newPassword = getNewPasswordEdit().getText().toString();
        if(newPassword.equals("")){
            errorMessage = getString(R.string.new_password_required);
        }
        else {
            String confirmePassword = getConfirmEdit().getText().toString();
            if(!confirmePassword.equals(newPassword)){
                errorMessage = getString(R.string.password_not_match);
            }
        }

        return errorMessage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);
        showExpiryMessage();
        bindListeners();
    }
}
