/*
 * Exercises the screens of the preferences tab. Each screen is opened with VisPrefsBase.open under
 * the PreferenceMainActivity host, after a real login against the stub server. Each setting is
 * checked where it lands. Sound and push switches end up in the operator's preferences JSON on the
 * stub server, read by saved. Shake switches end up in the app's "live_chat_share"
 * SharedPreferences, read by share. Status and last-online changes are checked as chat-server
 * commands through cmd. Tests that need a second login call tearDown first, which stops the server
 * and clears s, so the next login starts a fresh one.
 */
package com.elvavia.livechat.activity.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elvavia.livechat.activity.LoginActivity;
import com.elvavia.livechat.activity.visitors.VisPrefsBase;
import com.livehelp100.livechat.R;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

import app.cache.DataCache;

import livechat.stub.Generation;
import livechat.stub.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The preferences tab (issue 10): overview, status, last online, logout, sound/push/shake, install code, server. */
public class PreferencesTest extends VisPrefsBase {
	private static final String ALICE = "alice@example.com";
	private PreferenceMainActivity host;
	private PreferenceActivity prefs;

	private void preferences(Generation g) {
		login(g, ALICE);
		// The host is opened first because open passes it as the parent of each tab screen, and
		// the app's dialogs use getParent().
		host = open(PreferenceMainActivity.class, main);
		prefs = open(PreferenceActivity.class, host);
	}

	/** Taps the row of the open StatusDialog whose text is this. */
	private void choose(String label) {
		// Matches the first row that contains the label, not one that equals it; with no match,
		// row gives -1 and tap fails.
		ListView l = ShadowDialog.getLatestDialog().findViewById(R.id.status_list);
		tap(l, row(l, label));
	}

	private JSONObject saved() {
		// The preferences arrive from the app on another thread; this waits up to 15 s for them to
		// become non-null.
		assertTrue(until(15000, () -> s.operator(ALICE).preferences != null));
		return JSON.parseObject(s.operator(ALICE).preferences);
	}

	private SharedPreferences share() {
		return app.getSharedPreferences("live_chat_share", Context.MODE_PRIVATE);
	}

	@Test
	public void overviewShowsOperatorSiteAndStatus() {
		preferences(Generation.V9);
		assertEquals(s.operator(ALICE).name, text(prefs, R.id.preference_operator_txt));
		assertEquals("1001", text(prefs, R.id.preference_websiteId_txt));
		assertEquals("Online", text(prefs, R.id.preference_status_txt));
		assertEquals("30 minutes", text(prefs, R.id.preference_lastOnline_show));
		// The avatar request is found in the server's request log, with the site id and the
		// operator's id in its query.
		assertTrue(until(15000, () -> s.requests().toString().contains("operatoravatarforvm.aspx?siteId=1001&operatorId=" + s.operator(ALICE).id)));
	}

	@Test
	public void statusIsSetAndShown() {
		preferences(Generation.X2);
		prefs.findViewById(R.id.preference_status).performClick();
		choose("Away");
		assertEquals("Away", text(prefs, R.id.preference_status_txt));
		// cmd waits until the app has sent command 143; the status is then polled until the server
		// reports "away".
		cmd(143);
		boolean away = until(15000, () -> "away".equals(s.operator(ALICE).status));
		// The failure message carries the last status and every command seen, so a failed run
		// shows what was sent.
		assertTrue(s.operator(ALICE).status + " after " + s.commands(), away);
	}

	@Test
	public void lastOnlineIsSentAndTheNextLoginSendsIt() {
		preferences(Generation.X2);
		prefs.findViewById(R.id.preference_lastOnline).performClick();
		choose("1 hour");
		// The "1 hour" choice is sent as 3600 seconds, and the app keeps the same number in
		// lastOnlineSeconds.
		assertTrue(until(15000, () -> "3600".equals(cmd(147).args)));
		assertEquals("1 hour", text(prefs, R.id.preference_lastOnline_show));
		assertEquals(3600, app.lastOnlineSeconds);
		tearDown();
		login(Generation.X2, ALICE);
		// After tearDown the login runs against a new server, so the 3600 in its command 147 comes
		// from what the app stored, not from server state.
		assertEquals("3600", cmd(147).args);
	}

