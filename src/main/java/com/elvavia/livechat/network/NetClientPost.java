package com.elvavia.livechat.network;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP POST on its own thread: construct, then start(). json == true sends the body as
 * application/json, else as a form; noToken == true sends no Authorization header. Results go to
 * the listener as in NetClientGet.
 */
public class NetClientPost extends Thread {
	private final String url;
	private final String body;
	private final boolean json;
	private final boolean noToken;
	private final HttpHeader[] headers;
	private final MessageListener listener;

	public NetClientPost(String url, String body, boolean json, boolean noToken, HttpHeader[] headers, MessageListener listener) {
		this.url = url;
		this.body = body == null ? "" : body;
		this.json = json;
		this.noToken = noToken;
		this.headers = headers;
		this.listener = listener;
	}

	public NetClientPost(String url, String body, boolean json, boolean noToken, MessageListener listener) {
		this(url, body, json, noToken, null, listener);
	}

	public NetClientPost(String url, String body, boolean json, MessageListener listener) {
		this(url, body, json, false, null, listener);
	}

	public NetClientPost(String url, JSONObject body, MessageListener listener) {
		this(url, body == null ? "" : body.toString(), true, false, null, listener);
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		String[] answer;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", json ? "application/json; charset=utf-8"
					: "application/x-www-form-urlencoded");
			if (!noToken) {
				NetClientGet.addToken(conn);
			}
			if (headers != null) {
				for (HttpHeader h : headers) {
					conn.setRequestProperty(h.name, h.value);
				}
			}
			byte[] data = body.getBytes(StandardCharsets.UTF_8);
			conn.setFixedLengthStreamingMode(data.length);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(data);
			}
			answer = NetClientGet.readAnswer(conn);
		} catch (Exception e) {
			answer = new String[] {String.valueOf(e.getMessage()), "0", ""};
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		NetClientGet.deliver(answer, listener);
	}
}
