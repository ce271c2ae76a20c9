/*
 * Sets up and tears down each chat test: before each test it starts a fresh stub server, logs in
 * and records every activity it opens, and after each test it closes them and resets shared state.
 * Subclasses build on the fields s, app and main. They use until to wait for answers, awaitStarted
 * to catch screens the app starts itself, and text to read views.
 */
package com.elvavia.livechat.activity.chats;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.elvavia.livechat.NewProcess;
import com.elvavia.livechat.activity.GlobalBean;
import com.elvavia.livechat.activity.LoginActivity;
import com.elvavia.livechat.activity.MainActivity;
import com.livehelp100.livechat.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.cache.ChatManager;
import livechat.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Logs alice in through the login screen against the stub server and opens the main screen and the
 * chats host, as the app does after a login. Robolectric's TabHost starts no tab activities, so each
 * screen a tab would show is opened here with open().
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class ChatsTestBase {
	protected StubServer s;
	protected GlobalBean app;
	protected ActivityController<MainActivity> main;
	/**
	 * Every controller built here, in order of creation, so that tearDown can close them newest
	 * first.
	 */
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
	@Rule public final NewProcess newProcess = new NewProcess();

	@Before
	public void logIn() {
		// sounds: Robolectric's MediaPlayer.create needs media info for the app's raw sounds
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		s = StubServer.start();
		// The licence is set before the app is pointed at the stub and logs in.
		s.setLicence(1001, 365, true);
		app = (GlobalBean) RuntimeEnvironment.getApplication();
		s.pointApp(app);
		LoginActivity login = open(LoginActivity.class, null);
		((TextView) login.findViewById(R.id.login_email_edit)).setText("alice@example.com");
		((TextView) login.findViewById(R.id.login_password_edit)).setText(s.operator("alice@example.com").password);
		login.findViewById(R.id.login_button).performClick();
		// The login screen starts MainActivity itself; that intent is caught and used to build the
		// real controller, so any extras it carries reach the main screen.
		Intent toMain = awaitStarted(MainActivity.class, 30000);
		main = Robolectric.buildActivity(MainActivity.class, toMain).setup();
		opened.add(main);
		open(ChatsMainActivity.class, null);
	}

	@After
	public void tearDown() {
		// Reversed so that screens opened later close before the ones beneath them, with login
		// last.
		Collections.reverse(opened);
		for (ActivityController<? extends Activity> c : opened) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already finished by the app
			}
		}
		// ChatManager is a singleton that outlives the test, so its state is reset before the stub
		// stops.
		ChatManager.getInstance().reset();
		s.stop();
	}

	protected <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		return c.get();
	}

	/** Runs the main looper until the condition holds (the poll and HTTP answers arrive on other threads). */
	protected static boolean until(long ms, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// Idling first runs the callbacks that other threads posted to the main looper before
			// each check.
			shadowOf(Looper.getMainLooper()).idle();
			// The condition is checked at least once even when ms is 0; a condition that stays
			// false turns this into a plain wait that keeps the looper turning, ending false after
			// ms plus up to one 50 ms sleep.
			if (ActionsTestBase.holds(condition)) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure.
				return false;
			}
		}
	}

	/** The next activity the app starts of this class (others started before it are skipped). */
	protected Intent awaitStarted(Class<? extends Activity> cls, long ms) {
		Intent[] found = new Intent[1];
		assertTrue("no " + cls.getSimpleName() + " started", until(ms, () -> {
			// Drains the queue of started activities, so intents of other classes are consumed and
			// lost; if several match, the last is kept, and intents with no component are skipped.
			for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
			}
			return found[0] != null;
		}));
		assertNotNull(found[0]);
		return found[0];
	}

	/** Text of a view of the given activity. */
	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
