/*
 * Keeps the controller of every screen it builds in opened, in creation order, so tearDown can
 * destroy them newest first. tabs and shown model the chats host's tab state, so that only the
 * visible tab screen is paused when another is shown. Screens are built directly with Robolectric.
 * The exception is MainActivity, which is built from the start the login screen makes. The static
 * until, holds and started let subclasses poll the main loop while background threads talk to the
 * stub server, and sent reads the commands the app sent.
 */
package com.elvavia.livechat.activity.chats;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elvavia.livechat.NewProcess;
import com.elvavia.livechat.activity.GlobalBean;
import com.elvavia.livechat.activity.LoginActivity;
import com.elvavia.livechat.activity.MainActivity;
import com.livehelp100.livechat.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import PelsaNia.MessageText;
import app.cache.ChatManager;
import livechat.stub.Generation;
import livechat.stub.StubServer;
import livechat.stub.VisitorSide;

import org.junit.After;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Logs alice in through the login screen against the stub server, opens the main screen and the chats
 * host as the app does after a login, takes a visitor's chat and opens the chat screen from the chat
 * list. Robolectric's TabHost starts no tab activities: show() plays the host's part for the tab the app
 * switched to.
 */
public abstract class ActionsTestBase {
	/** Robolectric's TabHost has no view for an Intent tab; the app animates the current view on a switch. */
	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowTabHost {
		/**
		 * The TabHost this shadow stands in for, injected by Robolectric.
		 */
		@RealObject TabHost real;

		@Implementation
		protected View getCurrentView() {
			View v = super.getCurrentView();
			// Falls back to the TabHost itself, so the app's switch animation gets a view instead
			// of null.
			return v != null ? v : real;
		}
	}

	protected StubServer s;
	protected GlobalBean app;
	protected VisitorSide v;
	protected ChatUIActivity ui;
	protected ChatsMainActivity host;
	protected MainActivity main;
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
	/**
	 * One controller per tab screen class, created on its first show and reused after that.
	 */
	private final Map<Class<?>, ActivityController<? extends Activity>> tabs = new HashMap<>();
	/**
	 * The tab screen now visible; it is paused before another tab shows.
	 */
	private ActivityController<? extends Activity> shown;

	@Rule public final NewProcess newProcess = new NewProcess();

	/** Logs alice in on a server of this generation and opens the main screen and the chats host. */
	protected void loggedIn(Generation g) {
		s = StubServer.start(g);
		s.setLicence(1001, 365, true);
		app = (GlobalBean) RuntimeEnvironment.getApplication();
		s.pointApp(app);
		LoginActivity login = open(LoginActivity.class);
		((TextView) login.findViewById(R.id.login_email_edit)).setText("alice@example.com");
		((TextView) login.findViewById(R.id.login_password_edit)).setText(s.operator("alice@example.com").password);
		login.findViewById(R.id.login_button).performClick();
		// Built from the very intent the login screen started, waiting up to 30 s for the server's
		// answer, and added to opened so tearDown destroys it.
		opened.add(Robolectric.buildActivity(MainActivity.class, started(MainActivity.class, 30000)).setup());
		main = (MainActivity) opened.get(opened.size() - 1).get();
		// ChatsMainActivity shares ChatsActivity's package, but host is still null here, so open
		// gives the chats host no parent.
		host = open(ChatsMainActivity.class);
	}

