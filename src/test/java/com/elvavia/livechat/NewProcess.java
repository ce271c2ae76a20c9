package com.elvavia.livechat;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.rules.ExternalResource;

/**
 * Each test runs as in a new app process. Robolectric gives every test a new Application but keeps the
 * loaded classes, so the app's singletons and static flags would carry one test's state (listeners, session,
 * the old Application) into the next: they are dropped after each test. EventBus is new before each test:
 * Robolectric empties the main looper between tests, which can leave EventBus's main-thread poster busy for
 * good (no MAIN event delivered any more).
 */
public class NewProcess extends ExternalResource {
	private static final String[] SINGLETONS = {"app.cache.ChatManager", "app.cache.TokenManager",
			"app.cache.LoginManager", "app.cache.GlobalApi", "app.cache.DataCache", "app.cache.ChatHistoryLoader",
			"app.cache.ChatHistoryApi", "app.util.ActivityStack", "app.util.ChatEventListener",
			"app.util.SignalingManager", "app.util.KeyValueStore", "com.elvavia.livechat.activity.MainActivity",
			"com.elvavia.livechat.activity.SSOLoginSecondStepActivity",
			"com.elvavia.livechat.activity.chats.ChatsMainActivity",
			"com.elvavia.livechat.activity.visitors.VisitorsMainActivity",
			"com.elvavia.livechat.activity.preference.PreferenceMainActivity"};

	@Override
	protected void before() {
		set("org.greenrobot.eventbus.EventBus", "defaultInstance", null);
	}

	@Override
	protected void after() {
		app.cache.ChatManager.getInstance().reset();
		singletons();
		set("app.evronex.FloatChatController", "floatShown", false);
		set("app.evronex.FloatChatController", "callVisible", false);
		set("app.evronex.ClickGuard", "lastClickTime", -800L);
		set("com.elvavia.livechat.activity.chats.ChatAudioActivity", "type", 0);
		set("com.elvavia.livechat.activity.chats.ChatAudioActivity", "isReturnActivity", false);
		set("com.elvavia.livechat.activity.chats.ChatVideoActivity", "isReturnActivity", false);
		set("app.util.BotRegistry", "botNames", null);
		set("app.util.BotRegistry", "loaded", false);
	}

	/** The app's singletons (and the screens' own-instance holders) start empty, as in a new process. */
	public static void singletons() {
		for (String name : SINGLETONS) {
			try {
				Class<?> c = Class.forName(name);
				for (Field f : c.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
						f.setAccessible(true);
						f.set(null, null);
					}
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static void set(String cls, String field, Object value) {
		try {
			Field f = Class.forName(cls).getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
