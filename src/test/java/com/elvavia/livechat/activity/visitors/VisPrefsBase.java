/*
 * Base class for the visitors and preferences tab tests. login starts a stub server on first use,
 * sets the licence for site 1001, points the application at the server and signs in through
 * LoginActivity. signIn then builds MainActivity from the intent ActionsTestBase.started hands
 * back, waiting up to 60000 ms. Every activity built through open or signIn is recorded in opened,
 * and tearDown destroys them newest first, resets ChatManager and stops the server. A test may
 * therefore call tearDown partway through and log in again. The static helpers read views as text,
 * so tests find and click list rows by what they show.
 */
package com.elvavia.livechat.activity.visitors;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elvavia.livechat.NewProcess;
import com.elvavia.livechat.activity.GlobalBean;
import com.elvavia.livechat.activity.LoginActivity;
import com.elvavia.livechat.activity.MainActivity;
import com.elvavia.livechat.activity.chats.ActionsTestBase;
import com.livehelp100.livechat.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.cache.ChatManager;
import livechat.stub.Generation;
import livechat.stub.StubServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Logs an operator in through the login screen against the stub server and opens the main screen. Robolectric's
 * TabHost starts no tab activities, so a tab's screen is opened with open(cls, host) after the host switched to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActionsTestBase.TabHostShadow.class)
public abstract class VisPrefsBase {
	protected StubServer s;
	protected GlobalBean app;
	protected MainActivity main;
	/**
	 * Controllers in creation order; tearDown walks them in reverse.
	 */
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
	@Rule public final NewProcess newProcess = new NewProcess();

	protected void login(Generation g, String email) {
		// A server is started only when s is null, so a test may start and configure one, for
		// example its site settings, before logging in.
		if (s == null) s = StubServer.start(g);
		s.setLicence(1001, 365, true);
		app = (GlobalBean) RuntimeEnvironment.getApplication();
		s.pointApp(app);
		signIn(email);
	}

	/** Types the operator's e-mail and password into the login screen and opens the main screen it starts. */
	protected void signIn(String email) {
		// Set here as well because tests may call signIn without login.
		app = (GlobalBean) RuntimeEnvironment.getApplication();
		LoginActivity login = open(LoginActivity.class, null);
		((TextView) login.findViewById(R.id.login_email_edit)).setText(email);
		((TextView) login.findViewById(R.id.login_password_edit)).setText(s.operator(email).password);
		login.findViewById(R.id.login_button).performClick();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, ActionsTestBase.started(MainActivity.class, 60000)).setup();
		opened.add(c);
		main = c.get();
	}

	@After
	public void tearDown() {
		// Reversed so screens opened under a parent are torn down before that parent.
		Collections.reverse(opened);
		for (ActivityController<? extends Activity> c : opened) {
			try {
				// Each controller goes through pause, stop and destroy in that order.
				c.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already finished by the app
			}
		}
		opened.clear();
		ChatManager.getInstance().reset();
		if (s != null) s.stop();
		// Cleared so the next login starts a new server rather than reusing the stopped one.
		s = null;
	}

	/** Opens a screen as the tab host does, with that host as its parent (the app's dialogs use getParent()). */
	protected <T extends Activity> T open(Class<T> cls, Activity parent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, null);
		// The parent is set before setup, so it is already in place when the screen's create step
		// runs.
		if (parent != null) shadowOf(c.get()).setParent(parent);
		// Recorded in opened so tearDown destroys the screen.
		opened.add(c.setup());
		return c.get();
	}

	/** The host's tab host (the one its code switches: getTabHost() or the layout's) shows this tab. */
	protected static void assertTab(TabActivity host, int tab) {
		TabHost a = host.getTabHost(), b = host.findViewById(android.R.id.tabhost);
		// Either of the two tab hosts may be the one the screen switches, so the check passes when
		// either one shows the tab within 3 s.
		assertTrue("tab " + tab + " not shown", until(3000, () -> a.getCurrentTab() == tab || b.getCurrentTab() == tab));
	}

	/** Runs the main looper until the condition holds (the poll and HTTP answers arrive on other threads). */
	protected static boolean until(long ms, BooleanSupplier condition) {
		return ActionsTestBase.until(ms, condition);
	}

	/** The last chat-server command with this code, once the app has sent one. */
	protected StubServer.Cmd cmd(int code) {
		assertTrue("no command " + code, until(15000, () -> s.lastCommand(code) != null));
		// Asked again after the wait because the lambda's result is not kept.
		return s.lastCommand(code);
	}

	protected static String text(Activity a, int id) {
		return texts(a.findViewById(id));
	}

	protected static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Texts of the list's rows as shown, "|"-joined per row. */
	protected static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(texts(list.getAdapter().getView(i, null, list)));
		return out;
	}

	protected static String texts(View v) {
		// Hidden views give "" and their parents skip empty parts: a row with visible "Ann" and
		// "Help" and a hidden status reads "Ann|Help".
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = texts(((ViewGroup) v).getChildAt(i));
				// The separator goes only between non-empty parts, so there is no leading or
				// doubled "|".
				if (!t.isEmpty()) b.append(b.length() > 0 ? "|" : "").append(t);
			}
		}
		return b.toString();
	}

	protected static int row(ListView list, String contains) {
		List<String> r = rows(list);
		// Returns the first row containing the text, or -1 when none does; a -1 passed on to tap
		// fails there.
		for (int i = 0; i < r.size(); i++) if (r.get(i).contains(contains)) return i;
		return -1;
	}

	protected static void tap(ListView list, int row) {
		// Builds a fresh view for the row and passes the row index as both position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}
}
