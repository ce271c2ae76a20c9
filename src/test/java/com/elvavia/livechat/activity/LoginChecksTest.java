package com.elvavia.livechat.activity;

import static com.elvavia.livechat.activity.Phone.ALICE;
import static com.elvavia.livechat.activity.Phone.awaitStart;
import static com.elvavia.livechat.activity.Phone.launch;
import static com.elvavia.livechat.activity.Phone.logIn;
import static com.elvavia.livechat.activity.Phone.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContextWrapper;

import com.elvavia.livechat.NewProcess;
import com.livehelp100.livechat.R;

import livechat.stub.Generation;
import livechat.stub.StubServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The refusals the servers give at login (IP block, password expiry, wrong password) and the screen each leads to. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LoginChecksTest {
	@Rule public final NewProcess newProcess = new NewProcess();
	private Phone phone;
	private StubServer.Operator alice;
	private LoginActivity login;

	private void start(Generation g) {
		phone = new Phone(g);
		phone.server.setLicence(1001, 365, true);
		alice = phone.server.operator(ALICE);
		login = launch(LoginActivity.class, null).get();
	}

	@After
	public void down() {
		phone.stop();
	}

	/** Logs in and expects the screen c; the user comes back from it to the login screen. */
	private <T extends android.app.Activity> T refusedTo(Class<T> c) {
		logIn(login, ALICE, "Alice#2024");
		ActivityController<T> screen = phone.open(login, c);
		phone.back(screen, login);
		return screen.get();
	}

	private void toastSays(String password, String part) {
		ShadowToast.reset();
		logIn(login, ALICE, password);
		until("toast with " + part, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(part));
	}

	@Test
	public void x2LoginRefusals() {
		start(Generation.X2);
		alice.ipBlocked = true;
		toastSays("Alice#2024", "unauthorized IP address");
		alice.ipBlocked = false;

		alice.passwordWillExpire = true;
		logIn(login, ALICE, "Alice#2024");
		until("asked to change", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		awaitStart(login, MainActivity.class);
		assertTrue(alice.loggedIn);
	}

	@Test
	public void tokenLoginRefusals() {
		start(Generation.V9);
		alice.passwordWillExpire = true;
		ChangePasswordActivity change = refusedTo(ChangePasswordActivity.class);
		assertFalse(phone.lastIntent.getBooleanExtra("HAS_EXPIRED", true));
		assertEquals(change.getString(R.string.password_will_expire_title), Phone.text(change, R.id.change_password_des));
		assertFalse(alice.loggedIn);
	}

	@Test
	public void ssoChatServerRefusals() {
		phone = new Phone(Generation.X2);
		alice = phone.server.operator(ALICE);
		ActivityController<SSOCallBackActivity> expired = phone.ssoCallBack(ALICE);
		phone.open(expired.get(), ProbationActivity.class);
		assertTrue(phone.lastIntent.getBooleanExtra("expired", false));
		assertFalse(alice.loggedIn);

		phone.server.setLicence(1001, 365, true);
		alice.ipBlocked = true;
		phone.open(phone.ssoCallBack(ALICE).get(), SSOLoginFirstStepActivity.class);
		assertEquals("loginError", phone.lastIntent.getStringExtra("actionType"));
		assertTrue(phone.lastIntent.getStringExtra("errorStr").contains("IP address"));
		assertFalse(alice.loggedIn);
	}

	@Test
	public void ssoForcedLoginRefusalClosesTheLoadingDialog() {
		start(Generation.X2);
		awaitStart(logIn(login, ALICE, "Alice#2024"), MainActivity.class);
		phone.newProcess();
		SSOLoginFirstStepActivity first = phone.open(phone.ssoCallBack(ALICE).get(), SSOLoginFirstStepActivity.class).get();
		alice.ipBlocked = true;
		// the asking dialog of this screen (the first SSO step left earlier is finished but not paused here)
		ShadowDialog.getShownDialogs().stream().filter(d -> ((ContextWrapper) d.getContext()).getBaseContext() == first)
				.reduce((a, b) -> b).get().findViewById(R.id.check_login_confirm).performClick();
		android.app.Dialog loading = ShadowDialog.getLatestDialog();
		until("IP refusal told", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("IP address"));
		assertFalse(loading.isShowing());
	}

	@Test
	public void routerRefusals() {
		start(Generation.LEGACY);
		alice.ipBlockedByAdmin = true;
		refusedTo(IPBlockedActivity.class);
		assertTrue(phone.lastIntent.getBooleanExtra("isAdmin", false));
		alice.ipBlockedByAdmin = false;

		alice.passwordExpired = true;
		refusedTo(ChangePasswordActivity.class);
		assertTrue(phone.lastIntent.getBooleanExtra("HAS_EXPIRED", false));
		alice.passwordExpired = false;

		toastSays("Wrong#2024", "Email or password is wrong.");
		assertFalse(alice.loggedIn);
	}
}
