/*
 * Serves one fixed JSON answer from a local JDK HttpServer, sends a request through
 * ServerConnection, and logs every callback by name. Each ChatCallback call goes through a
 * reflection proxy that logs the method name and forwards the call to a real ChatSessionClient.
 * That client's ChatEventListener is itself a logging proxy, so one list records both layers in
 * call order. The test polls until the last expected call appears, then compares the whole log.
 */
package com.elvavia.livechat.network;

import static org.junit.Assert.assertEquals;

import app.cache.ChatEventListener;
import app.cache.ChatSessionClient;
import com.elvavia.livechat.NewProcess;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import PelsaNia.MessageText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A chat-server answer the stub never gives: a 103 without a code plan and a 214 without a wrap-up list
 * reach their callbacks (plan and list null) and the session client, not error 12.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {
	@Rule public final NewProcess newProcess = new NewProcess();
	private HttpServer http;

	@After
	public void tearDown() {
		if (http != null) http.stop(0);
	}

	@Test
	public void eventsWithoutTheirListsReachTheirCallbacks() throws Exception {
		// Event 103 carries only a, b and g, and event 214 only a and b. Event 207 follows them,
		// so its calls show that parsing went on past both.
		byte[] answer = "{\"c\":0,\"o\":[{\"a\":103,\"b\":1,\"g\":\"guid-1\"},{\"a\":214,\"b\":2},{\"a\":207,\"b\":3}]}"
				.getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system choose a free port, which is read back later through
		// getAddress().getPort().
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			// Every request path gets the same answer, sent with its exact byte length.
			x.sendResponseHeaders(200, answer.length);
			x.getResponseBody().write(answer);
			x.close();
		});
		http.start();
		// A copy-on-write list, because the proxies add entries from the connection's side while
		// the wait loop reads the list.
		List<String> calls = new CopyOnWriteArrayList<>();
		ChatSessionClient client = new ChatSessionClient((ChatEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ChatEventListener.class}, (p, m, a) -> {
					// Listener calls are logged with their arguments, e.g. onVisitorInfo[0,
					// guid-1, null]. Returning null works only while the listener's methods are
					// void or return objects.
					calls.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
					return null;
				}));
		ChatCallback callback = (ChatCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ChatCallback.class},
				(p, m, a) -> {
					calls.add(m.getName());
					try {
						// Unwrapping InvocationTargetException rethrows the client's own exception
						// to ServerConnection, not a reflection wrapper.
						return m.invoke(client, a);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
		new ServerConnection(new String[] {"http://127.0.0.1:" + http.getAddress().getPort() + "/"}, 0, callback)
				.sendRequest(207, "", new Vector(), new Vector(), new MessageText());
		// Waits at most 200 × 50 ms = 10 s. On timeout, the assertion below reports the partial
		// log.
		for (int i = 0; i < 200 && !calls.contains("onMessagesRead"); i++) Thread.sleep(50);
		// The null third argument of onVisitorInfo shows the missing plan arrived as null, not as
		// an error.
		assertEquals("[onVisitorInfoReceived, onVisitorInfo[0, guid-1, null], onUnfinishedWrapupsLoaded, onMessageRead, onMessagesRead]",
				calls.toString());
	}
}