	@Test
	public void logoutClearsTheSessionAndOpensLogin() {
		logoutOpensLogin(Generation.LEGACY); // a new process's first login: a LEGACY server gives no token
		// Each generation gets its own server and login.
		tearDown();
		logoutOpensLogin(Generation.X2);
	}

	private void logoutOpensLogin(Generation g) {
		preferences(g);
		prefs.findViewById(R.id.preferece_logout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.exit_confirm).performClick();
		cmd(101);
		Intent[] next = new Intent[1];
		// The one-slot array lets the lambda keep the intent it polled. getNextStartedActivity
		// takes intents off the queue one at a time, so earlier starts are passed over until
		// LoginActivity appears.
		assertTrue(until(15000, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && next[0].getComponent() != null
				&& next[0].getComponent().getClassName().equals(LoginActivity.class.getName())));
		assertFalse(s.operator(ALICE).loggedIn);
		// Logout leaves both the chat list and the visitor list empty.
		assertTrue(app.chatList.isEmpty() && app.visitorList.isEmpty());
	}

	@Test
	public void soundSwitchIsSavedAndUsedByThePlayer() {
		AtomicInteger played = new AtomicInteger();
		// Every MediaPlayer the app creates gets 100 ms of fake media, and each creation counts as
		// one sound played.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((p, shadow) -> played.incrementAndGet());
		preferences(Generation.X2);
		// Waits for the three starting visitors so their arrival is over before the switch is
		// changed.
		assertTrue(until(20000, () -> app.visitorList.size() == 3));
		SoundSetActivity sound = open(SoundSetActivity.class, host);
		((CheckBox) sound.findViewById(R.id.sound_set_new_visitor_check)).setChecked(false);
		sound.findViewById(R.id.sound_back_btn).performClick();
		// "d" is the key of the new-visitor sound switch in the uploaded JSON, the same key
		// eachSwitchWritesItsKey checks.
		assertEquals(false, saved().getBoolean("d"));
		// Zeroed after the switch is saved, so only sounds caused by the next visitor are counted.
		played.set(0);
		s.newVisitor(1001, "Ann", "gb", "https://shop.example/help", "Help");
		assertTrue(until(20000, () -> app.visitorList.size() == 4));
		assertEquals(0, played.get());
		((CheckBox) sound.findViewById(R.id.sound_set_new_visitor_check)).setChecked(true);
		s.newVisitor(1001, "Ben", "gb", "https://shop.example/help", "Help");
		assertTrue(until(20000, () -> played.get() > 0));
	}

	@Test
	public void shakeSwitchIsStoredAndGuardsVibration() {
		preferences(Generation.X2);
		assertTrue(until(20000, () -> app.visitorList.size() == 3));
		ShakeSetActivity shake = open(ShakeSetActivity.class, host);
		((CheckBox) shake.findViewById(R.id.sound_set_new_visitor_check)).setChecked(false);
		shake.findViewById(R.id.sound_back_btn).performClick();
		// The default is true, so this passes only if false was actually written.
		assertFalse(share().getBoolean("shake_new_visitor", true));
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// Cancelled first so that vibration left over from earlier visitors cannot pass the later
		// check.
		vibrator.cancel();
		s.newVisitor(1001, "Ann", "gb", "https://shop.example/help", "Help");
		assertTrue(until(20000, () -> app.visitorList.size() == 4));
		assertFalse(shadowOf(vibrator).isVibrating());
		((CheckBox) shake.findViewById(R.id.sound_set_new_visitor_check)).setChecked(true);
		s.newVisitor(1001, "Ben", "gb", "https://shop.example/help", "Help");
		assertTrue(until(20000, () -> shadowOf(vibrator).isVibrating()));
	}

