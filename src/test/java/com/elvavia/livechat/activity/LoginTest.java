/*
 * Drives the login screen against the stub server. One test logs in on every server generation
 * after picking a status and ticking remember-me, then checks that the server saw the login and
 * the status and that a new login screen shows the saved values. The other test checks that a push
 * token reaches the server once the main screen is open. Each test builds a Phone, which resets
 * the app's singletons and starts a server, and stops it in finally so screens and server close
 * even when an assert fails.
 */
package com.elvavia.livechat.activity;

import static com.elvavia.livechat.activity.Phone.ALICE;
import static com.elvavia.livechat.activity.Phone.awaitStart;
import static com.elvavia.livechat.activity.Phone.click;
import static com.elvavia.livechat.activity.Phone.launch;
import static com.elvavia.livechat.activity.Phone.logIn;
import static com.elvavia.livechat.activity.Phone.type;
import static com.elvavia.livechat.activity.Phone.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ListView;

import com.elvavia.livechat.NewProcess;
import com.livehelp100.livechat.R;

import livechat.stub.Generation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/** Job 2 (log in, status and remember-me kept, every server generation) and job 11 (push token). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LoginTest {
	@Rule public final NewProcess newProcess = new NewProcess();

	@Test
	public void logsInOnEveryServerGenerationKeepingStatusAndRememberMe() {
		// Each generation gets its own Phone, and the previous one is stopped in finally first, so
		// no process or server state carries over between iterations.
		for (Generation g : Generation.values()) {
			Phone phone = new Phone(g);
			try {
				phone.server.setLicence(1001, 365, true);
				LoginActivity login = launch(LoginActivity.class, null).get();
				click(login, R.id.set_status_btn);
				ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.status_list);
				// Row 1 of the status dialog is picked; the assertions below expect it to mean
				// away. performItemClick with a freshly built row view reaches the list's item
				// listener as a tap would.
				list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
				((CheckBox) login.findViewById(R.id.login_ifsave_checkbox)).setChecked(true);
				type(login, R.id.login_email_edit, ALICE);
				type(login, R.id.login_password_edit, "Alice#2024");
				click(login, R.id.login_button);
				// The wait ends only once the server has answered and the login screen has started
				// MainActivity; the returned intent is not opened here.
				awaitStart(login, MainActivity.class);
				assertTrue(g + " logged in", phone.server.operator(ALICE).loggedIn);
				assertEquals(g + " status", "away", phone.server.operator(ALICE).status);

				// A second, freshly set-up login screen must read back the e-mail, checkbox and
				// status that the first login stored.
				ActivityController<LoginActivity> again = launch(LoginActivity.class, null);
				assertEquals(ALICE, Phone.text(again.get(), R.id.login_email_edit));
				assertTrue(((CheckBox) again.get().findViewById(R.id.login_ifsave_checkbox)).isChecked());
				// Compared with the resource string, so the check holds whatever the string's text
				// is.
				assertEquals(again.get().getString(R.string.login_status_away), Phone.text(again.get(), R.id.login_status));
			} finally {
				phone.stop();
			}
		}
	}

	@Test
	public void registersThePushTokenWithTheChatServerAfterLogin() {
		Phone phone = new Phone(Generation.X2);
		try {
			phone.server.setLicence(1001, 365, true);
			LoginActivity login = logIn(ALICE, "Alice#2024").get();
			// open turns the MainActivity start into a running screen and stops the login screen,
			// as the system would.
			phone.open(login, MainActivity.class);
			// until fails the test after 30 s if the server never records a token.
			until("push token registered", () -> phone.server.operator(ALICE).pushToken != null);
			assertTrue(phone.server.operator(ALICE).pushToken.startsWith("fcm-notification:"));
		} finally {
			phone.stop();
		}
	}
}
