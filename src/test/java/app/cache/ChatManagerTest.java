package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import PelsaNia.MessageText;

import com.elvavia.livechat.NewProcess;
import com.elvavia.livechat.activity.GlobalBean;
import com.elvavia.livechat.entity.AccountResponse;
import com.elvavia.livechat.entity.ChatFlags;
import com.elvavia.livechat.entity.ChatMessage;
import com.elvavia.livechat.network.NetClient;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import livechat.stub.Generation;
import livechat.stub.StubServer;
import livechat.stub.VisitorSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** The chat-server jobs through ChatManager as the screens and ChatUpdater call it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stub server
public class ChatManagerTest {
	@Rule public final NewProcess newProcess = new NewProcess();
	static class Recorder extends LiveChatListener {
		final List<String> events = new CopyOnWriteArrayList<>();
		final List<ChatMessage> messages = new CopyOnWriteArrayList<>();
		volatile int syncs;

		@Override public void onChatStarted(AccountResponse account, ChatFlags flags) { events.add("started"); }
		@Override public void onChatStartFailed(int code, String message, AccountResponse account) { events.add("startFailed " + code); }
		@Override public void onError(int code, String message) { events.add("error " + code); }
		@Override public void onSyncFinished() { syncs++; }
		@Override public void showSessions(Vector list) {
			for (Object o : list) {
				messages.add((ChatMessage) o);
			}
		}
	}

	private StubServer server;
	private ChatManager chatManager;
	private final Recorder recorder = new Recorder();

	@Before
	public void setUp() {
		server = StubServer.start(Generation.V9);
		server.setLicence(1001, 365, true);
		GlobalBean.getInstance().isChatServer9OrLater = true;
		chatManager = ChatManager.getInstance();
		chatManager.addListener(recorder);
	}

	@After
	public void tearDown() {
		chatManager.removeListener(recorder);
		server.stop();
	}

	private String handler() {
		return server.base() + "/livechathandler3.ashx?siteId=1001";
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** LoginActivity's chat-server login (9-argument form, command 600). */
	private void logIn() throws InterruptedException {
		chatManager.login(1001, "alice@example.com", "Alice#2024", "", "", "0",
				GlobalBean.getInstance().getVersionId(), new MessageText(), false);
		waitFor("login event", () -> recorder.events.contains("started"));
	}

	/** ChatUpdater's greeting tick (131 + 115 + 146); repeated while a request is still in flight. */
	private void poll() throws InterruptedException {
		int before = recorder.syncs;
		long end = System.currentTimeMillis() + 10000;
		while (recorder.syncs == before) {
			assertTrue("no sync answer", System.currentTimeMillis() < end);
			chatManager.requestSync();
			Thread.sleep(150);
		}
	}

	/** Visitor v1 asks for a chat and the operator accepts it (104), as VisitorsActivity does. */
	private VisitorSide acceptedChat() throws InterruptedException {
		VisitorSide visitor = server.visitor("v1");
		visitor.requestChat();
		poll();
		chatManager.acceptChat(visitor.id, visitor.guid, new MessageText());
		waitFor("accepted", () -> visitor.status() == VisitorSide.CHATTING);
		poll();
		return visitor;
	}

	@Test
	public void logsInThroughTheStandbyHostAndRaisesTheLoginEvent() throws Exception {
		NetClient.loginDate = null;
		// the first host refuses connections; the client goes on to the next one
		chatManager.restoreSession(new String[] {"https://127.0.0.1:1/livechathandler3.ashx?siteId=1001", handler()}, 0);
		logIn();
		assertEquals(server.operator("alice@example.com").id, chatManager.getSessionId());
		assertNotNull(chatManager.getSelf());
		assertNotNull("the login date lets incoming calls ring", NetClient.loginDate);
		assertTrue(server.loggedInOperators().contains("alice@example.com"));
	}

	@Test
	public void theChatMarkerKeepsAPolledLineFromComingTwice() throws Exception {
		chatManager.restoreSession(new String[] {handler()}, 0);
		logIn();
		VisitorSide visitor = acceptedChat();
		visitor.say("Where is my parcel?");
		for (int i = 0; i < 20 && recorder.messages.stream().noneMatch(m -> "Where is my parcel?".equals(m.text)); i++) {
			poll();
		}
		ChatMessage line = recorder.messages.stream().filter(m -> "Where is my parcel?".equals(m.text)).findFirst().get();
		assertEquals(50, line.type);
		assertEquals(visitor.guid, line.idText);
		// the next poll carries the chat's marker (latest message guid), so the line does not come again
		int seen = recorder.messages.size();
		poll();
		poll();
		assertEquals(seen, recorder.messages.size());
	}

	@Test
	public void aTypedTextReachesTheServerAsAgentSendText() throws Exception {
		chatManager.restoreSession(new String[] {handler()}, 0);
		logIn();
		VisitorSide visitor = acceptedChat();
		// ChatUIActivity's send button
		chatManager.sendText(visitor.id, visitor.guid, "Your parcel ships today", new MessageText());
		StubServer.Cmd cmd = server.awaitCommand(102, 10000);
		assertNotNull("no agentSendText", cmd);
		assertEquals("Your parcel ships today", cmd.args);
		waitFor("visitor sees it", () -> visitor.operatorTexts().contains("Your parcel ships today"));
	}

	@Test
	public void aFailedRequestReportsItsErrorCode() throws Exception {
		chatManager.restoreSession(new String[] {"https://127.0.0.1:1/livechathandler3.ashx?siteId=1001"}, 0);
		chatManager.login(1001, "alice@example.com", "Alice#2024", "", "", "0", "9.0", new MessageText(), false);
		waitFor("error 12", () -> recorder.events.contains("error 12"));
		assertTrue(recorder.events.contains("startFailed 12"));
	}
}