	@Test
	public void eachSwitchWritesItsKey() {
		preferences(Generation.X2);
		// All three screens use the same six checkbox ids; the three key arrays are indexed in
		// step with boxes, so i=0 pairs "d", "ba" and "shake_new_visitor".
		int[] boxes = {R.id.sound_set_new_visitor_check, R.id.sound_set_incoming_chat_check, R.id.sound_set_new_response_check,
				R.id.sound_set_transffering_chat_check, R.id.sound_set_chat_end_check, R.id.sound_set_chat_in_queue_check};
		String[] sound = {"d", "g", "m", "p", "s", "bq"};
		String[] push = {"ba", "bb", "bc", "bd", "be", "bu"};
		String[] shake = {"shake_new_visitor", "shake_incoming_chat", "shake_new_response", "shake_transffering_chat",
				"shake_chat_end", "shake_chat_in_queue"};
		for (int i = 0; i < boxes.length; i++) {
			for (Class<? extends Activity> screen : new Class[] {SoundSetActivity.class, NotificationSetActivity.class, ShakeSetActivity.class}) {
				// Clearing the stored JSON makes saved() wait for the next upload, so each check
				// reads what this screen just sent.
				s.operator(ALICE).preferences = null;
				Activity a = open(screen, host);
				CheckBox box = a.findViewById(boxes[i]);
				// The box is flipped from its current state, so the write is visible whatever the
				// start value.
				boolean now = !box.isChecked();
				box.setChecked(now);
				a.findViewById(R.id.sound_back_btn).performClick();
				String where = screen.getSimpleName() + " " + i;
				// The default is the opposite of the expected value, so a key that was never
				// written fails.
				if (screen == ShakeSetActivity.class) assertEquals(where, now, share().getBoolean(shake[i], !now));
				else assertEquals(where, now, saved().getBoolean((screen == SoundSetActivity.class ? sound : push)[i]));
			}
		}
	}

	@Test
	public void installCodeIsMailedInBothFormsAfterTheAddressIsChecked() {
		for (Generation g : new Generation[] {Generation.X2, Generation.V9}) {
			preferences(g);
			// the X form names the first code plan, loaded after the login
			assertTrue(until(20000, () -> !DataCache.getInstance().getCodePlans().isEmpty()));
			InstallCodeActivity code = open(InstallCodeActivity.class, host);
			TextView email = code.findViewById(R.id.install_code_email_txt);
			email.setText("not-an-address");
			code.findViewById(R.id.install_code_send_btn).performClick();
			// An invalid address is refused with a toast before anything is mailed.
			assertEquals(app.getString(R.string.login_illegal_email), ShadowToast.getTextOfLatestToast());
			email.setText("webmaster@shop.example");
			code.findViewById(R.id.install_code_send_btn).performClick();
			assertTrue(g + "", until(15000, () -> s.site(1001).installCodeMails.toString().contains("webmaster@shop.example")));
			// The pending-count badge on the preferences screen is hidden once the mail is sent.
			assertTrue(until(5000, () -> !shown(prefs, R.id.preference_install_code_msgnum)));
			// Exactly one mail, so the refused first attempt sent nothing.
			assertEquals(1, s.site(1001).installCodeMails.size());
			tearDown();
		}
	}

	@Test
	public void installCodeWithoutACodePlanClosesTheSendingDialog() {
		preferences(Generation.X2);
		assertTrue(until(20000, () -> !DataCache.getInstance().getCodePlans().isEmpty()));
		DataCache.getInstance().getCodePlans().clear(); // as for a site with no code plan
		InstallCodeActivity code = open(InstallCodeActivity.class, host);
		((TextView) code.findViewById(R.id.install_code_email_txt)).setText("webmaster@shop.example");
		code.findViewById(R.id.install_code_send_btn).performClick();
		// With no code plan the sending dialog is closed even though nothing could be sent.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void dedicatedServerIsUsedByTheNextLogin() {
		preferences(Generation.X2);
		// A second server runs beside the first; the finally block stops it even when an assertion
		// fails.
		StubServer other = StubServer.start(Generation.X2);
		try {
			DedicatedServerActivity ded = open(DedicatedServerActivity.class, host);
			((TextView) ded.findViewById(R.id.dedicated_server_address)).setText(other.base());
			((TextView) ded.findViewById(R.id.dedicated_standby_server_address)).setText(other.base());
			ded.findViewById(R.id.dedicated_server_back_button).performClick();
			// The main and standby addresses are both stored in shared preferences when the screen
			// is left.
			assertEquals(other.base(), share().getString("dedicatedServerAddress", ""));
			assertEquals(other.base(), share().getString("dedicatedStandbyServerAddress", ""));
			tearDown();
			// s is switched so that signIn reads the operator's password from the new server.
			s = other;
			other.setLicence(1001, 365, true);
			// signIn, unlike login, does not call pointApp, so the app can reach the new server
			// only through the stored dedicated address.
			signIn(ALICE);
			assertTrue(other.operator(ALICE).loggedIn);
		} finally {
			other.stop();
		}
	}
}
