/*
 * Plays the Android system and a fresh app process for the login tests: the constructor wipes the
 * app's singletons, starts a stub server of one generation and points the application at it.
 * Screens are built through launch, which records their controllers in OPEN. open turns an intent
 * the app started into a running screen and stops the covered screen, remembering it in STOPPED so
 * that returnResult and back can bring it back. STARTED keeps intents that were seen but not yet
 * used, oldest first, so a wait for one screen does not lose starts meant for a later step. The
 * lists are static and shared by every Phone in the JVM, and stop must end each test.
 */
package com.elvavia.livechat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import com.elvavia.livechat.NewProcess;
import com.livehelp100.livechat.R;

import app.cache.ChatManager;
import livechat.stub.Generation;
import livechat.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test support for the login screens: the stub server the app is pointed at, and the system's part
 * (starting the screen an intent names, handing a finished screen's result back, running the main
 * loop while the servers answer). A new Phone is a freshly started app process.
 */
class Phone {
	/**
	 * Used both as the typed login and as the key for server.operator.
	 */
	static final String ALICE = "alice@example.com";
	final StubServer server;
	final GlobalBean app;
	/** The intent of the screen opened last by {@link #open}. */
	Intent lastIntent;

	Phone(Generation generation) {
		// STARTED is static, so intents left over from an earlier Phone are dropped before this
		// one starts.
		STARTED.clear();
		restartProcess();
		server = StubServer.start(generation);
		app = (GlobalBean) RuntimeEnvironment.getApplication();
		// Set only after restartProcess, so the field holds the instance that getInstance returns
		// after the reset.
		app.operatorSideManager = ChatManager.getInstance();
		server.pointApp(app);
	}

	/** Another phone (or the same one after its process ended): the app's state starts empty again. */
	void newProcess() {
		// getNextStartedActivity removes each start it returns, so this empty loop drains every
		// start still recorded for the application.
		while (shadowOf(app).getNextStartedActivity() != null) {
			// starts the ended process still had pending are gone
		}
		STARTED.clear();
		restartProcess();
		app.clear();
		app.operatorSideManager = ChatManager.getInstance();
	}

	/** The app's singletons start empty, as in a new process. */
	static void restartProcess() {
		NewProcess.singletons();
	}

	/** The user closes the app's screens (so their pollers stop); then the server goes down. */
	void stop() {
		// Screens the app already destroyed are skipped. One that throws while closing is left as
		// it is, and the rest still close before the server stops.
		for (ActivityController<? extends Activity> c : OPEN) {
			if (!c.get().isDestroyed()) {
				try {
					c.pause().stop().destroy();
				} catch (RuntimeException ignored) {
					// a screen already half-closed by the app
				}
			}
		}
		OPEN.clear();
		STOPPED.clear();
		STARTED.clear();
		server.stop();
	}

	/**
	 * Every controller built through launch, in creation order; controllerOf searches it.
	 */
	private static final List<ActivityController<? extends Activity>> OPEN = new ArrayList<>();
	/**
	 * Parents covered by open. As a set, add and remove report whether a parent was stopped, so no
	 * controller is stopped or restarted twice.
	 */
	private static final Set<ActivityController<? extends Activity>> STOPPED = new HashSet<>();

	static <T extends Activity> ActivityController<T> launch(Class<T> c, Intent intent) {
		// setup takes the screen through create, start, resume and visible before it is returned.
		ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
		OPEN.add(controller);
		return controller;
	}

