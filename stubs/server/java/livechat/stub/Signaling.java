/*
 * Runs a loopback WebSocket relay that groups connections into rooms by the chatid value in the
 * request path. On each join it sends every member of that room the new member count. Each text
 * that parses as JSON is recorded in relayed and forwarded to the room's other open members.
 * open() blocks until onStart releases the latch, and connect() opens a Peer over the shared
 * client TLS context, whose received list await() polls every 20 ms.
 */
package livechat.stub;

import com.alibaba.fastjson.JSON;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stub server (stand-in of the app's servers for tests and the start): the call-signaling
 * WebSocket (wss through the stub's TLS front on its one 127.0.0.1 port, path /webrtcSignalingService/signaling.ashx?chatid=...). A room per
 * chatid: on every join all members get {"count":n}; every JSON text is forwarded to the other
 * members. Peer is the visitor's end that tests drive.
 */
public final class Signaling extends WebSocketServer {
	private final Map<String, List<WebSocket>> rooms = new ConcurrentHashMap<>();
	private final CountDownLatch started = new CountDownLatch(1);
	/** every relayed text, "chatid: text" */
	public final List<String> relayed = Collections.synchronizedList(new ArrayList<>());

	private Signaling() {
		super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		setReuseAddr(true);
		setDaemon(true);
	}

	static Signaling open() throws Exception {
		Signaling s = new Signaling();
		s.start();
		if (!s.started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("signaling server did not start");
		return s;
	}

	void shutdown() {
		try { stop(500); } catch (Exception ignored) { }
	}

	private static String room(String resource) {
		int i = resource == null ? -1 : resource.toLowerCase().indexOf("chatid=");
		if (i < 0) return "";
		String r = resource.substring(i + 7);
		int amp = r.indexOf('&');
		return amp < 0 ? r : r.substring(0, amp);
	}

	/** Members of a room. */
	public int members(String chatid) {
		List<WebSocket> l = rooms.get(chatid);
		return l == null ? 0 : l.size();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		String path = handshake.getResourceDescriptor();
		if (!path.toLowerCase().startsWith("/webrtcsignalingservice/signaling.ashx")) {
			conn.close(1008, "unknown path");
			return;
		}
		String room = room(path);
		conn.setAttachment(room);
		List<WebSocket> l = rooms.computeIfAbsent(room, k -> new CopyOnWriteArrayList<>());
		l.add(conn);
		String count = "{\"count\":" + l.size() + "}";
		for (WebSocket w : l) if (w.isOpen()) w.send(count);
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		String room = conn.getAttachment();
		if (room == null) return;
		List<WebSocket> l = rooms.get(room);
		if (l != null) l.remove(conn);
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		String room = conn.getAttachment();
		if (room == null) return;
		try {
			JSON.parse(message);
		} catch (Exception notJson) {
			return; // "ping" and other plain text stay here
		}
		relayed.add(room + ": " + message);
		for (WebSocket w : rooms.getOrDefault(room, Collections.emptyList())) {
			if (w != conn && w.isOpen()) w.send(message);
		}
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	Peer connect(String host, String chatid) {
		try {
			Peer p = new Peer(new URI("wss://" + host + "/webrtcSignalingService/signaling.ashx?chatid=" + chatid));
			p.setSocketFactory(StubServer.clientContext().getSocketFactory());
			if (!p.connectBlocking(10, TimeUnit.SECONDS)) throw new IllegalStateException("signaling connect failed");
			return p;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The visitor's end of a call: sends JSON, keeps what it receives. */
	public static final class Peer extends WebSocketClient {
		private final List<String> received = new CopyOnWriteArrayList<>();

		Peer(URI uri) {
			super(uri);
			setDaemon(true);
		}

		/** Everything received so far, in order. */
		public List<String> received() { return new ArrayList<>(received); }

		/** Waits (real time) for a received text containing the fragment; null on time-out. */
		public String await(String fragment, long ms) {
			long end = System.currentTimeMillis() + ms;
			while (System.currentTimeMillis() < end) {
				for (String s : received) if (s.contains(fragment)) return s;
				try { Thread.sleep(20); } catch (InterruptedException e) { return null; }
			}
			return null;
		}

		@Override public void onOpen(ServerHandshake h) { }
		@Override public void onMessage(String message) { received.add(message); }
		@Override public void onClose(int code, String reason, boolean remote) { }
		@Override public void onError(Exception ex) { }
	}
}
