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

import com.elvavia.livechat.activity.GlobalBean;
import com.elvavia.livechat.activity.LoginActivity;
import com.elvavia.livechat.activity.MainActivity;
import com.livehelp100.livechat.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import PelsaNia.MessageText;
import app.cache.ChatManager;
import livechat.stub.Generation;
import livechat.stub.StubServer;
import livechat.stub.VisitorSide;

import org.junit.After;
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
 * list. Robolectric's TabHost starts no tab activities: the screen a tab switch asks for is opened with
 * show(), after checking that the host switched to that tab.
 */
public abstract class ActionsTestBase {
	/** Robolectric's TabHost has no view for an Intent tab; the app animates the current view on a switch. */
	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowTabHost {
		@RealObject TabHost real;

		@Implementation
		protected View getCurrentView() {
			View v = super.getCurrentView();
			return v != null ? v : real;
		}
	}

	protected StubServer s;
	protected GlobalBean app;
	protected VisitorSide v;
	protected ChatUIActivity ui;
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

	/** Logs in on a server of this generation and opens the chat screen of a chat with visitor v1. */
	protected void inChat(Generation g) {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		s = StubServer.start(g);
		s.setLicence(1001, 365, true);
		app = (GlobalBean) RuntimeEnvironment.getApplication();
		s.pointApp(app);
		LoginActivity login = open(LoginActivity.class);
		((TextView) login.findViewById(R.id.login_email_edit)).setText("alice@example.com");
		((TextView) login.findViewById(R.id.login_password_edit)).setText(s.operator("alice@example.com").password);
		login.findViewById(R.id.login_button).performClick();
		Intent[] toMain = new Intent[1];
		boolean ok = until(30000, () -> {
			for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) toMain[0] = i;
			}
			return toMain[0] != null;
		});
		if (!ok) { System.out.println("REQ " + s.requests() + "\nCMD " + s.commands() + "\nTOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); }
		assertTrue("no main screen", ok);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, toMain[0]).setup();
		opened.add(main);
		open(ChatsMainActivity.class);
		v = s.visitor("v1");
		v.requestChat("Hello");
		assertTrue(until(20000, () -> app.getVisitor(v.guid) != null || app.getVisitor(v.id) != null));
		// what the visitors screen's "accept" sends
		ChatManager.getInstance().acceptAutoInvitation(v.id, v.guid, new MessageText());
		ChatsActivity chats = open(ChatsActivity.class);
		ListView list = chats.findViewById(R.id.chats_listview);
		assertTrue("no chat in the list", until(20000, () -> list.getAdapter().getCount() > 0));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ui = show(1, ChatUIActivity.class);
	}

	@After
	public void tearDown() {
		Collections.reverse(opened);
		for (ActivityController<? extends Activity> c : opened) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already finished by the app
			}
		}
		ChatManager.getInstance().reset();
		if (s != null) s.stop();
	}

	protected <T extends Activity> T open(Class<T> cls) {
		ActivityController<T> c = Robolectric.buildActivity(cls, null).setup();
		opened.add(c);
		return c.get();
	}

	/** Checks the chats host switched to this tab, then shows that tab's screen (a fresh one, as on first show). */
	protected <T extends Activity> T show(int tab, Class<T> cls) {
		assertTrue("tab " + tab + " not shown", until(3000, () -> app.chatMainOperateId == tab));
		app.chatMainOperateId = -1;
		return open(cls);
	}

	/** Runs the main looper until the condition holds (the poll and HTTP answers arrive on other threads). */
	protected static boolean until(long ms, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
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
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder b = new StringBuilder();
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				String t = texts(g.getChildAt(i));
				if (!t.isEmpty()) b.append(b.length() > 0 ? "|" : "").append(t);
			}
		}
		return b.toString();
	}

	protected static void tap(ListView list, int row) {
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}
}
