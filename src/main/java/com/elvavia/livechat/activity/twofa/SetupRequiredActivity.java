/*
 * Shows a screen telling the user that two-factor setup is required. Its button is the only path
 * that ends it with RESULT_I_HAVE_SETUP, and back gives the default RESULT_CANCELED.
 */
package com.elvavia.livechat.activity.twofa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.livehelp100.livechat.R;

public class SetupRequiredActivity extends Activity {
    /**
     * The value 1 keeps this request apart from InputCodeActivity's request code 2 in a shared
     * result handler.
     */
    public static final int REQUEST_CODE = 1;
    public static final int RESULT_I_HAVE_SETUP = 1;

    public static Intent createIntent(Context context) {
        return new Intent(context, SetupRequiredActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_2fa_setup);
        getIHaveSetupButton().setOnClickListener(this::onIHaveSetupClicked);
    }

    private Button getIHaveSetupButton() {
        return (Button) findViewById(R.id.i_have_setup);
    }

    private void onIHaveSetupClicked(View view) {
        finishWithResult(RESULT_I_HAVE_SETUP);
    }

    /**
     * The result must be set before finish so that the caller receives it.
     */
    private void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }
}