	/** Runs the main loop (and its clock) a little while other threads talk to the servers. */
	static void tick() {
		// idleFor runs queued main-loop work and moves the fake clock 50 ms, so delayed posts
		// fire; the real sleep gives background threads time to answer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the caller's loop keeps polling.
			Thread.currentThread().interrupt();
		}
	}

	static void until(String what, BooleanSupplier condition) {
		// 30 s wall-clock limit. The condition is checked before the first tick, so one that
		// already holds returns at once, and fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for: " + what);
			}
			tick();
		}
	}

	/** Waits until {@code from} starts a screen of class c and returns that intent (other starts are passed over). */
	static Intent awaitStart(Activity from, Class<?> c) {
		// Only intents naming a component can match; implicit intents such as a VIEW link are
		// passed over here.
		return awaitStart(from, c.getSimpleName(), i -> i.getComponent() != null && i.getComponent().getClassName().equals(c.getName()));
	}

	static Intent awaitStart(Activity from, String what, Predicate<Intent> wanted) {
		// One-element array so the lambda can hand its result out.
		Intent[] found = new Intent[1];
		until(what + " started by " + from.getClass().getSimpleName(), () -> {
			// Robolectric hands out the newest start first; keep them in the order they happened
			List<Intent> batch = new ArrayList<>();
			Intent i;
			while ((i = shadowOf(from).getNextStartedActivity()) != null) {
				// Inserting at 0 reverses Robolectric's newest-first order, so the batch is oldest
				// first.
				batch.add(0, i);
			}
			// Unmatched starts stay queued. Example: the app starts A and then B while the step
			// waits for B; A stays in STARTED for a later awaitStart for A.
			STARTED.addAll(batch);
			for (Intent s : STARTED) {
				if (wanted.test(s)) {
					// Removing and then returning at once means the loop never goes on over the
					// changed list.
					STARTED.remove(s);
					found[0] = s;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Screens the app has started that no step has looked at yet, oldest first. */
	private static final List<Intent> STARTED = new ArrayList<>();

	/** Opens the screen of class c that {@code from} starts; it covers {@code from}, which the system stops. */
	<T extends Activity> ActivityController<T> open(Activity from, Class<T> c) {
		lastIntent = awaitStart(from, c);
		ActivityController<? extends Activity> parent = controllerOf(from);
		// Only a parent built through launch that is not finishing is stopped. add returns false
		// for a parent that is already stopped, so pause and stop run once.
		if (parent != null && !from.isFinishing() && STOPPED.add(parent)) {
			parent.pause().stop();
		}
		// launch records the child in OPEN, so later calls can find it as a parent.
		return launch(c, lastIntent);
	}

	/** The child screen has finished: the system closes it and gives its result to the parent. */
	void returnResult(Activity parent, Intent request, ActivityController<? extends Activity> child) {
		// Waits until the child has called finish.
		until("result screen finishes", () -> child.get().isFinishing());
		// Result code and data are read before destroy, while the shadow still holds them.
		int code = shadowOf(child.get()).getResultCode();
		Intent data = shadowOf(child.get()).getResultIntent();
		child.pause().stop().destroy();
		ActivityController<? extends Activity> p = controllerOf(parent);
		boolean stopped = p != null && STOPPED.remove(p);
		// The order the system uses: restart the stopped parent, deliver the result, then resume
		// it. A parent that was never stopped only receives the result, with no lifecycle change.
		if (stopped) {
			p.restart();
		}
		shadowOf(parent).receiveResult(request, code, data);
		if (stopped) {
			p.resume();
		}
	}

	/** The user leaves the child screen with Back: it closes and the screen below comes back. */
	void back(ActivityController<? extends Activity> child, Activity parent) {
		child.pause().stop().destroy();
		ActivityController<? extends Activity> p = controllerOf(parent);
		if (p != null && STOPPED.remove(p)) {
			// Restarting and resuming only a parent that open stopped.
			p.restart().resume();
		}
	}

	/**
	 * Matches by identity. It returns null for screens not built through launch, and callers then
	 * skip the lifecycle steps.
	 */
	private static ActivityController<? extends Activity> controllerOf(Activity a) {
		for (ActivityController<? extends Activity> c : OPEN) {
			if (c.get() == a) {
				return c;
			}
		}
		return null;
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		View v = a.findViewById(id);
		// performClick runs the listener at once, without running the main loop; callers wait with
		// until for anything posted.
		v.performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens the login screen and logs in with the e-mail and password as a user types them. */
	static ActivityController<LoginActivity> logIn(String email, String password) {
		ActivityController<LoginActivity> c = launch(LoginActivity.class, null);
		logIn(c.get(), email, password);
		return c;
	}

	static LoginActivity logIn(LoginActivity login, String email, String password) {
		type(login, R.id.login_email_edit, email);
		type(login, R.id.login_password_edit, password);
		click(login, R.id.login_button);
		return login;
	}

	/** SSO as the user does it, up to the app's call-back screen opened by the sign-in page's link. */
	ActivityController<SSOCallBackActivity> ssoCallBack(String email) {
		LoginActivity login = launch(LoginActivity.class, null).get();
		click(login, R.id.sso_login_button);
		SSOLoginFirstStepActivity first = open(login, SSOLoginFirstStepActivity.class).get();
		// The site field gets the same site number that was given to setLicence.
		type(first, R.id.login_site_edit, "1001");
		click(first, R.id.login_next_button);
		SSOLoginSecondStepActivity second = open(first, SSOLoginSecondStepActivity.class).get();
		WebView web = second.findViewById(R.id.sso_web_view);
		// String.valueOf turns a URL that has not been loaded yet into "null", so the check is
		// false instead of throwing.
		until("sign-in page", () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("/sso/login"));
		// the user signs in on the page, which sends the browser to the app's call-back link
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.ssoCallbackUrl(email, 1001));
		Intent link = awaitStart(second, "call-back link", i -> Intent.ACTION_VIEW.equals(i.getAction()));
		// Resolves the link through the app's manifest filters, so the assertion checks that the
		// link really routes to SSOCallBackActivity, not only that an intent was started.
		String target = app.getPackageManager().resolveActivity(link, 0).activityInfo.name;
		assertEquals(SSOCallBackActivity.class.getName(), target);
		// Built from the link itself, so the call-back screen gets its data as the system would
		// deliver it.
		return launch(SSOCallBackActivity.class, link);
	}
}
