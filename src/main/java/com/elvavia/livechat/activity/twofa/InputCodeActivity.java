/*
 * Handles entry of a two-factor code during login, started through createIntent with the pre-login
 * token, API base URL, site id and skip token as extras. Each onStart posts a ten-minute callback
 * on the shared handler that shows a non-cancelable dialog whose button ends the activity with
 * RESULT_TIMEOUT, and onDestroy clears all pending callbacks. Tapping verify, or pressing Done or
 * Enter in the code field, disables the inputs, shows a loading dialog and posts a JSON request to
 * the endlogin URL on a NetClientPost thread. The listener moves back to the UI thread, undoes the
 * disabling, and parses the body with VerifyResult. Success returns the JWT and verified token
 * with RESULT_VERIFIED; an error updates the attempts note and shows a toast.
 */
package com.elvavia.livechat.activity.twofa;

import app.constants.VerifyErrorMessages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvavia.livechat.network.MessageListener;
import com.elvavia.livechat.network.NetClientPost;
import com.elvavia.livechat.widgets.LoginDialog;
import com.livehelp100.livechat.R;

import org.json.JSONException;
import org.json.JSONObject;

public class InputCodeActivity extends Activity {

    /**
     * The request code differs from SetupRequiredActivity's 1, so a caller handling both results
     * can tell them apart. RESULT_VERIFIED equals Activity.RESULT_FIRST_USER; leaving with back
     * gives RESULT_CANCELED.
     */
    public static final int REQUEST_CODE = 2;
    public static final int RESULT_VERIFIED = 1;
    public static final int RESULT_TIMEOUT = 2;

    Handler handler = new Handler();

    /**
     * Parses one response body. A null errorMessage means success, and then jwtToken is set.
     */
    static class VerifyResult {
        String verifiedToken;
        String errorMessage;
        String jwtToken;
        int retryRemaining;

        public VerifyResult(Context context, String result) {
            try {
                JSONObject json = new JSONObject(result);

                // With the null fallback, an absent "error" key leaves errorMessage null, and that
                // null alone selects the success branch.
                errorMessage = json.optString("error", null);

                if (errorMessage == null) {
                    verifiedToken = json.optString("verifiedToken");
                    // getString throws if jwtToken is missing, so a success body without it turns
                    // into an error whose message is the exception text, with retryRemaining left
                    // at 0.
                    jwtToken = json.getString("jwtToken");
                } else {
                    // If the server omits the count, 5 is assumed, which keeps the attempts note
                    // hidden.
                    retryRemaining = json.optInt("retryRemainingNumber", 5);
                    errorMessage = localizeError(errorMessage, retryRemaining, context);
                }
            } catch (JSONException e) {
                // For a malformed body, the parser's message becomes the user-facing error, and
                // retryRemaining stays 0, which hides the attempts note.
                errorMessage = e.getMessage();
                Log.e("2FA Verify", e.getMessage());
                e.printStackTrace();
            }
        }

        /**
         * Fills both placeholders in the chosen template. For example, a wrong-code error with 2
         * retries left shows the wrong-code text with "{retryRemainingNumber}" replaced by "2".
         */
        private String localizeError(String error, int retryRemaining, Context context) {
            int stringRes = getErrorResId(error);
            return context.getString(stringRes)
                    .replace("{retryRemainingNumber}", String.valueOf(retryRemaining))
                    .replace("{error}", error);
        }

        /**
         * Only reached with a non-null error. Exceeded retries reuse the wrong-code text, and any
         * unrecognised error falls back to the unknown-error text.
         */
        private int getErrorResId(String error) {
            if (error.equals(VerifyErrorMessages.ACCOUNT_LOCKED)) {
                return R.string.login_2fa_error_account_locked;
            } else if (error.equals(VerifyErrorMessages.CODE_VERIFY_FAILED)) {
                return R.string.login_2fa_error_wrong_code;
            } else if (error.equals(VerifyErrorMessages.TIME_OUT)) {
                return R.string.login_2fa_timeout_dialog_content;
            } else if (error.equals(VerifyErrorMessages.RETRIES_EXCEEDED)) {
                return R.string.login_2fa_error_wrong_code;
            } else {
                return R.string.login_2fa_error_unknown;
            }
        }
    }

