package livechat.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stub server (stand-in of the app's servers for tests and the start): the HTTP side -- OPS router
 * (urlhandler.ashx), OneVue router (api/v1/router), version check, brandConfig, the portal's token
 * logins, 2FA, password change, SSO, bots, canned messages, history, contacts, install-code mail --
 * and the chat-server poll handler.
 */
final class Http implements HttpHandler {
	static final String SSO_SCHEME = "livechatoperator";
	private final StubServer srv;
	private final ChatServer chat;

	Http(StubServer srv) {
		this.srv = srv;
		this.chat = new ChatServer(srv);
	}

	/** One answer. */
	static final class Reply {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		String location;
		Reply(int status, String body) { this.status = status; this.body = body.getBytes(StandardCharsets.UTF_8); }
		static Reply json(Object o) { return new Reply(200, JSON.toJSONString(o)); }
		static Reply error(int status, Object o) { return new Reply(status, o instanceof String ? (String) o : JSON.toJSONString(o)); }
		Reply as(String t) { type = t; return this; }
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Reply r;
		String raw = ex.getRequestURI().getRawPath();
		String q = ex.getRequestURI().getRawQuery();
		srv.requests.add(ex.getRequestMethod() + " " + raw + (q == null ? "" : "?" + q));
		try {
			byte[] in = ex.getRequestBody().readAllBytes();
			r = route(ex, raw, query(q), new String(in, StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			r = new Reply(500, "{\"message\":\"" + e + "\"}");
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
		ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
		if (r.body.length > 0) {
			try (OutputStream os = ex.getResponseBody()) { os.write(r.body); }
		}
		ex.close();
	}

	private Reply route(HttpExchange ex, String rawPath, Map<String, String> q, String body) throws Exception {
		String path = URLDecoder.decode(rawPath, "UTF-8");
		String p = path.toLowerCase();
		String method = ex.getRequestMethod();
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
		int siteId = (int) ChatServer.parseLong(q.getOrDefault("siteid", "0"), 0);

		// routers and version check (no token)
		if (p.equals("/urlhandler.ashx")) return opsRouter(q);
		if (p.startsWith("/api/v1/router/")) return oneVue(path.substring("/api/v1/router/".length()), q);
		if (p.equals("/livechathandler3.ashx")) {
			if ("getlivechatproductversion".equalsIgnoreCase(q.get("action"))) return new Reply(200, srv.generation.versionText).as("text/plain; charset=utf-8");
			if (!"POST".equals(method)) return new Reply(200, "Unsupported request").as("text/plain");
			return Reply.json(JSON.parseObject(chat.handle(siteId, pollBody(body), bearer)));
		}
		if (p.equals("/api/login/partner/brandconfig")) {
			StubServer.Site s = srv.site(siteId);
			if (s == null) return Reply.error(404, ChatServer.obj("message", "Unknown site."));
			return Reply.json(ChatServer.obj("chatServerUrls", srv.base(), "siteId", s.id, "brandName", s.name));
		}
		if (p.equals("/captcha.ashx")) return captcha(q);
		if (p.equals("/webrtcsignalingservice/statistics")) return statistics(ex, body);
		if (p.equals("/adminmanage/adminpanel/operatoravatarforvm.aspx")) return png(initials(q.get("operatorid")));

		// portal token logins
		if (p.equals("/adminwebservice/api/jwttoken/") || p.equals("/adminwebservice/api/jwttoken")) return tokenLogin(JSON.parseObject(body));
		if (p.startsWith("/adminwebservice/api/jwttoken/refresh")) {
			StubServer.Token t = srv.token(bearer, "jwt");
			if (t == null) return Reply.error(401, ChatServer.obj("message", "Unauthorized"));
			return new Reply(200, "\"" + srv.mint("jwt", t.op, t.siteId).value + "\"");
		}
		if (p.equals("/api/global/jwttoken/login")) return x2Login(siteId, JSON.parseObject(body));
		if (p.equals("/api/global/jwttoken/endlogin")) return endLogin(siteId, JSON.parseObject(body));
		if (p.equals("/api/global/currentagent/changeexpiredpassword")) return changePassword(JSON.parseObject(body));
		if (p.equals("/api/global/ssologin/ssochecklogin")) return ssoCheck(siteId, q);
		if (p.equals("/adminwebservice/sso/gotossologin.aspx") || p.equals("/sso/login")) return ssoPage(siteId, q);
		if (p.equals("/sso/submit")) return ssoSubmit(query(body));
		if (p.equals("/sso/logout")) return new Reply(200, "<html><body>Signed out.</body></html>").as("text/html");
		if (p.equals("/livechat/wizardhandler.ashx")) return wizard(siteId, JSON.parseObject(body));

		// everything below needs the JWT
		StubServer.Token t = srv.token(bearer, "jwt");
		if (t == null) return Reply.error(401, ChatServer.obj("message", "Authorization has been denied for this request."));
		StubServer.Operator op = t.op;
		StubServer.Site site = srv.site(siteId != 0 ? siteId : t.siteId);
		if (site == null || !op.siteIds.contains(site.id)) return Reply.error(403, ChatServer.obj("message", "No access to this site."));

		if (p.equals("/api/global/jwttoken/refresh") && srv.refreshReply != null) return new Reply(200, srv.refreshReply);
		if (p.equals("/api/global/jwttoken/refresh")) return Reply.json(ChatServer.obj("jwtToken", srv.mint("jwt", op, site.id).value));
		if (p.equals("/api/global/jwttoken/logout")) {
			srv.tokens.remove(t.value);
			return Reply.json(new JSONObject());
		}
		if (p.startsWith("/api/global/agent2faconfigs/")) {
			return op.twoFactor ? Reply.json(ChatServer.obj("agentId", op.id, "type", "app", "isEnabled", true)) : new Reply(200, "");
		}
		if (p.equals("/api/bot/chatbots")) {
			JSONArray list = new JSONArray();
			for (Object o : site.seed.getJSONArray("bots")) list.add(ChatServer.obj("id", ((JSONObject) o).getString("id"), "name", ((JSONObject) o).getString("name")));
			return Reply.json(ChatServer.obj("chatbots", list));
		}
		if (p.startsWith("/api/v3/globalsettings/")) {
			String what = p.substring("/api/v3/globalsettings/".length());
			switch (what) {
				case "publiccannedmessages": return Reply.json(Wire.cannedMessagesNamed(site, op, true));
				case "privatecannedmessages": return Reply.json(Wire.cannedMessagesNamed(site, op, false));
				case "publiccannedmessagecategories": case "privatecannedmessagecategories": {
					// the categories the public (private) messages use, so the app's join of both lists has each once
					JSONArray used = Wire.cannedMessagesNamed(site, op, what.startsWith("public"));
					JSONArray cats = new JSONArray();
					for (Object c : Wire.cannedCategories(site)) {
						for (Object m : used) {
							if (((JSONObject) c).getString("id").equals(((JSONObject) m).getString("categoryId"))) {
								cats.add(c);
								break;
							}
						}
					}
					return Reply.json(cats);
				}
				default: return Reply.error(404, ChatServer.obj("message", "Not found"));
			}
		}
		if (p.equals("/api/livechat/cannedmessages") || p.equals("/api/livechat/cannedresponses")) {
			return Reply.json(ChatServer.obj("cannedResponses", Wire.cannedMessagesNamed(site, op, null), "categories", Wire.cannedCategories(site)));
		}
		if (p.startsWith("/livechathistory/api/")) return history9(site, path.substring("/livechathistory/api/".length()), q);
		if (p.startsWith("/api/livechat/chats") || p.startsWith("/api/livechat/offlinemessages")) return historyX2(site, path.substring("/api/livechat/".length()), body);
		if (p.equals("/api/global/contacts/") || p.equals("/api/global/contacts")) return contacts(site, q);
		if (p.startsWith("/api/livechat/campaigns/") && p.endsWith("/installation:emailcode")) {
			String email = JSON.parseObject(body).getString("email");
			if (email == null || !email.contains("@")) return Reply.error(400, ChatServer.obj("message", "Invalid email address."));
			site.installCodeMails.add(email);
			return Reply.json(new JSONObject());
		}
		return Reply.error(404, ChatServer.obj("message", "Not found: " + path));
	}

	// ---------------------------------------------------------------- routers

	/** Site as the OPS router gives it (ChatLink keys and named ones). */
	private JSONObject opsSite(StubServer.Site s) {
		JSONObject j = new JSONObject(true);
		j.put("a", s.id);
		j.put("d", srv.base());
		j.put("o", srv.base());
		j.put("p", srv.base());
		j.put("j", StubServer.date(System.currentTimeMillis() - 30L * 86_400_000L));
		j.put("k", StubServer.date(System.currentTimeMillis() + s.licenceDays * 86_400_000L));
		j.put("name", s.name);
		j.put("chatServerUrl", srv.base());
		j.put("standbyServer", srv.base());
		j.put("controlPanelUrl", srv.base());
		j.put("portalPath", srv.base());
		return j;
	}

	private Reply opsRouter(Map<String, String> q) {
		synchronized (srv) {
			if (q.containsKey("a")) return Reply.json(routerLogin(q.get("a"), q.getOrDefault("b", ""), q.getOrDefault("c", "")));
			StubServer.Site s = srv.site((int) ChatServer.parseLong(q.getOrDefault("siteid", "0"), 0));
			if ("1".equals(q.get("action"))) {
				if (s == null) return Reply.json(ChatServer.obj("c", 1, "d", "The site does not exist.", "f", Wire.accountResponse(3, "The site does not exist.", "")));
				return Reply.json(ChatServer.obj("c", 0, "e", new JSONArray().fluentAdd(opsSite(s))));
			}
			if (s == null) return Reply.error(404, "The site does not exist.");
			return Reply.json(opsSite(s));
		}
	}

	private JSONObject routerLogin(String email, String hash, String captcha) {
		StubServer.Operator op = srv.operator(email);
		boolean vcode = op != null && op.captchaRequired;
		JSONObject f;
		if (op == null || !op.passwordMatches(hash)) {
			f = Wire.accountResponse(vcode ? 8 : 3, "Email or password is wrong.", "");
		} else if (vcode && captcha.isEmpty()) {
			f = Wire.accountResponse(8, "Please enter the verification code.", "");
		} else if (vcode && !captcha.equalsIgnoreCase(op.captchaAnswer)) {
			f = Wire.accountResponse(12, "The verification code is not right.", "");
		} else if (op.ipBlocked) {
			f = Wire.accountResponse(vcode ? 6 : 1, "Your IP address is not allowed to log in.", "");
		} else if (op.ipBlockedByAdmin) {
			f = Wire.accountResponse(vcode ? 7 : 2, "Your IP address has been blocked by the administrator.", "");
		} else if (op.passwordExpired) {
			f = Wire.accountResponse(vcode ? 9 : 4, "Your password has expired.", "");
		} else {
			JSONArray list = new JSONArray();
			for (int id : op.siteIds) list.add(opsSite(srv.site(id)));
			return ChatServer.obj("c", 0, "e", list);
		}
		if (op != null) f.put("verificationCodeUrl", srv.base() + "/captcha.ashx?email=" + enc(op.email));
		return ChatServer.obj("c", 1, "d", f.getString("b"), "f", f);
	}

	private JSONObject routerSite(StubServer.Site s) {
		JSONObject j = new JSONObject(true);
		j.put("siteId", s.id);
		j.put("id", s.id);
		j.put("version", srv.generation.routerVersion);
		j.put("serverVersion", srv.generation.routerVersion);
		j.put("chatServerUrl", srv.base());
		j.put("mainServerUrl", srv.base());
		j.put("secondaryServerUrl", srv.base());
		j.put("standbyServerUrl", srv.base());
		j.put("portalPath", srv.base());
		j.put("apiPath", srv.base());
		j.put("baseUrl", srv.base());
		j.put("host", srv.base().substring("https://".length()));
		j.put("name", s.name);
		j.put("siteName", s.name);
		j.put("alias", s.seed.getString("alias"));
		j.put("createTime", s.seed.getString("createTime"));
		return j;
	}

	private Reply oneVue(String rest, Map<String, String> q) {
		synchronized (srv) {
			if (rest.equalsIgnoreCase("agents/getByEmail")) {
				StubServer.Operator op = srv.operator(q.get("email"));
				if (op == null) return Reply.json(ChatServer.obj("errorCode", 1, "errorMessage", "No account was found for this email address."));
				JSONArray list = new JSONArray();
				for (int id : op.siteIds) list.add(routerSite(srv.site(id)));
				return Reply.json(ChatServer.obj("errorCode", 0, "sites", list));
			}
			if (rest.toLowerCase().startsWith("sites/")) {
				StubServer.Site s = srv.site((int) ChatServer.parseLong(rest.substring(6), 0));
				if (s == null) return Reply.json(ChatServer.obj("errorCode", 2, "errorMessage", "The site does not exist."));
				return Reply.json(routerSite(s));
			}
			return Reply.error(404, ChatServer.obj("errorCode", 404, "errorMessage", "Not found"));
		}
	}

	// ---------------------------------------------------------------- portal logins

	private JSONObject trialInfo(StubServer.Site s) {
		return ChatServer.obj("IfHaveBillingInfo", s.licenceBilling, "daysRemaining", Math.max(0, s.licenceDays),
				"trialPeriodReminderDays", s.trialReminderDays, "ifEnableLicense", true, "licenseId", s.id);
	}

	private Reply tokenLogin(JSONObject b) {
		synchronized (srv) {
			StubServer.Operator op;
			int siteId;
			if ("SSO".equalsIgnoreCase(b.getString("LoginType"))) {
				StubServer.Token code = srv.token(b.getString("AuthorizationCode"), "sso");
				if (code == null) return Reply.json(ChatServer.obj("loginResult", ChatServer.obj("code", 3, "message", "The sign-in has expired. Please sign in again.")));
				op = code.op;
				siteId = code.siteId;
			} else {
				op = srv.operator(b.getString("Username"));
				siteId = b.getIntValue("SiteId");
				if (op == null || !op.siteIds.contains(siteId) || !op.passwordMatches(b.getString("Password"))) {
					return Reply.json(ChatServer.obj("loginResult", ChatServer.obj("code", 3, "message", "Email or password is wrong.")));
				}
			}
			StubServer.Site s = srv.site(siteId);
			JSONObject res = new JSONObject(true);
			int code = 0;
			String msg = "";
			if (op.ipBlocked) { code = 2; msg = "Your IP address is not allowed to log in."; }
			else if (op.ipBlockedByAdmin) { code = 7; msg = "Your IP address has been blocked by the administrator."; }
			else if (op.passwordExpired) { code = 4; msg = "Your password has expired."; }
			else if (op.passwordWillExpire) { code = 5; msg = "Your password will expire soon."; }
			res.put("loginResult", ChatServer.obj("code", code, "message", msg, "verificationCodeUrl", ""));
			if (code == 0 || code == 4 || code == 5) res.put("token", srv.mint("jwt", op, siteId).value);
			res.put("trialInfo", trialInfo(s));
			res.put("ssoLogoutUrl", srv.base() + "/sso/logout?siteId=" + siteId);
			return Reply.json(res);
		}
	}

	private Reply x2Login(int qSite, JSONObject b) {
		synchronized (srv) {
			StubServer.Operator op = srv.operator(b.getString("email"));
			int siteId = b.containsKey("siteId") ? b.getIntValue("siteId") : qSite;
			StubServer.Site s = srv.site(siteId);
			JSONObject res = new JSONObject(true);
			if (s == null || op == null || !op.siteIds.contains(siteId) || !op.passwordMatches(b.getString("password"))) {
				res.put("code", 101);
				res.put("message", "Email or password is wrong.");
				return Reply.json(res);
			}
			int code = op.ipBlocked ? 102 : op.ipBlockedByAdmin ? 103 : op.passwordExpired ? 104 : op.passwordWillExpire ? 111 : 0;
			res.put("code", code);
			res.put("message", code == 102 || code == 103 ? "Unauthorized IP address." : code == 104 ? "Your password has expired."
					: code == 111 ? "Your password will expire soon." : "");
			res.put("email", op.email);
			res.put("siteId", siteId);
			res.put("license", ChatServer.obj("daysRemaining", Math.max(0, s.licenceDays), "IfHaveBillingInfo", s.licenceBilling,
					"haveBillingInfo", s.licenceBilling, "ifEnableLicense", true, "licenseId", s.id,
					"message", s.licenceValid() ? "" : "Your trial has expired.", "code", s.licenceValid() ? 0 : 1, "trialPeriodReminderDays", s.trialReminderDays));
			if (code == 102 || code == 103) return Reply.json(res);
			if (op.twoFactorSetupRequired) {
				res.put("action", "isNeed2faSetup");
				res.put("required", true);
				return Reply.json(res);
			}
			StubServer.Token skip = srv.token(b.getString("verifiedToken"), "skip2fa");
			if (op.twoFactor && (skip == null || skip.op != op)) {
				StubServer.Token pre = srv.mint("pre", op, siteId);
				res.put("action", "isNeed2faVerify");
				res.put("required", true);
				res.put("token", pre.value);
				res.put("preLoginToken", pre.value);
				return Reply.json(res);
			}
			res.put("action", "");
			res.put("required", op.twoFactor);
			res.put("token", skip != null ? skip.value : "");
			if (code != 104) res.put("loginJwt", srv.mint("jwt", op, siteId).value);
			return Reply.json(res);
		}
	}

	private Reply endLogin(int qSite, JSONObject b) {
		synchronized (srv) {
			StubServer.Token pre = srv.token(b.getString("preLoginToken"), "pre");
			if (pre == null) return Reply.error(400, ChatServer.obj("error", "Time Out", "retryRemainingNumber", 0));
			StubServer.Operator op = pre.op;
			if (op.twoFactorRetries <= 0) return Reply.error(400, ChatServer.obj("error", "Account locked.", "retryRemainingNumber", 0));
			if (!String.valueOf(b.getString("code")).trim().equals(op.twoFactorCode)) {
				op.twoFactorRetries--;
				if (op.twoFactorRetries <= 0) {
					srv.tokens.remove(pre.value);
					return Reply.error(400, ChatServer.obj("error", "Number of retries exceeded", "retryRemainingNumber", 0));
				}
				return Reply.error(400, ChatServer.obj("error", "Code Verify Failed", "retryRemainingNumber", op.twoFactorRetries));
			}
			srv.tokens.remove(pre.value);
			op.twoFactorRetries = 5;
			boolean skip = b.getBooleanValue("isSKip2fa") || b.getBooleanValue("isSkip2fa");
			return Reply.json(ChatServer.obj("jwtToken", srv.mint("jwt", op, pre.siteId).value,
					"verifiedToken", skip ? srv.mint("skip2fa", op, pre.siteId).value : ""));
		}
	}

	private Reply changePassword(JSONObject b) {
		synchronized (srv) {
			StubServer.Operator op = srv.operator(b.getString("email"));
			if (op == null || !op.siteIds.contains(b.getIntValue("siteId"))) return Reply.error(400, ChatServer.obj("message", "The account does not exist."));
			if (!op.passwordMatches(b.getString("currentPassword"))) return Reply.error(400, ChatServer.obj("message", "The current password is not right."));
			String np = b.getString("password");
			if (np == null || np.length() < 8) return Reply.error(400, ChatServer.obj("message", "The new password must have at least 8 characters."));
			if (op.passwordMatches(np)) return Reply.error(400, ChatServer.obj("message", "The new password must differ from the current one."));
			if (np.matches("[0-9a-f]{64}")) { op.passwordHash = np; op.password = null; }
			else { op.password = np; op.passwordHash = StubServer.sha256(np); }
			op.passwordExpired = false;
			op.passwordWillExpire = false;
			return Reply.json(new JSONObject());
		}
	}

	// ---------------------------------------------------------------- SSO

	private Reply ssoCheck(int siteId, Map<String, String> q) {
		StubServer.Site s = srv.site(siteId);
		if (s == null || !s.seed.getBooleanValue("sso")) return Reply.json(ChatServer.obj("errorCode", 1, "errorMessage", "SSO is not enabled for this site."));
		return Reply.json(ChatServer.obj("errorCode", 0, "errorMessage", "", "protocolType", "JWT", "jwtEndPoint",
				srv.base() + "/sso/login?siteId=" + siteId + "&retUrl=" + enc(q.getOrDefault("returl", "")),
				"samlUrl", "", "samlConsumerUrl", "", "samlRequest", "", "relayState", ""));
	}

	/** The sign-in page of the identity provider: a form that posts e-mail and password. */
	private Reply ssoPage(int siteId, Map<String, String> q) {
		StubServer.Site s = srv.site(siteId);
		if (s == null || !s.seed.getBooleanValue("sso")) {
			Reply r = new Reply(302, "");
			r.location = SSO_SCHEME + "://sso?actionType=login&loginSuccess=false&loginErrorStr=" + enc("SSO is not enabled for this site.");
			return r;
		}
		String html = "<html><body><form method='post' action='/sso/submit'><input type='hidden' name='siteId' value='" + siteId
				+ "'/><input name='email'/><input name='password' type='password'/><button type='submit'>Sign in</button></form></body></html>";
		return new Reply(200, html).as("text/html; charset=utf-8");
	}

	/** The form's post: on success redirects to the app's call-back link with a one-time uuid. */
	private Reply ssoSubmit(Map<String, String> f) {
		int siteId = (int) ChatServer.parseLong(f.getOrDefault("siteid", "0"), 0);
		StubServer.Operator op = srv.operator(f.get("email"));
		Reply r = new Reply(302, "");
		if (op == null || !op.siteIds.contains(siteId) || !op.passwordMatches(f.get("password"))) {
			r.location = SSO_SCHEME + "://sso?actionType=login&loginSuccess=false&loginErrorStr=" + enc("Email or password is wrong.");
		} else {
			r.location = srv.ssoCallbackUrl(op.email, siteId);
		}
		return r;
	}

	// ---------------------------------------------------------------- data APIs

	private Reply wizard(int siteId, JSONObject b) {
		StubServer.Site s = srv.site(siteId != 0 ? siteId : b.getIntValue("b"));
		String[] c = String.valueOf(b.getString("c")).split(";", -1);
		if (s == null || c.length == 0 || !c[0].contains("@")) return Reply.json(ChatServer.obj("b", false, "d", "Please enter a valid email address."));
		s.installCodeMails.add(b.getString("c"));
		return Reply.json(ChatServer.obj("b", true, "d", "The installation code has been sent to " + c[0] + "."));
	}

	private Iterable<VisitorSide> visitorsOf(StubServer.Site s) {
		java.util.List<VisitorSide> r = new java.util.ArrayList<>();
		synchronized (srv) { for (VisitorSide v : srv.visitors.values()) if (v.site == s) r.add(v); }
		return r;
	}

	private boolean matches(VisitorSide v, String visitorId, String ssoId) {
		if (visitorId != null && (visitorId.equals(String.valueOf(v.id)) || visitorId.equalsIgnoreCase(v.guid))) return true;
		return ssoId != null && !ssoId.isEmpty() && ssoId.equalsIgnoreCase(v.email);
	}

	private Reply history9(StubServer.Site s, String rest, Map<String, String> q) {
		String[] parts = rest.split("/");
		boolean offline = parts[0].toLowerCase().contains("offline");
		if (parts.length > 1) {
			for (VisitorSide v : visitorsOf(s)) {
				for (JSONObject r : offline ? v.offlineMessages : v.history) {
					if (r.getString("id").equals(parts[1]) || parts[1].equals(r.getString(offline ? "numId" : "chatId"))) {
						return Reply.json(offline ? Wire.offlineRecord(r, false) : Wire.chatRecord(r, true));
					}
				}
			}
			return Reply.error(404, ChatServer.obj("message", "Not found."));
		}
		JSONArray list = new JSONArray();
		for (VisitorSide v : visitorsOf(s)) {
			if (!matches(v, q.get("visitorid"), q.get("ssoid"))) continue;
			for (JSONObject r : offline ? v.offlineMessages : v.history) list.add(offline ? Wire.offlineRecord(r, false) : Wire.chatRecord(r, false));
		}
		return Reply.json(list);
	}

	private Reply historyX2(StubServer.Site s, String rest, String body) {
		String low = rest.toLowerCase();
		boolean offline = low.startsWith("offlinemessages");
		if (low.contains(":search")) {
			JSONArray list = new JSONArray();
			JSONObject b = JSON.parseObject(body);
			String vid = null, sso = null;
			if (b != null && b.getJSONArray("filters") != null) {
				for (Object o : b.getJSONArray("filters")) {
					JSONObject f = (JSONObject) o;
					JSONArray vals = f.get("value") instanceof JSONArray ? f.getJSONArray("value") : null;
					String val = vals == null || vals.isEmpty() ? f.getString("value") : vals.getString(0);
					if ("ssoId".equalsIgnoreCase(f.getString("name"))) sso = val; else vid = val;
				}
			}
			for (VisitorSide v : visitorsOf(s)) {
				if (!matches(v, vid, sso)) continue;
				for (JSONObject r : offline ? v.offlineMessages : v.history) list.add(offline ? Wire.offlineRecord(r, true) : Wire.chatRecordNamed(r, false));
			}
			return Reply.json(ChatServer.obj("list", list, "total", list.size()));
		}
		String id = rest.substring(rest.indexOf('/') + 1);
		for (VisitorSide v : visitorsOf(s)) {
			for (JSONObject r : offline ? v.offlineMessages : v.history) {
				if (r.getString("id").equals(id)) return Reply.json(offline ? Wire.offlineRecord(r, true) : Wire.chatRecordNamed(r, true));
			}
		}
		return Reply.error(404, ChatServer.obj("message", "Not found."));
	}

	private Reply contacts(StubServer.Site s, Map<String, String> q) {
		String value = q.get("contactidentityvalue");
		JSONArray list = new JSONArray();
		for (VisitorSide v : visitorsOf(s)) {
			if (v.email == null || v.email.isEmpty() || value == null || !(value.equalsIgnoreCase(v.guid) || value.equals(String.valueOf(v.id)))) continue;
			JSONArray ids = new JSONArray();
			ids.add(ChatServer.obj("type", "visitor", "value", v.guid));
			ids.add(ChatServer.obj("type", "email", "value", v.email));
			list.add(ChatServer.obj("id", "c-" + v.id, "name", v.name, "email", v.email, "contactIdentities", ids));
		}
		return Reply.json(ChatServer.obj("contacts", list));
	}

	// ---------------------------------------------------------------- call log upload

	/** The call log upload: checks the signature the app computes (sha256 of the zero ids + timestamp). */
	private Reply statistics(HttpExchange ex, String body) {
		String ts = ex.getRequestHeaders().getFirst("timestamp");
		String sig = ex.getRequestHeaders().getFirst("signature");
		String expected = StubServer.sha256("00000000-0000-0000-0000-000000000000000000000-0000-0000-0000-000000000000" + ts);
		if (ts == null || sig == null || !sig.equalsIgnoreCase(expected)) return Reply.error(401, ChatServer.obj("message", "Bad signature."));
		srv.callLogs.add(body);
		return Reply.json(new JSONObject());
	}

	// ---------------------------------------------------------------- images

	private Reply captcha(Map<String, String> q) throws IOException {
		StubServer.Operator op = srv.operator(q.get("email"));
		return png(op == null ? "????" : op.captchaAnswer);
	}

	private static String initials(String opId) {
		return opId == null || opId.isEmpty() ? "?" : opId.substring(0, 1).toUpperCase();
	}

	private static Reply png(String text) throws IOException {
		BufferedImage img = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 80, 30);
		g.setColor(Color.DARK_GRAY);
		g.drawString(text, 8, 20);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		Reply r = new Reply(200, "");
		r.body = out.toByteArray();
		return r.as("image/png");
	}

	// ---------------------------------------------------------------- helpers

	/** The poll body: raw JSON, or a form field holding it. */
	private static String pollBody(String body) throws Exception {
		String b = body.trim();
		if (b.startsWith("{")) return b;
		for (String v : query(b).values()) if (v.trim().startsWith("{")) return v.trim();
		String d = URLDecoder.decode(b, "UTF-8");
		return d.startsWith("{") ? d : "{}";
	}

	/** Query or form fields, keys lower-cased. */
	static Map<String, String> query(String q) {
		Map<String, String> m = new LinkedHashMap<>();
		if (q == null || q.isEmpty()) return m;
		for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i);
			String v = i < 0 ? "" : kv.substring(i + 1);
			try {
				m.put(URLDecoder.decode(k, "UTF-8").toLowerCase(), URLDecoder.decode(v.replace("+", "%2B"), "UTF-8"));
			} catch (Exception e) {
				m.put(k.toLowerCase(), v);
			}
		}
		return m;
	}

	static String enc(String s) {
		try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); } catch (Exception e) { return ""; }
	}
}