	/** The last start of a screen of this class the app made (waiting for one up to ms). */
	public static Intent started(Class<? extends Activity> cls, long ms) {
		Intent[] found = new Intent[1];
		assertTrue("no " + cls.getSimpleName() + " started", until(ms, () -> {
			// Drains every start and keeps the last matching one, so a later start of the same
			// class wins; all other starts are dropped.
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
			}
			return found[0] != null;
		}));
		return found[0];
	}

	/** Logs in on a server of this generation and opens the chat screen of a chat with visitor v1. */
	protected void inChat(Generation g) {
		loggedIn(g);
		v = s.visitor("v1");
		v.requestChat("Hello");
		// The visitor may be stored under its guid or its id, so either one counts.
		assertTrue(until(20000, () -> app.getVisitor(v.guid) != null || app.getVisitor(v.id) != null));
		// what the visitors screen's "accept" sends
		ChatManager.getInstance().acceptChat(v.id, v.guid, new MessageText());
		// The chats tab is shown directly, without waiting for chatMainTabIndex.
		ChatsActivity chats = showTab(ChatsActivity.class);
		ListView list = chats.findViewById(R.id.chats_listview);
		assertTrue("no chat in the list", until(20000, () -> list.getAdapter().getCount() > 0));
		// Tapping the first row makes the app switch the host to tab 1, which show checks.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ui = show(1, ChatUIActivity.class);
	}

	@After
	public void tearDown() {
		// Reversed in place, so screens close newest first and children close before their
		// parents.
		Collections.reverse(opened);
		for (ActivityController<? extends Activity> c : opened) {
			try {
				// Hidden tab screens were already paused by showTab, so only the shown tab and
				// non-tab screens are paused here; every tab screen is paused once.
				if (!tabs.containsValue(c) || c == shown) c.pause();
				c.stop().destroy();
			} catch (RuntimeException ignored) {
				// already finished by the app
			}
		}
		// Resets the ChatManager singleton before the server goes down.
		ChatManager.getInstance().reset();
		// s is null when loggedIn never ran.
		if (s != null) s.stop();
	}

	/** Opens a screen; the chats host's screens get it as their parent, other screens the main screen. */
	protected <T extends Activity> T open(Class<T> cls) {
		ActivityController<T> c = Robolectric.buildActivity(cls, null);
		// Package objects are compared by identity: classes in ChatsActivity's package, such as
		// ChatUIActivity, get host as parent and all others get main. Either may still be null
		// during setup, in which case no parent is set.
		Activity parent = cls.getPackage() == ChatsActivity.class.getPackage() ? host : main;
		if (parent != null) shadowOf(c.get()).setParent(parent);
		opened.add(c.setup());
		return c.get();
	}

	/**
	 * Checks the chats host switched to this tab, then shows that tab's screen as the host does: the
	 * screen shown so far is paused, the tab's screen is created on its first show and resumed later.
	 */
	protected <T extends Activity> T show(int tab, Class<T> cls) {
		// The app sets chatMainTabIndex when it switches tabs.
		assertTrue("tab " + tab + " not shown", until(3000, () -> app.chatMainTabIndex == tab));
		// Set back to -1 so the next show waits for a new switch and does not match this one
		// again.
		app.chatMainTabIndex = -1;
		return showTab(cls);
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T showTab(Class<T> cls) {
		if (shown != null) shown.pause();
		ActivityController<T> c = (ActivityController<T>) tabs.get(cls);
		if (c == null) {
			open(cls);
			// open has just appended this controller as the last entry.
			c = (ActivityController<T>) opened.get(opened.size() - 1);
			tabs.put(cls, c);
		} else {
			c.resume();
		}
		shown = c;
		return c.get();
	}

	/** Runs the main looper until the condition holds (the poll and HTTP answers arrive on other threads). */
	public static boolean until(long ms, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// The main loop runs first, so posted work is done before each check.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			if (holds(condition)) return true;
			// The deadline is checked after the condition, so the condition gets a last look. It
			// returns false instead of failing, so callers can assert either way.
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as not met.
				return false;
			}
		}
	}

	/** The condition; a list the poll thread changed while it was read counts as "not yet". */
	static boolean holds(BooleanSupplier condition) {
		try {
			return condition.getAsBoolean();
		} catch (java.util.ConcurrentModificationException pollChangedIt) {
			// Example: the poll thread adds a chat while the adapter is being counted; the check
			// reads as false and until tries again 50 ms later.
			return false;
		}
	}

	/** Opens the chat screen's "more" menu and taps one of its items. */
	protected void more(int item) {
		ui.findViewById(R.id.chat_more_operate_btn).performClick();
		// The latest dialog is the menu the click just opened.
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(item).performClick();
	}

	/** The last command of this code the app sent, waiting for it up to 10 s. */
	protected StubServer.Cmd sent(int code) {
		assertTrue("no command " + code, until(10000, () -> s.lastCommand(code) != null));
		return s.lastCommand(code);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Texts of the list's rows as shown. */
	protected static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(texts(list.getAdapter().getView(i, null, list)));
		}
		return out;
	}

	protected static String texts(View v) {
		// Views that are INVISIBLE or GONE give an empty string, so hidden labels never show up in
		// a row's text.
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder b = new StringBuilder();
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				String t = texts(g.getChildAt(i));
				// Example: a row with TextViews Bob and online and a GONE label gives Bob|online;
				// empty children add no separator.
				if (!t.isEmpty()) b.append(b.length() > 0 ? "|" : "").append(t);
			}
		}
		return b.toString();
	}

	/** A tap on a row: like a touch, it reaches the item listener only when the row is enabled. */
	protected static void tap(ListView list, int row) {
		// A tap on a disabled row does nothing, without failing.
		if (list.getAdapter().isEnabled(row)) list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}
}