    public static Intent createIntent(Context context, String globalApiUrl, int siteId, String preLoginToken, String skip2faToken, boolean showSkip2fa) {
        Intent intent = new Intent(context, InputCodeActivity.class);
        intent.putExtra("PRE_LOGIN_TOKEN", preLoginToken);
        intent.putExtra("GLOBAL_API_URL", globalApiUrl);
        intent.putExtra("SITE_ID", siteId);
        intent.putExtra("SKIP_2FA_TOKEN", skip2faToken);
        intent.putExtra("SHOW_SKIP_2FA", showSkip2fa);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_2fa_input_code);

        setupCodeInputListeners();
        setupNotAskAgain();
        setupVerifyButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending timeout so it cannot show a dialog on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The code expires after ten minutes
        handler.postDelayed(this::onCodeTimeout, 600000);
    }

    private boolean shouldShowSkip2fa() {
        return getIntent().getBooleanExtra("SHOW_SKIP_2FA", false);
    }

    private String getPreLoginToken() {
        return getIntent().getStringExtra("PRE_LOGIN_TOKEN");
    }

    private String getSkip2faToken() {
        return getIntent().getStringExtra("SKIP_2FA_TOKEN");
    }

    private void setResultAndFinish(Intent intent) {
        setResult(RESULT_VERIFIED, intent);
        finish();
    }

    private void finishAsTimeout() {
        setResult(RESULT_TIMEOUT);
        finish();
    }

    private Button getVerifyButton() {
        return (Button) findViewById(R.id.verify_button);
    }

    private EditText getCodeInput() {
        return (EditText) findViewById(R.id.code_input);
    }

    private View getNotAskAgainBox() {
        return findViewById(R.id.not_ask_again_box);
    }

    private TextView getAttemptLimitPrompt() {
        return (TextView) findViewById(R.id.attempt_limit_prompt);
    }

    private Button getNotAskAgainNoteButton() {
        return (Button) findViewById(R.id.not_ask_again_note_button);
    }

    private CheckBox getNotAskAgainCheckBox() {
        return (CheckBox) findViewById(R.id.checkbox_not_ask_again);
    }

    private void setupCodeInputListeners() {
        getCodeInput().setOnEditorActionListener(this::onCodeEditorAction);
    }

    private void setupNotAskAgain() {
        getNotAskAgainBox().setVisibility(shouldShowSkip2fa() ? View.VISIBLE : View.GONE);
        getNotAskAgainNoteButton().setOnClickListener(InputCodeActivity::longClickView);
    }

    private void setupVerifyButton() {
        getVerifyButton().setOnClickListener(this::onVerifyClicked);
    }

    private void onCodeTimeout() {
        showTimeoutDialog();
    }

    /**
     * The undo runnable is created once per request, and whichever callback fires runs it before
     * anything else.
     */
    private void onVerifyClicked(View button) {
        Runnable unloadDialog = disableInputsWhileVerifying();
        sendVerifyRequest(new MessageListener() {
            @Override
            public void onMessage(String message) {
                runOnUiThread(() -> onSuccess(unloadDialog, message));
            }

            @Override
            public void onResponse(String message, int code, String body) {
                runOnUiThread(() -> onError(unloadDialog, code, body, message));
            }

            private void onSuccess(Runnable unloadDialog, String message) {
                unloadDialog.run();
                handleVerifyResponse(message);
            }

            private void onError(Runnable unloadDialog, int code, String body, String message) {
                unloadDialog.run();

                // A 400 still carries a JSON error body, such as a wrong code with a retry count,
                // so it is parsed like a normal response. Any other status just shows the
                // transport message.
                if (code == 400) {
                    handleVerifyResponse(body);
                } else {
                    showToast(message);
                }
            }
        });
    }

    /**
     * Returning true consumes Done or Enter, so the keyboard does not also act on it; a null event
     * with another action id passes through.
     */
    private boolean onCodeEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            getVerifyButton().callOnClick();
            return true;
        } else {
            return false;
        }
    }

    private void sendVerifyRequest(MessageListener delegate) {
        try {
            JSONObject params = buildVerifyRequest();
            String url = buildEndLoginUrl();

            NetClientPost loginThread = new NetClientPost(url, params, delegate);
            loginThread.start();
        } catch (JSONException e) {
            // A JSON build failure is reported synchronously as code 0, so onError shows the
            // exception message as a toast and re-enables the inputs.
            delegate.onResponse(e.getMessage(), 0, "");
        }
    }

    /**
     * Returns the undo action so the caller can restore the inputs and dismiss the same dialog
     * once the request ends.
     */
    private Runnable disableInputsWhileVerifying() {
        Runnable dismissDialog = LoginDialog.showLoginDialog(this);

        getCodeInput().setEnabled(false);
        getVerifyButton().setEnabled(false);

        return () -> onVerifyFinished(dismissDialog);
    }

    private void onVerifyFinished(Runnable dismissDialog) {
        getVerifyButton().setEnabled(true);
        getCodeInput().setEnabled(true);
        dismissDialog.run();
    }

    /**
     * Used for both success bodies and 400 bodies; finishing or toasting depends only on whether
     * VerifyResult found an error.
     */
    final void handleVerifyResponse(String responseBody) {
        VerifyResult result = new VerifyResult(this, responseBody);

        if (result.errorMessage == null) {
            finishWithLogin(result.jwtToken, result.verifiedToken);
        } else {
            showRetryRemaining(result.retryRemaining);
            showToast(result.errorMessage);
        }
    }

    private void finishWithLogin(String jwtToken, String verifiedToken) {
        Intent intent = new Intent();
        intent.putExtra("LOGIN_JWT", jwtToken);
        intent.putExtra("SKIP_2FA_TOKEN", verifiedToken);
        setResultAndFinish(intent);
    }

    private JSONObject buildVerifyRequest() throws JSONException {
        JSONObject request = new JSONObject();

        // The code is trimmed, so surrounding spaces typed or pasted into the field are not sent.
        request.put("code", getCodeInput().getText().toString().trim());
        request.put("preLoginToken", getPreLoginToken());
        // The "not ask again" choice is sent even when its box is hidden, in which case it is
        // whatever state the checkbox has.
        request.put("isSKip2fa", getNotAskAgainCheckBox().isChecked());
        request.put("isSetCookie", false);
        request.put("verifiedToken", getSkip2faToken());

        return request;
    }

    private String buildEndLoginUrl() {
        // A missing site id is sent as 0. For example, base "A" and site 12 give
        // "A/jwtToken/endlogin?siteId=12".
        int siteId = getIntent().getIntExtra("SITE_ID", 0);
        return getIntent().getStringExtra("GLOBAL_API_URL") +
                "/jwtToken/endlogin?siteId=" + siteId;
    }

    final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The note shows only for 1 or 2 remaining attempts; 0 or below and 3 or more hide it,
     * including the default of 5.
     */
    private void showRetryRemaining(int attemptsRemaining) {
        TextView textField = getAttemptLimitPrompt();

        if (attemptsRemaining <= 0) {
            // Disable this note
            textField.setVisibility(View.GONE);
        } else if (attemptsRemaining <= 2) {
            textField.setText(getString(R.string.login_2fa_attempts_limit_prompt)
                    .replace("{retryRemainingNumber}", String.valueOf(attemptsRemaining)));
            textField.setVisibility(View.VISIBLE);
        } else {
            textField.setVisibility(View.GONE);
        }
    }

    /**
     * It cannot be cancelled, so the only way out is its button, which ends the activity with
     * RESULT_TIMEOUT.
     */
    private void showTimeoutDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.login_2fa_timeout_dialog_title)
                .setMessage(R.string.login_2fa_timeout_dialog_content)
                .setCancelable(false)
                .setPositiveButton(R.string.login_2fa_timeout_dialog_button, this::onTimeoutDialogOk)
                .show();
    }

    private void onTimeoutDialogOk(DialogInterface dialog, int which) {
        finishAsTimeout();
    }

    /**
     * A tap on the note button is passed on as a long click on the same view.
     */
    private static void longClickView(View view) {
        view.performLongClick();
    }
}
