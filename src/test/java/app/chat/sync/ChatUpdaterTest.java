package app.chat.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import PelsaNia.MessageText;

import app.cache.ChatManager;
import app.cache.LiveChatListener;
import app.eventbus.ChatEventBus;

import android.content.Intent;

import com.elvavia.livechat.NewProcess;
import com.elvavia.livechat.activity.GlobalBean;
import com.elvavia.livechat.entity.AccountResponse;
import com.elvavia.livechat.entity.ChatFlags;
import com.elvavia.livechat.entity.EventMessage;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import livechat.stub.Generation;
import livechat.stub.StubServer;
import livechat.stub.VisitorSide;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** The poll job as MainActivity runs it: ChatUpdater's tick fills GlobalBean's chat list and tells the screens. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stub server
public class ChatUpdaterTest {
	@Rule public final NewProcess newProcess = new NewProcess();
	private StubServer server;
	private ChatUpdater updater;
	private volatile boolean started;
	private final LiveChatListener loginListener = new LiveChatListener() {
		@Override
		public void onChatStarted(AccountResponse account, ChatFlags flags) {
			started = true;
		}
	};

	@After
	public void tearDown() {
		if (updater != null) {
			updater.stop();
		}
		ChatManager.getInstance().removeListener(loginListener);
		server.stop();
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	private boolean broadcastSent(String action) {
		// a copy: the poll thread may still be sending
		for (Intent intent : new ArrayList<>(shadowOf(GlobalBean.getInstance()).getBroadcastIntents())) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	/** Logs in as LoginActivity does, starts the tick as MainActivity does and accepts v1's chat request. */
	private VisitorSide chatWithFirstVisitor() throws InterruptedException {
		server = StubServer.start(Generation.V9);
		server.setLicence(1001, 365, true);
		GlobalBean bean = GlobalBean.getInstance();
		bean.isChatServer9OrLater = true;
		ChatManager chatManager = ChatManager.getInstance();
		chatManager.addListener(loginListener);
		chatManager.restoreSession(new String[] {server.base() + "/livechathandler3.ashx?siteId=1001"}, 0);
		chatManager.login(1001, "alice@example.com", "Alice#2024", "", "", "0",
				bean.getVersionId(), new MessageText(), false);
		waitFor("login", () -> started);
		bean.isLogin = true;
		updater = new ChatUpdater(bean);
		updater.start(true);

		VisitorSide visitor = server.visitor("v1");
		visitor.requestChat();
		chatManager.acceptChat(visitor.id, visitor.guid, new MessageText());
		waitFor("the chat in GlobalBean", () -> bean.getChat(visitor.guid) != null);
		return visitor;
	}

	@Test
	public void aPollBringsTheVisitorsMessageIntoTheChatAndTellsTheChatList() throws Exception {
		VisitorSide visitor = chatWithFirstVisitor();
		GlobalBean bean = GlobalBean.getInstance();
		visitor.say("Do you ship to Canada?");
		waitFor("the visitor's line", () -> "Do you ship to Canada?".equals(bean.getChat(visitor.guid).getLastMsg()));

		// the screens are told after the line is stored, on the poll's thread
		waitFor("both chat screens told", () -> broadcastSent("com.elvavia.livechat.chats.updateUI")
				&& broadcastSent("com.elvavia.livechat.chatting.updateUI"));
		assertEquals(1, bean.getChat(visitor.guid).getChatStatus());
	}

	@Test
	public void aLineForAChatNoLongerInTheListStillTellsTheChatScreen() throws Exception {
		VisitorSide visitor = chatWithFirstVisitor();
		GlobalBean bean = GlobalBean.getInstance();
		// as the chat screen drops a chat from the list (ChatUIActivity.removeChatFromListByGuid)
		bean.chatList.remove(bean.getChat(visitor.guid));
		shadowOf(bean).clearBroadcastIntents();
		visitor.say("Are you still there?");
		waitFor("the chat screen told", () -> broadcastSent("com.elvavia.livechat.chatting.updateUI"));
	}

	@Test
	public void aBotAnswerWithoutRelatedQuestionsKeepsItsMessage() throws Exception {
		VisitorSide visitor = chatWithFirstVisitor();
		visitor.post(362, "{\"Message\":\"We ship worldwide.\"}", "Bot");
		waitFor("the bot's answer", () -> new ArrayList<>(GlobalBean.getInstance().getChat(visitor.guid).getChatContent()).stream()
				.anyMatch(m -> "We ship worldwide.".equals(m.getContent())));
	}

	@Test
	public void theFirstForegroundTickAfterTheBackgroundRefreshesTheToken() throws Exception {
		chatWithFirstVisitor();
		GlobalBean bean = GlobalBean.getInstance();
		bean.setPortalPath(server.base());
		bean.isBackground = true;
		Thread.sleep(3000); // a tick (every 2.5 s) sees the app in the background
		bean.isBackground = false;
		waitFor("the token refresh", () -> server.requests().stream().anyMatch(r -> r.contains("/jwttoken/refresh")));
	}

	public static class CallWatcher {
		volatile EventMessage request;

		@Subscribe
		public void onEvent(EventMessage event) {
			if (event.getMsgId() == EventMessage.MsgId.enumVisitorAudioChatRequest) {
				request = event;
			}
		}
	}

	@Test
	public void aCallRequestAfterTheLoginRingsOnTheAppsEventBus() throws Exception {
		VisitorSide visitor = chatWithFirstVisitor();
		CallWatcher watcher = new CallWatcher();
		ChatEventBus.getInstance().register(watcher);
		try {
			visitor.requestAudio();
			waitFor("the call request event", () -> watcher.request != null);
			assertEquals(GlobalBean.getInstance().getChat(visitor.guid), watcher.request.getPayload());
		} finally {
			ChatEventBus.getInstance().unregister(watcher);
		}
	}
}
