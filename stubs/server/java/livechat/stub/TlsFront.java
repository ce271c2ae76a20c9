package livechat.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

/**
 * Stub server (stand-in of the app's servers for tests and the start): the one HTTPS address
 * https://127.0.0.1:port. It ends TLS with the stub's certificate and hands each connection to the
 * plain HTTP server, or, for a WebSocket upgrade, to the signaling server, so portal, routers,
 * chat server and signaling share one host as they would on a real deployment.
 */
final class TlsFront {
	private final ServerSocket server;
	private final int httpPort;
	private final int wsPort;
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();

	TlsFront(SSLContext ctx, int httpPort, int wsPort) throws IOException {
		this.httpPort = httpPort;
		this.wsPort = wsPort;
		server = ctx.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(this::acceptLoop, "stub-tls-front");
	}

	int port() {
		return server.getLocalPort();
	}

	void close() {
		try { server.close(); } catch (IOException ignored) { }
		for (Socket s : open) closeQuietly(s);
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				open.add(s);
				daemon(() -> serve(s), "stub-tls-conn");
			} catch (IOException e) {
				if (server.isClosed()) return;
			}
		}
	}

	private void serve(Socket client) {
		Socket back = null;
		try {
			InputStream in = client.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int b, last4 = 0;
			while ((b = in.read()) >= 0) {
				head.write(b);
				last4 = (last4 << 8) | b;
				if (last4 == 0x0d0a0d0a || head.size() > 65536) break;
			}
			if (head.size() == 0) return;
			String h = head.toString(StandardCharsets.ISO_8859_1).toLowerCase();
			boolean ws = h.contains("\nupgrade: websocket") || h.contains("\nupgrade:websocket");
			back = new Socket(InetAddress.getLoopbackAddress(), ws ? wsPort : httpPort);
			open.add(back);
			back.setTcpNoDelay(true);
			OutputStream bo = back.getOutputStream();
			bo.write(head.toByteArray());
			bo.flush();
			final Socket fb = back;
			daemon(() -> pump(in, bo, client, fb), "stub-tls-up");
			pump(back.getInputStream(), client.getOutputStream(), client, back);
		} catch (IOException e) {
			closeQuietly(client);
			if (back != null) closeQuietly(back);
		}
	}

	private void pump(InputStream in, OutputStream out, Socket a, Socket b) {
		byte[] buf = new byte[16384];
		try {
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (IOException ignored) {
			// either side went away
		} finally {
			closeQuietly(a);
			closeQuietly(b);
		}
	}

	private void closeQuietly(Socket s) {
		open.remove(s);
		try { s.close(); } catch (IOException ignored) { }
	}
}
