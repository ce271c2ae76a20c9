package com.elvavia.livechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import livechat.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): starts the stub server, points the app at it through its dedicated-server
 * setting, launches the manifest's launcher activity as a phone would, follows the activities the app
 * starts (the host's part), then prints the screen it reaches with its visible texts and saves a PNG of
 * it. Optional: -Demail=... -Dpassword=... are typed into the login screen and the login button is
 * pressed, as a user would. Skipped by normal test runs (surefire excludes); run with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStart {
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			server.pointApp(app);
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
			launch.setClassName(app.getPackageName(), launcher.activityInfo.name);
			open(launch);
			settle(8000);
			String email = System.getProperty("email");
			if (email != null && top() != null) {
				type("login_email_edit", email);
				type("login_password_edit", System.getProperty("password", ""));
				click("login_button");
				settle(20000);
			}
			report(top());
		} finally {
			server.stop();
		}
	}

	/** Starts an activity the way the system does for an intent addressed to this app. */
	private void open(Intent intent) throws Exception {
		if (intent.getComponent() == null) {
			ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			if (ri == null) {
				System.out.println("(no activity of the app handles " + intent + ")");
				return;
			}
			intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		stack.add(Robolectric.buildActivity(cls, intent).setup());
	}

	/** Runs the main looper for up to ms of real time, starting what the app starts and closing what it finishes. */
	private void settle(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			boolean changed = false;
			for (int i = stack.size() - 1; i >= 0; i--) {
				Activity a = stack.get(i).get();
				Intent next = shadowOf(a).getNextStartedActivity();
				if (next != null) {
					open(next);
					changed = true;
					break;
				}
			}
			for (int i = stack.size() - 1; i >= 0 && !changed; i--) {
				if (stack.get(i).get().isFinishing()) {
					boolean wasTop = i == stack.size() - 1;
					ActivityController<? extends Activity> c = stack.remove(i);
					c.pause().stop().destroy();
					if (wasTop && !stack.isEmpty()) {
						stack.get(stack.size() - 1).start().resume();
					}
					changed = true;
				}
			}
			if (changed) {
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince > 3000) {
				return;
			}
			Thread.sleep(20);
		}
	}

	private Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	private View find(String idName) {
		Activity a = top();
		int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
		return a.findViewById(id);
	}

	private void type(String idName, String text) {
		View v = find(idName);
		if (v instanceof TextView) {
			((TextView) v).setText(text);
		}
	}

	private void click(String idName) {
		View v = find(idName);
		if (v != null) {
			v.performClick();
		}
	}

	private void report(Activity a) throws Exception {
		if (a == null) {
			System.out.println("APP START: no screen");
			return;
		}
		View root = a.getWindow().getDecorView();
		System.out.println("APP START: screen " + a.getClass().getName());
		List<String> texts = new ArrayList<>();
		collect(root, texts);
		for (String t : texts) {
			System.out.println("  | " + t);
		}
		int w = root.getWidth() > 0 ? root.getWidth() : 480;
		int h = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("start.png", new File(buildDir(), "app-start.png").getPath()));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("APP START: picture " + png.getAbsolutePath());
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			CharSequence t = tv.getText();
			boolean secret = tv.getTransformationMethod() instanceof PasswordTransformationMethod;
			if (t != null && t.toString().trim().length() > 0 && !secret) {
				out.add(t.toString().trim());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	/** The build folder (parent of test-classes), where the picture goes unless -Dstart.png is given. */
	private static File buildDir() {
		String cp = System.getProperty("java.class.path", "");
		for (String e : cp.split(File.pathSeparator)) {
			if (e.endsWith("test-classes") || e.endsWith("test-classes" + File.separator)) {
				return new File(e).getParentFile();
			}
		}
		return new File(System.getProperty("java.io.tmpdir"));
	}
}
