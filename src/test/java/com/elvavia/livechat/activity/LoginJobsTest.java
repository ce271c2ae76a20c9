package com.elvavia.livechat.activity;

import static com.elvavia.livechat.activity.Phone.ALICE;
import static com.elvavia.livechat.activity.Phone.awaitStart;
import static com.elvavia.livechat.activity.Phone.click;
import static com.elvavia.livechat.activity.Phone.launch;
import static com.elvavia.livechat.activity.Phone.logIn;
import static com.elvavia.livechat.activity.Phone.text;
import static com.elvavia.livechat.activity.Phone.type;
import static com.elvavia.livechat.activity.Phone.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.elvavia.livechat.NewProcess;
import com.elvavia.livechat.activity.preference.PreferenceActivity;
import com.elvavia.livechat.activity.twofa.InputCodeActivity;
import com.elvavia.livechat.activity.twofa.SetupRequiredActivity;
import com.livehelp100.livechat.R;

import java.time.Duration;

import livechat.stub.Generation;
import livechat.stub.StubServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 3-10 of the start and login screens, through the screens against the stub server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LoginJobsTest {
	@Rule public final NewProcess newProcess = new NewProcess();
	private Phone phone;

	private StubServer start(Generation g) {
		phone = new Phone(g);
		return phone.server;
	}

	@After
	public void down() {
		phone.stop();
	}

	@Test
	public void startShowsLoginThenRestoresTheSavedSession() {
		start(Generation.X2).setLicence(1001, 365, true);
		LoginActivity login = logIn(phone.open(launch(WelcomeActivity.class, null).get(), LoginActivity.class).get(), ALICE, "Alice#2024");
		ActivityController<MainActivity> main = phone.open(login, MainActivity.class);
		SharedPreferences prefs = phone.app.getSharedPreferences("live_chat_share", 0);
		until("session saved", () -> prefs.getLong("sessionTicks", 0) > 0);
		main.pause().stop().destroy();

		phone.newProcess();
		awaitStart(launch(WelcomeActivity.class, null).get(), MainActivity.class);
		assertTrue(phone.server.lastCommand(167) != null && phone.server.operator(ALICE).loggedIn);

		// a token refresh answered without a token fails the restore: back to the login
		phone.server.refreshReply = "{}";
		phone.newProcess();
		awaitStart(launch(WelcomeActivity.class, null).get(), LoginActivity.class);
	}

	@Test
	public void captchaShowsTheCodeImageAndSendsTheCode() {
		StubServer.Operator alice = start(Generation.V9).operator(ALICE);
		phone.server.setLicence(1001, 365, true);
		alice.captchaRequired = true;
		LoginActivity login = logIn(ALICE, "Alice#2024").get();
		until("code asked", () -> login.findViewById(R.id.login_cell_verification_code).getVisibility() == View.VISIBLE);
		until("code image loaded", () -> phone.server.requests().stream().anyMatch(r -> r.contains("/captcha.ashx")));
		type(login, R.id.login_verification_code_edit, alice.captchaAnswer);
		click(login, R.id.login_button);
		awaitStart(login, MainActivity.class);
		assertTrue(phone.server.requests().stream().anyMatch(r -> r.contains("c=" + alice.captchaAnswer)));
	}

	@Test
	public void choosingASiteContinuesTheLoginOnBothRouterPaths() {
		for (Generation g : new Generation[] {Generation.V9, Generation.X2}) {
			start(g).setLicence(1002, 365, true);
			LoginActivity login = logIn("carol@example.com", "Carol#2024").get();
			ActivityController<SelectSiteActivity> pick = phone.open(login, SelectSiteActivity.class);
			Intent request = phone.lastIntent;
			ListView sites = pick.get().findViewById(R.id.select_site_list);
			assertEquals(2, sites.getCount());
			int row = ((DorveLix.SiteInfo) sites.getAdapter().getItem(0)).getId() == 1002 ? 0 : 1;
			sites.performItemClick(sites.getAdapter().getView(row, null, sites), row, row);
			phone.returnResult(login, request, pick);
			awaitStart(login, MainActivity.class);
			assertEquals(g + " site", 1002, phone.server.lastCommand(600).siteId);
			phone.stop();
		}
		phone = new Phone(Generation.X2);
	}

	@Test
	public void anAccountWithNoSitesGetsAnEmptySiteChoice() {
		start(Generation.X2).operator(ALICE).siteIds.clear();
		LoginActivity login = logIn(ALICE, "Alice#2024").get();
		ListView sites = phone.open(login, SelectSiteActivity.class).get().findViewById(R.id.select_site_list);
		assertEquals(0, sites.getCount());
	}

	@Test
	public void theRouterLoginSendsTheEmailUrlEncoded() {
		start(Generation.V9);
		logIn(ALICE, "Alice#2024");
		until("router asked", () -> phone.server.requests().stream().anyMatch(r -> r.contains("/urlhandler.ashx?a=alice%40example.com&")));
	}

	@Test
	public void twoFactorCodeIsVerifiedAfterAWrongOne() {
		StubServer.Operator bob = start(Generation.X2).operator("bob@example.com");
		phone.server.setLicence(1001, 365, true);
		bob.twoFactorRetries = 3;
		LoginActivity login = logIn(bob.email, "Bob#2024").get();
		ActivityController<InputCodeActivity> code = phone.open(login, InputCodeActivity.class);
		Intent request = phone.lastIntent;
		type(code.get(), R.id.code_input, "000000");
		click(code.get(), R.id.verify_button);
		String wrong = code.get().getString(R.string.login_2fa_error_wrong_code).replace("{retryRemainingNumber}", "2");
		until("wrong code told", () -> wrong.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(text(code.get(), R.id.attempt_limit_prompt).contains("2"));
		type(code.get(), R.id.code_input, bob.twoFactorCode);
		click(code.get(), R.id.verify_button);
		phone.returnResult(login, request, code);
		awaitStart(login, MainActivity.class);
		assertTrue(bob.loggedIn);
	}

	@Test
	public void twoFactorCodeTimesOut() {
		start(Generation.X2).setLicence(1001, 365, true);
		LoginActivity login = logIn("bob@example.com", "Bob#2024").get();
		ActivityController<InputCodeActivity> code = phone.open(login, InputCodeActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		AlertDialog timeout = ShadowAlertDialog.getLatestAlertDialog();
		timeout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		phone.returnResult(login, phone.lastIntent, code);
		assertEquals(InputCodeActivity.RESULT_TIMEOUT, shadowOf(code.get()).getResultCode());
		for (int i = 0; i < 20; i++) {
			Phone.tick();
		}
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(phone.server.operator("bob@example.com").loggedIn);
	}

	@Test
	public void twoFactorSetupIsAskedForThenTheLoginContinues() {
		StubServer.Operator alice = start(Generation.X2).operator(ALICE);
		phone.server.setLicence(1001, 365, true);
		alice.twoFactorSetupRequired = true;
		LoginActivity login = logIn(ALICE, "Alice#2024").get();
		ActivityController<SetupRequiredActivity> setup = phone.open(login, SetupRequiredActivity.class);
		alice.twoFactorSetupRequired = false; // the user sets 2FA up in the portal meanwhile
		click(setup.get(), R.id.i_have_setup);
		phone.returnResult(login, phone.lastIntent, setup);
		awaitStart(login, MainActivity.class);
		assertTrue(alice.loggedIn);
	}

	@Test
	public void expiredPasswordIsChangedThenUsedToLogIn() {
		StubServer.Operator alice = start(Generation.X2).operator(ALICE);
		phone.server.setLicence(1001, 365, true);
		alice.passwordExpired = true;
		LoginActivity login = logIn(ALICE, "Alice#2024").get();
		ActivityController<ChangePasswordActivity> change = phone.open(login, ChangePasswordActivity.class);
		assertEquals(login.getString(R.string.password_has_expired_title), text(change.get(), R.id.change_password_des));
		type(change.get(), R.id.change_password_new_edit, "Alice#2025x");
		type(change.get(), R.id.change_password_confirm_edit, "Alice#2025x");
		click(change.get(), R.id.change_password_change_btn);
		phone.returnResult(login, phone.lastIntent, change);
		awaitStart(login, MainActivity.class);
		assertEquals("Alice#2025x", alice.password);
	}

	@Test
	public void ssoLogsInThroughTheCallBackLinkAndLogsOutOnTheLogoutPage() {
		start(Generation.X2).setLicence(1001, 365, true);
		ActivityController<SSOCallBackActivity> callBack = phone.ssoCallBack(ALICE);
		ActivityController<MainActivity> main = phone.open(callBack.get(), MainActivity.class);
		SharedPreferences prefs = phone.app.getSharedPreferences("live_chat_share", 0);
		assertTrue(prefs.getBoolean("ifSSOFlag", false));
		assertEquals("true", prefs.getString("isX2", ""));
		until("session saved", () -> prefs.getLong("sessionTicks", 0) > 0);
		main.pause().stop().destroy();

		// a new start restores the session; Preferences -> Log out goes through the SSO logout page
		phone.newProcess();
		MainActivity restored = phone.open(launch(WelcomeActivity.class, null).get(), MainActivity.class).get();
		ActivityController<PreferenceActivity> preferences = Robolectric.buildActivity(PreferenceActivity.class, null);
		shadowOf(preferences.get()).setParent(restored);
		click(preferences.setup().get(), R.id.preferece_logout);
		ShadowDialog.getLatestDialog().findViewById(R.id.exit_confirm).performClick();
		SSOLoginSecondStepActivity logout = launch(SSOLoginSecondStepActivity.class, awaitStart(restored, SSOLoginSecondStepActivity.class)).get();
		WebView web = logout.findViewById(R.id.sso_web_view);
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page, page.contains("/sso/logout"));
		shadowOf(web).getWebViewClient().onPageFinished(web, page);
		awaitStart(logout, LoginActivity.class);
	}

	@Test
	public void alreadyLoggedInElsewhereIsForcedAfterConfirming() {
		start(Generation.X2).setLicence(1001, 365, true);
		awaitStart(logIn(ALICE, "Alice#2024").get(), MainActivity.class);
		phone.newProcess();
		LoginActivity login = logIn(ALICE, "Alice#2024").get();
		until("asked to force", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.check_login_confirm) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.check_login_confirm).performClick();
		awaitStart(login, MainActivity.class);
		assertTrue(phone.server.lastCommand(600).args.contains(":4:") || phone.server.lastCommand(600).args.contains(":5:"));
	}

	@Test
	public void ipBlockedScreensAndTheAdminActivationMail() {
		start(Generation.V9).operator(ALICE).ipBlocked = true;
		LoginActivity login = logIn(ALICE, "Alice#2024").get();
		IPBlockedActivity blocked = phone.open(login, IPBlockedActivity.class).get();
		assertEquals(login.getString(R.string.operator_ip_blocked), text(blocked, R.id.ip_blocked_des));
		click(blocked, R.id.ip_block_ok_btn);
		assertTrue(blocked.isFinishing());
		phone.stop();

		start(Generation.X2).operator(ALICE).ipBlockedByAdmin = true;
		phone.server.setLicence(1001, 365, true);
		IPBlockedActivity admin = phone.open(phone.ssoCallBack(ALICE).get(), IPBlockedActivity.class).get();
		assertEquals(login.getString(R.string.admin_ip_blocked), text(admin, R.id.ip_blocked_des));
		click(admin, R.id.activate_ip_btn);
		until("activation mail sent", () -> admin.getString(R.string.activate_ip_email_sent).equals(text(admin, R.id.ip_blocked_des)));
		assertTrue(phone.server.site(1001).unblockMails.contains(ALICE));
	}

	@Test
	public void expiredTrialStopsOnTheTrialScreenAndALicenceShowsTheReminder() {
		start(Generation.X2);
		LoginActivity login = logIn(ALICE, "Alice#2024").get();
		ActivityController<ProbationActivity> expired = phone.open(login, ProbationActivity.class);
		assertEquals(View.INVISIBLE, expired.get().findViewById(R.id.continue_to_use).getVisibility());
		assertFalse(phone.server.operator(ALICE).loggedIn);
		click(expired.get(), R.id.probation_back_btn);
		phone.back(expired, login);

		phone.server.setLicence(1001, 2, false);
		logIn(login, ALICE, "Alice#2024");
		awaitStart(login, MainActivity.class);
		ProbationActivity reminder = phone.open(login, ProbationActivity.class).get();
		assertEquals(1, phone.lastIntent.getIntExtra("days", -1));
		click(reminder, R.id.continue_to_use);
		awaitStart(reminder, MainActivity.class);
	}
}
