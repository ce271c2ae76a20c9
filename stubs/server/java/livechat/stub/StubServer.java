package livechat.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Stub server: an in-process stand-in of the app's servers (OPS and OneVue routers, portal, chat
 * server, call signaling) for tests and the start. It serves HTTPS (and WSS) on one 127.0.0.1 port
 * with the self-signed certificate in stubs/server/resources; its state is seeded from
 * livechat-stub-data.json and every answer is computed from that state and from what the app sent.
 * API for test writers: /work/tools/server-for-tests.md.
 */
public final class StubServer {
	static final String KEYSTORE = "/livechat-stub.p12";
	static final char[] KEYSTORE_PASS = "stubpass".toCharArray();
	static final String DATA = "/livechat-stub-data.json";
	public static final String ZERO_GUID = "00000000-0000-0000-0000-000000000000";

	// ---------------------------------------------------------------- model

	/** A site and its settings. */
	public static final class Site {
		public final int id;
		public final String name;
		final JSONObject seed;
		final List<Department> departments = new ArrayList<>();
		final List<JSONObject> tickets = new ArrayList<>();
		/** licence: refused until a test calls setLicence */
		int licenceDays = 0;
		boolean licenceBilling = false;
		/** trialPeriodReminderDays of the licence answers */
		public volatile int trialReminderDays = 3;
		int visitorStamp = 1;
		int nextChatId = 3001;
		int nextTicket = 6001;
		/** install-code mails sent: "email;text;name" */
		public final List<String> installCodeMails = Collections.synchronizedList(new ArrayList<>());
		/** site settings sent with the login (ChatSystemConfig named keys); tests may change them */
		public final JSONObject settings = new JSONObject(true);
		/** IP-unblock request mails sent (email addresses) */
		public final List<String> unblockMails = Collections.synchronizedList(new ArrayList<>());

		Site(JSONObject seed) {
			this.seed = seed;
			this.id = seed.getIntValue("id");
			this.name = seed.getString("name");
			for (Object o : seed.getJSONArray("departments")) {
				JSONObject d = (JSONObject) o;
				departments.add(new Department(d.getString("id"), d.getString("name"), d.getJSONArray("operators").toJavaList(String.class)));
			}
			for (Object o : seed.getJSONArray("tickets")) tickets.add((JSONObject) o);
			for (String k : new String[]{"online", "transferEnabled", "attachTicketEnabled", "canJoin", "canInvite", "autoWrapup"}) settings.put(k, true);
			settings.put("hideSimulate", false);
			settings.put("hideInstallCode", false);
			JSONObject extra = seed.getJSONObject("settings");
			if (extra != null) settings.putAll(extra);
		}

		public int licenceDaysLeft() { return licenceDays; }
		public boolean licenceHasBilling() { return licenceBilling; }
		boolean licenceValid() { return licenceDays > 0; }
		JSONArray codePlans() { return seed.getJSONArray("codePlans"); }
		JSONObject codePlan(String id) {
			for (Object o : codePlans()) if (((JSONObject) o).getString("id").equals(id)) return (JSONObject) o;
			return null;
		}
	}

	static final class Department {
		final String id, name;
		final List<String> operatorEmails;
		Department(String id, String name, List<String> ops) { this.id = id; this.name = name; this.operatorEmails = ops; }
	}

	/** An operator account; tests may set the public flags (IP block, password expiry, captcha, 2FA). */
	public static final class Operator {
		public final String id;
		public final String email;
		public final String name;
		public final boolean admin;
		public final List<Integer> siteIds;
		public final JSONObject permissions;
		/** plain password (for typing in tests); hash kept alongside */
		public volatile String password;
		volatile String passwordHash;
		public volatile boolean ipBlocked;
		public volatile boolean ipBlockedByAdmin;
		public volatile boolean passwordExpired;
		public volatile boolean passwordWillExpire;
		public volatile boolean captchaRequired;
		public volatile String captchaAnswer;
		public volatile boolean twoFactor;
		/** X2 login answers "isNeed2faSetup" while true (the operator must set 2FA up first). */
		public volatile boolean twoFactorSetupRequired;
		public volatile String twoFactorCode;
		/** 2FA tries left before the account locks */
		public volatile int twoFactorRetries = 5;
		/** "online", "away" or "offline"; set by the app's login/143 commands */
		public volatile String status;
		public volatile boolean loggedIn;
		/** last 126 (preferences) payload */
		public volatile String preferences;
		public volatile String pushToken;
		public volatile boolean notifyPush;
		public volatile int timeoutSeconds;
		final Map<String, Integer> cannedUse = new ConcurrentHashMap<>();

