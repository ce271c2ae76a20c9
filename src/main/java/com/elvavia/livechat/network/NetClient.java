package com.elvavia.livechat.network;

import PelsaNia.ChatState;
import PelsaNia.PollResponse;
import PelsaNia.VisitorSnapshot;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * The chat-server client under ServerConnection. send() posts the request's JSON to the handler
 * URLs in order (main first) on its own thread; the first 2xx answer is parsed and handed to
 * onMessage with this client as sender. When no host answers, onError(12, text) is called.
 */
public class NetClient {
	/**
	 * Time of the last successful chat-server login (also set by the login screens when they start
	 * one); incoming call requests older than it do not ring.
	 */
	public static Date loginDate;

	private final String[] hosts;
	private final int port;
	private final NetworkEventListener listener;
	private volatile boolean stopped = false;

	public NetClient(String[] hosts, int port, NetworkEventListener listener) {
		this.hosts = hosts;
		this.port = port;
		this.listener = listener;
	}

	public void stop() {
		stopped = true;
	}

	public void send(ChatState request) {
		final String body = request.toJson();
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				post(body);
			}
		});
		worker.setDaemon(true);
		worker.start();
	}

	private void post(String body) {
		String error = "No chat server";
		if (hosts != null) {
			for (String host : hosts) {
				if (host == null || host.length() == 0) {
					continue;
				}
				HttpURLConnection conn = null;
				try {
					URL url = new URL(host);
					if (port > 0 && url.getPort() < 0) {
						url = new URL(url.getProtocol(), url.getHost(), port, url.getFile());
					}
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(40000);
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					NetClientGet.addToken(conn);
					byte[] data = body.getBytes(StandardCharsets.UTF_8);
					conn.setFixedLengthStreamingMode(data.length);
					try (OutputStream out = conn.getOutputStream()) {
						out.write(data);
					}
					int status = conn.getResponseCode();
					if (status < 200 || status > 299) {
						error = "HTTP " + status;
						continue;
					}
					String answer;
					try (InputStream in = conn.getInputStream()) {
						ByteArrayOutputStream buf = new ByteArrayOutputStream();
						byte[] chunk = new byte[8192];
						int n;
						while ((n = in.read(chunk)) > 0) {
							buf.write(chunk, 0, n);
						}
						answer = new String(buf.toByteArray(), StandardCharsets.UTF_8);
					}
					if (!stopped) {
						PollResponse response = PollResponse.parse(answer);
						markLogin(response);
						listener.onMessage(response, this);
					}
					return;
				} catch (Exception e) {
					error = String.valueOf(e.getMessage());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}
		if (!stopped) {
			listener.onError(12, error);
		}
	}

	/**
	 * A login event (100, 167, 501, 600) with status 0 in an accepted batch starts a new session.
	 */
	private static void markLogin(PollResponse response) {
		if (response.code != 0 || response.events == null) {
			return;
		}
		for (Object item : response.events) {
			VisitorSnapshot event = (VisitorSnapshot) item;
			if ((event.type == 100 || event.type == 167 || event.type == 501 || event.type == 600) && event.status == 0) {
				loginDate = new Date();
			}
		}
	}
}