		Operator(JSONObject o) {
			id = o.getString("id");
			email = o.getString("email");
			name = o.getString("name");
			admin = o.getBooleanValue("admin");
			siteIds = o.getJSONArray("sites").toJavaList(Integer.class);
			permissions = o.getJSONObject("permissions");
			password = o.getString("password");
			passwordHash = sha256(password);
			twoFactor = o.getBooleanValue("twoFactor");
			twoFactorCode = o.getString("twoFactorCode");
			captchaAnswer = o.getString("captchaAnswer");
			status = o.getString("status");
		}

		/** how often the app used a canned message (216) */
		public int cannedUses(String cannedId) { return cannedUse.getOrDefault(cannedId, 0); }
		boolean passwordMatches(String sent) {
			return sent != null && (sent.equalsIgnoreCase(passwordHash) || sent.equals(password));
		}
	}

	/** One chat line, as the chat server keeps it. */
	public static final class Msg {
		public final int seq;
		public final int type;
		/** the message text ("b" on the wire) */
		public final String text;
		/** the sender name ("c" on the wire) */
		public final String sender;
		public final long time;
		public final String guid;
		Msg(int seq, int type, String text, String sender, long time) {
			this.seq = seq; this.type = type; this.text = text; this.sender = sender; this.time = time;
			this.guid = UUID.randomUUID().toString();
		}
		@Override public String toString() { return type + ":" + sender + ":" + text; }
	}

	/** One chat-server entry the app sent. */
	public static final class Cmd {
		public final int code;
		public final String target;
		public final String args;
		public final String text;
		public final int seq;
		public final int siteId;
		public final String operatorEmail;
		public final long time = System.currentTimeMillis();
		Cmd(int code, String target, String args, String text, int seq, int siteId, String operatorEmail) {
			this.code = code; this.target = target; this.args = args; this.text = text; this.seq = seq;
			this.siteId = siteId; this.operatorEmail = operatorEmail;
		}
		@Override public String toString() { return code + " a=" + target + " b=" + args + " c=" + text; }
	}

	/** A chat-server session of a logged-in operator. */
	static final class Session {
		final String key = UUID.randomUUID().toString();
		final Operator op;
		final Site site;
		int maxSeq;
		volatile boolean ended;
		/** 1001 when another login took over, 5 when expired */
		volatile int endCode;
		Session(Operator op, Site site) { this.op = op; this.site = site; }
	}

	/** Token the portal minted. */
	static final class Token {
		final String value;
		final Operator op;
		final int siteId;
		final String kind;
		Token(String kind, Operator op, int siteId) {
			this.kind = kind; this.op = op; this.siteId = siteId;
			this.value = kind + "." + UUID.randomUUID().toString().replace("-", "");
		}
	}

	// ---------------------------------------------------------------- state

	final Generation generation;
	final Map<Integer, Site> sites = new LinkedHashMap<>();
	final Map<String, Operator> operators = new LinkedHashMap<>();
	final Map<String, VisitorSide> visitors = new LinkedHashMap<>();
	final Map<String, Session> sessions = new ConcurrentHashMap<>();
	final Map<String, Token> tokens = new ConcurrentHashMap<>();
	final List<Cmd> commands = Collections.synchronizedList(new ArrayList<>());
	final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	/** when set, the portal's token refresh (api/global/jwttoken/refresh) answers this body and no token */
	public volatile String refreshReply;
	/** call logs the app uploaded (Base64 text) */
	public final List<String> callLogs = Collections.synchronizedList(new ArrayList<>());
	final AtomicInteger visitorIds = new AtomicInteger(2100);
	private HttpServer http;
	private TlsFront front;
	private ExecutorService pool;
	Signaling signaling;
	private String base;

	private StubServer(Generation g) {
		this.generation = g;
		JSONObject data = JSON.parseObject(readResource(DATA));
		for (Object o : data.getJSONArray("operators")) {
			Operator op = new Operator((JSONObject) o);
			operators.put(op.email.toLowerCase(), op);
		}
		for (Object o : data.getJSONArray("sites")) {
			Site s = new Site((JSONObject) o);
			sites.put(s.id, s);
			for (Object v : s.seed.getJSONArray("visitors")) {
				VisitorSide vs = new VisitorSide(this, s, (JSONObject) v);
				visitors.put(vs.key, vs);
			}
		}
	}

	/** Starts the newest generation (X2). */
	public static StubServer start() {
		return start(Generation.X2);
	}

	/** Starts a server on a free 127.0.0.1 port; also makes this JVM trust it. */
	public static StubServer start(Generation g) {
		trustInThisJvm();
		StubServer s = new StubServer(g);
		try {
			s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			s.pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server-http");
				t.setDaemon(true);
				return t;
			});
			s.http.setExecutor(s.pool);
			s.http.createContext("/", new Http(s));
			s.http.start();
			s.signaling = Signaling.open();
			s.front = new TlsFront(serverContext(), s.http.getAddress().getPort(), s.signaling.getPort());
			s.base = "https://127.0.0.1:" + s.front.port();
		} catch (Exception e) {
			s.stop();
			throw new IllegalStateException("stub server failed to start", e);
		}
		return s;
	}

	public void stop() {
		if (front != null) front.close();
		if (http != null) http.stop(0);
		if (pool != null) pool.shutdownNow();
		if (signaling != null) signaling.shutdown();
	}

	/** https://127.0.0.1:port of portal, routers and chat server. */
	public String base() { return base; }
	public int port() { return front.port(); }
	/** The signaling host (wss): the same https://127.0.0.1:port as everything else. */
	public String signalingBase() { return base; }
	public Generation generation() { return generation; }

	/**
	 * Points the app at this server the way DedicatedServerActivity does: live_chat_share
	 * dedicatedServerMode=true, dedicatedServerAddress and dedicatedStandbyServerAddress = base().
	 */
	public void pointApp(android.content.Context context) {
		context.getSharedPreferences("live_chat_share", android.content.Context.MODE_PRIVATE).edit()
				.putBoolean("dedicatedServerMode", true)
				.putString("dedicatedServerAddress", base)
				.putString("dedicatedStandbyServerAddress", base)
				.commit();
	}

	// ---------------------------------------------------------------- test API: data and state

	public Site site(int id) { return sites.get(id); }
	public List<Site> sites() { return new ArrayList<>(sites.values()); }
	public Operator operator(String email) { return email == null ? null : operators.get(email.toLowerCase()); }
	public List<Operator> operators() { return new ArrayList<>(operators.values()); }
	public VisitorSide visitor(String key) { return visitors.get(key); }

	/** The only way to get past the licence check: sets a site's licence. */
	public synchronized void setLicence(int siteId, int daysLeft, boolean hasBillingInfo) {
		Site s = sites.get(siteId);
		s.licenceDays = daysLeft;
		s.licenceBilling = hasBillingInfo;
	}

	/** A new visitor arriving on a page of a site. */
	public synchronized VisitorSide newVisitor(int siteId, String name, String country, String url, String title) {
		Site s = sites.get(siteId);
		int id = visitorIds.incrementAndGet();
		JSONObject seed = new JSONObject();
		seed.put("key", "n" + id);
		seed.put("id", id);
		seed.put("guid", UUID.randomUUID().toString());
		seed.put("name", name);
		seed.put("email", "");
		seed.put("country", country);
		seed.put("countryName", country.toUpperCase());
		seed.put("city", "");
		seed.put("ip", "203.0.113." + (id % 250));
		seed.put("browser", "Chrome 120");
		seed.put("os", "Android 14");
		seed.put("language", "en");
		seed.put("url", url);
		seed.put("title", title);
		seed.put("referrer", "");
		seed.put("department", s.departments.isEmpty() ? "" : s.departments.get(0).id);
		seed.put("codePlan", s.codePlans().isEmpty() ? "" : s.codePlans().getJSONObject(0).getString("id"));
		VisitorSide v = new VisitorSide(this, s, seed);
		visitors.put(v.key, v);
		s.visitorStamp++;
		v.version = s.visitorStamp;
		notifyAll();
		return v;
	}

	/** Every chat-server entry the app sent, in order. */
	public List<Cmd> commands() { synchronized (commands) { return new ArrayList<>(commands); } }

	/** The last entry with this action code, or null. */
	public Cmd lastCommand(int code) {
		synchronized (commands) {
			for (int i = commands.size() - 1; i >= 0; i--) if (commands.get(i).code == code) return commands.get(i);
		}
		return null;
	}

	/** Waits (real time) until an entry with this code arrives after the call; null on time-out. */
	public Cmd awaitCommand(int code, long ms) {
		int start = commands.size();
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			synchronized (commands) {
				for (int i = start; i < commands.size(); i++) if (commands.get(i).code == code) return commands.get(i);
			}
			try { Thread.sleep(20); } catch (InterruptedException e) { return null; }
		}
		return null;
	}

	/** "METHOD /path?query" of every HTTP request, in order. */
	public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

	/** Open chat-server sessions (logged-in operators). */
	public synchronized List<String> loggedInOperators() {
		List<String> r = new ArrayList<>();
		for (Session s : sessions.values()) if (!s.ended) r.add(s.op.email);
		return r;
	}

	/** A call-back link as the SSO page sends it after a successful sign-in of this operator. */
	public String ssoCallbackUrl(String email, int siteId) {
		Operator op = operator(email);
		Token t = mint("sso", op, siteId);
		return Http.SSO_SCHEME + "://sso?actionType=login&loginSuccess=true&email=" + Http.enc(op.email) + "&uuid=" + t.value;
	}

	// ---------------------------------------------------------------- helpers

	Token mint(String kind, Operator op, int siteId) {
		Token t = new Token(kind, op, siteId);
		tokens.put(t.value, t);
		return t;
	}

	Token token(String value, String kind) {
		if (value == null) return null;
		Token t = tokens.get(value);
		// an SSO sign-in code also serves as a JWT (the X2 SSO flow keeps it as its token)
		return t != null && (kind == null || t.kind.equals(kind) || ("jwt".equals(kind) && t.kind.equals("sso"))) ? t : null;
	}

	/** Ends the operator's live chat-server session; its next poll is answered with this code (5 expired, 1001 taken over). */
	public void endSession(String email, int code) {
		for (Session s : sessions.values()) {
			if (s.op.email.equalsIgnoreCase(email) && !s.ended) {
				s.ended = true;
				s.endCode = code;
			}
		}
	}

	Session liveSessionOf(Operator op) {
		for (Session s : sessions.values()) if (s.op == op && !s.ended) return s;
		return null;
	}

	VisitorSide findVisitor(Site site, String idOrGuid) {
		if (idOrGuid == null) return null;
		for (VisitorSide v : visitors.values()) {
			if (v.site != site) continue;
			if (idOrGuid.equals(String.valueOf(v.id)) || idOrGuid.equalsIgnoreCase(v.guid)
					|| (v.chatGuid != null && idOrGuid.equalsIgnoreCase(v.chatGuid))
					|| (v.chatId > 0 && idOrGuid.equals(String.valueOf(v.chatId)))) return v;
		}
		return null;
	}

	/** Wire date form. */
	static String date(long ms) { return "/Date(" + ms + ")/"; }

	static String sha256(String s) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
			StringBuilder b = new StringBuilder();
			for (byte x : d) b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String readResource(String name) {
		try (InputStream in = StubServer.class.getResourceAsStream(name)) {
			if (in == null) throw new IllegalStateException("missing resource " + name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- TLS

	private static KeyStore keyStore() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = StubServer.class.getResourceAsStream(KEYSTORE)) {
			ks.load(in, KEYSTORE_PASS);
		}
		return ks;
	}

	private static SSLContext newContext() throws Exception {
		try {
			return SSLContext.getInstance("TLS", "SunJSSE");
		} catch (Exception e) {
			return SSLContext.getInstance("TLS");
		}
	}

	/** Server side context: the stub's key pair. */
	static synchronized SSLContext serverContext() throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore(), KEYSTORE_PASS);
		SSLContext ctx = newContext();
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private static SSLContext trusting;

	/** Client side context that trusts the stub's certificate and the JDK's usual roots. */
	public static synchronized SSLContext clientContext() {
		if (trusting != null) return trusting;
		try {
			TrustManagerFactory stubTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			stubTmf.init(keyStore());
			TrustManagerFactory jdkTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			jdkTmf.init((KeyStore) null);
			final X509TrustManager stub = (X509TrustManager) stubTmf.getTrustManagers()[0];
			final X509TrustManager jdk = (X509TrustManager) jdkTmf.getTrustManagers()[0];
			X509TrustManager both = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] c, String a) throws java.security.cert.CertificateException { jdk.checkClientTrusted(c, a); }
				public void checkServerTrusted(X509Certificate[] c, String a) throws java.security.cert.CertificateException {
					try { stub.checkServerTrusted(c, a); } catch (java.security.cert.CertificateException e) { jdk.checkServerTrusted(c, a); }
				}
				public X509Certificate[] getAcceptedIssuers() { return jdk.getAcceptedIssuers(); }
			};
			SSLContext ctx = newContext();
			ctx.init(null, new TrustManager[]{both}, null);
			trusting = ctx;
			return ctx;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Makes this JVM (only) trust the stub's certificate: default SSLContext, HttpsURLConnection's
	 * default socket factory and a host-name check that accepts 127.0.0.1 (the certificate's SAN).
	 */
	public static synchronized void trustInThisJvm() {
		SSLContext ctx = clientContext();
		SSLContext.setDefault(ctx);
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
		final HostnameVerifier old = HttpsURLConnection.getDefaultHostnameVerifier();
		if (!(old instanceof LoopbackVerifier)) HttpsURLConnection.setDefaultHostnameVerifier(new LoopbackVerifier(old));
	}

	private static final class LoopbackVerifier implements HostnameVerifier {
		final HostnameVerifier next;
		LoopbackVerifier(HostnameVerifier next) { this.next = next; }
		public boolean verify(String host, javax.net.ssl.SSLSession s) {
			return "127.0.0.1".equals(host) || "localhost".equals(host) || next.verify(host, s);
		}
	}
}
