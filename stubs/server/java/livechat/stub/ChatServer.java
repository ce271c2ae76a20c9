/*
 * Answers the app's chat polls from the in-memory StubServer state, holding that server's lock for
 * the whole poll so that one poll's changes apply together. handle parses the posted state, moves
 * login entries to the front and records every entry in srv.commands, then turns each entry into
 * one reply event through event(). event() sends logins to login and loginEvent, handles
 * account-level commands itself, and passes per-chat commands to chatCommand, which works on a
 * VisitorSide. Without a live session, every entry other than a login or a 207 gets error 5 or the
 * session's end code, and a 101 entry ends the batch. The reply moves 131 events ahead of the
 * first 115 event and adds the chat lines that follow the app's markers.
 */
package livechat.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stub server (stand-in of the app's servers for tests and the start): the chat server's poll
 * protocol. The app POSTs ChatState JSON ({a site, o operator, s session key, l markers, m entries})
 * to <chat>/livechathandler3.ashx?siteId=N; every entry is answered with an event that carries its
 * sequence, and "m" holds the chat lines after the app's markers.
 */
final class ChatServer {
	private final StubServer srv;

	ChatServer(StubServer srv) {
		this.srv = srv;
	}

	/** Handles one poll; bearer = JWT from the Authorization header (may be null). */
	String handle(int querySiteId, String body, String bearer) {
		JSONObject req = JSON.parseObject(body);
		JSONObject res = new JSONObject(true);
		JSONArray events = new JSONArray();
		synchronized (srv) {
			int siteId = req.containsKey("a") ? req.getIntValue("a") : querySiteId;
			if (siteId == 0) siteId = querySiteId;
			String key = req.getString("s");
			StubServer.Session session = key == null || key.isEmpty() ? null : srv.sessions.get(key);
			JSONArray raw = req.getJSONArray("m");
			if (raw == null) raw = new JSONArray();
			// login entries go first, so the rest of the batch runs in the session they open
			JSONArray entries = new JSONArray();
			boolean hasLogin = false;
			for (Object o : raw) if (isLogin(((JSONObject) o).getIntValue("d"))) { entries.add(o); hasLogin = true; }
			for (Object o : raw) if (!isLogin(((JSONObject) o).getIntValue("d"))) entries.add(o);
			boolean needsNone = true;
			for (Object o : entries) if (((JSONObject) o).getIntValue("d") != 207) needsNone = false;
			// a session that was taken over or ended answers the whole batch with an error
			if (!hasLogin && !needsNone && (session == null || session.ended)) {
				int code = session != null && session.endCode != 0 ? session.endCode : 5;
				res.put("c", code);
				res.put("e", code == 1001 ? "You have been logged out because you logged in on another device."
						: "Your session has expired. Please log in again.");
				for (Object o : entries) record((JSONObject) o, siteId, session);
				return res.toJSONString();
			}
			for (Object o : entries) {
				JSONObject entry = (JSONObject) o;
				int cmd = entry.getIntValue("d");
				record(entry, siteId, session);
				JSONObject ev;
				if (!isLogin(cmd) && cmd != 207 && (session == null || session.ended)) {
					ev = ev(cmd, entry.getIntValue("e"), 5, "Your session has expired. Please log in again.");
				} else {
					if (session != null) session.maxSeq = Math.max(session.maxSeq, entry.getIntValue("e"));
					try {
						ev = event(entry, siteId, session, bearer);
					} catch (RuntimeException bad) {
						ev = ev(cmd, entry.getIntValue("e"), 1, "Bad request: " + bad.getMessage());
					}
				}
				if (ev.getIntValue("c") == 0 && isLogin(ev.getIntValue("a"))) session = srv.sessions.get(ev.getString("d"));
				events.add(ev);
				if (cmd == 101) break;
			}
			// the app applies the events in this order, and a status in 115 may remove its chat: the
			// lines (131) go before it, so that none reaches the app for a chat already removed
			int first115 = -1;
			for (int i = 0; i < events.size(); i++) {
				int type = events.getJSONObject(i).getIntValue("a");
				if (type == 115 && first115 < 0) first115 = i;
				if (type == 131 && first115 >= 0) events.add(first115++, events.remove(i));
			}
			res.put("c", 0);
			res.put("e", "");
			res.put("o", events);
			res.put("m", session == null || session.ended ? new JSONArray() : linesAfterMarkers(session, req.getJSONArray("l")));
		}
		return res.toJSONString();
	}

	private static boolean isLogin(int cmd) {
		return cmd == 100 || cmd == 600 || cmd == 501 || cmd == 167;
	}

	private void record(JSONObject e, int siteId, StubServer.Session s) {
		srv.commands.add(new StubServer.Cmd(e.getIntValue("d"), e.getString("a"), e.getString("b"), e.getString("c"),
				e.getIntValue("e"), siteId, s == null ? null : s.op.email));
	}

	private static JSONObject ev(int type, int seq, int status, String text) {
		JSONObject e = new JSONObject(true);
		e.put("a", type);
		e.put("b", seq);
		e.put("c", status);
		e.put("d", text);
		return e;
	}

	private JSONObject event(JSONObject entry, int siteId, StubServer.Session s, String bearer) {
		int cmd = entry.getIntValue("d");
		int seq = entry.getIntValue("e");
		String target = entry.getString("a");
		String args = entry.getString("b") == null ? "" : entry.getString("b");
		StubServer.Site site = srv.sites.get(siteId);
		switch (cmd) {
			case 100: case 600: case 501:
				return login(cmd, seq, site, args, entry.getString("c"), bearer);
			case 167: {
				// resume: the state "s" carries the saved key
				if (s == null || s.ended) return ev(167, seq, 5, "Your session has expired. Please log in again.");
				return loginEvent(167, seq, s);
			}
			case 207: {
				if (site == null) return ev(207, seq, 1, "Unknown site.");
				StubServer.Operator op = srv.operator(args);
				if (op == null || !op.siteIds.contains(site.id)) return ev(207, seq, 1, "No such operator.");
				site.unblockMails.add(op.email);
				return ev(207, seq, 0, "");
			}
			default:
				break;
		}
		StubServer.Operator op = s.op;
		site = s.site;
		switch (cmd) {
			case 101:
				s.ended = true;
				s.endCode = 5;
				op.loggedIn = srv.liveSessionOf(op) != null;
				if (!op.loggedIn) op.status = "offline";
				return ev(101, seq, 0, "");
			case 131:
				return ev(131, seq, 0, "");
			case 115:
				return visitorsEvent(seq, site, parseLong(target, -1));
			case 146:
				op.notifyPush = "1".equals(args);
				return ev(146, seq, 0, "");
			case 166:
				op.pushToken = args;
				return ev(166, seq, 0, "");
			case 143:
				op.status = statusName(args);
				return ev(143, seq, 0, "");
			case 147:
				op.timeoutSeconds = (int) parseLong(args, 0);
				return ev(147, seq, 0, "");
			case 126:
				op.preferences = args;
				return ev(126, seq, 0, "");
			case 114: {
				JSONObject e = ev(114, seq, 0, "");
				JSONArray list = new JSONArray();
				for (StubServer.Operator o : srv.operators.values()) if (o.siteIds.contains(site.id)) list.add(Wire.operatorProfile(srv, o));
				e.put("e", obj("b", list));
				return e;
			}
			case 148: {
				JSONObject e = ev(148, seq, 0, "");
				e.put("e", obj("h", Wire.departments(srv, site)));
				return e;
			}
			case 149: {
				JSONObject e = ev(149, seq, 0, "");
				JSONArray list = new JSONArray();
				for (Object o : site.seed.getJSONArray("autoInvitations")) list.add(obj("a", ((JSONObject) o).getString("id"), "b", ((JSONObject) o).getString("name")));
				e.put("e", obj("j", list));
				return e;
			}
			case 150: {
				JSONObject e = ev(150, seq, 0, "");
				JSONArray list = new JSONArray();
				for (Object o : site.codePlans()) list.add(Wire.codePlan((JSONObject) o));
				e.put("e", obj("i", list));
				return e;
			}
			case 127: {
				JSONObject e = ev(127, seq, 0, "");
				e.put("e", obj("k", Wire.cannedCategories(site), "c", Wire.cannedMessagesShort(site, op)));
				return e;
			}
			case 128: {
				JSONObject e = ev(128, seq, 0, "");
				e.put("e", obj("k", Wire.cannedCategories(site), "d", Wire.cannedWebsites(site)));
				return e;
			}
			case 214: {
				JSONObject e = ev(214, seq, 0, "");
				JSONArray list = new JSONArray();
				for (VisitorSide v : srv.visitors.values()) {
					if (v.site == site && v.wrapupPending.contains(op.id)) {
						JSONArray lines = new JSONArray();
						for (StubServer.Msg m : v.messages) lines.add(Wire.line(srv, v, m));
						list.add(obj("a", Wire.visitor(srv, v), "b", lines));
					}
				}
				e.put("e", obj("t", list));
				return e;
			}
			case 216: {
				JSONObject p = JSON.parseObject(args);
				String canned = p == null ? "" : p.getString("d");
				op.cannedUse.merge(canned, 1, Integer::sum);
				return ev(216, seq, 0, "");
			}
			case 130: {
				VisitorSide v = srv.findVisitor(site, target);
				if (v == null) return ev(130, seq, 1, "Visitor not found.");
				JSONObject e = ev(130, seq, 0, "");
				JSONArray list = new JSONArray();
				for (JSONObject r : v.history) list.add(Wire.chatRecord(r, false));
				for (JSONObject r : v.offlineMessages) list.add(Wire.offlineRecord(r, false));
				e.put("e", obj("f", list));
				return e;
			}
			case 315: {
				JSONObject found = null;
				for (VisitorSide v : srv.visitors.values()) {
					if (v.site != site) continue;
					for (JSONObject r : v.history) if (String.valueOf(target).equals(r.getString("id")) || String.valueOf(target).equals(r.getString("chatId"))) found = r;
					for (JSONObject r : v.offlineMessages) if (String.valueOf(target).equals(r.getString("id")) || String.valueOf(target).equals(r.getString("numId"))) found = r;
				}
				if (found == null) return ev(315, seq, 1, "Chat not found.");
				JSONObject e = ev(315, seq, 0, "");
				e.put("e", obj("f", new JSONArray().fluentAdd(found.containsKey("subject") ? Wire.offlineRecord(found, false) : Wire.chatRecord(found, true))));
				return e;
			}
			case 136: {
				VisitorSide v = srv.findVisitor(site, target);
				if (v == null) return ev(136, seq, 1, "Visitor not found.");
				JSONObject e = ev(136, seq, 0, "");
				e.put("v", obj("v", new JSONArray().fluentAdd(Wire.visitor(srv, v)), "t", StubServer.date(System.currentTimeMillis())));
				return e;
			}
			default:
				return chatCommand(cmd, seq, s, target, args);
		}
	}

	/** Per-chat commands (target = visitor id / guid). */
	private JSONObject chatCommand(int cmd, int seq, StubServer.Session s, String target, String args) {
		StubServer.Operator op = s.op;
		VisitorSide v = srv.findVisitor(s.site, target);
		if (v == null) return ev(cmd, seq, 1, "The visitor is no longer online.");
		boolean inChat = v.status == VisitorSide.WAITING || v.status == VisitorSide.CHATTING || v.status == VisitorSide.TRANSFERRING;
		switch (cmd) {
			case 104: // accept
				if (v.status != VisitorSide.WAITING) return ev(cmd, seq, 1, "The chat has been accepted by another operator or ended.");
				v.status = VisitorSide.CHATTING;
				addOnce(v.involved, op.id);
				addOnce(v.active, op.id);
				v.add(104, op.name + " has joined the chat.", op.name);
				v.touch();
				return ev(cmd, seq, 0, "");
			case 105: // refuse
				if (v.status != VisitorSide.WAITING) return ev(cmd, seq, 1, "The chat is not waiting.");
				v.add(105, op.name + " refused the chat.", op.name);
				v.touch();
				return ev(cmd, seq, 0, "");
			case 106: // end
				if (!inChat) return ev(cmd, seq, 1, "The chat has ended.");
				v.add(106, op.name + " has ended the chat.", op.id);
				v.finishChat();
				return ev(cmd, seq, 0, "");
			case 107: // join
				if (v.status != VisitorSide.CHATTING && v.status != VisitorSide.TRANSFERRING) return ev(cmd, seq, 1, "The chat is not running.");
				addOnce(v.involved, op.id);
				addOnce(v.active, op.id);
				v.add(107, op.name + " has joined the chat.", op.name);
				v.touch();
				return ev(cmd, seq, 0, "");
			case 103: case 224: case 159: { // invite; a 224 may carry the text of the invitation this operator's 103 opened
				boolean text = cmd == 224 && v.status == VisitorSide.INVITED && v.invitation.isEmpty() && v.involved.contains(op.id);
				if (!text && v.status != VisitorSide.BROWSING && v.status != VisitorSide.ENDED) return ev(cmd, seq, 1, "The visitor cannot be invited now.");
				v.status = VisitorSide.INVITED;
				v.invitation = cmd == 103 ? "" : args;
				addOnce(v.involved, op.id);
				v.touch();
				JSONObject e = ev(cmd, seq, 0, "");
				e.put("g", srv.generation.is9OrLater() ? v.guid : String.valueOf(v.id));
				JSONObject cp = v.site.codePlan(v.codePlan);
				JSONObject plan = cp == null ? new JSONObject() : Wire.codePlan(cp);
				plan.put("visitorId", cp == null ? "" : cp.getString("id"));
				e.put("e", obj("i", new JSONArray().fluentAdd(plan)));
				return e;
			}
			case 108: { // transfer to an operator (args = target operator id or e-mail)
				if (!inChat) return ev(cmd, seq, 1, "The chat has ended.");
				StubServer.Operator to = null;
				for (StubServer.Operator o : srv.operators.values()) if (o.id.equals(args) || o.email.equalsIgnoreCase(args) || o.name.equals(args)) to = o;
				if (to == null || !to.siteIds.contains(s.site.id)) return ev(cmd, seq, 1, "No such operator.");
				v.status = VisitorSide.TRANSFERRING;
				v.transferTo = to.id;
				addOnce(v.involved, to.id);
				v.add(108, op.name + " is transferring the chat to " + to.name + ".", op.name);
				v.touch();
				return ev(cmd, seq, 0, "");
			}
			case 219: case 220: { // accept / refuse a transfer
				if (v.status != VisitorSide.TRANSFERRING || !op.id.equals(v.transferTo)) return ev(cmd, seq, 1, "No transfer waits for you.");
				if (cmd == 219) {
					v.active.clear();
					v.active.add(op.id);
					v.add(219, op.name + " has accepted the transfer.", op.name);
				} else {
					v.add(220, op.name + " has refused the transfer.", op.name);
				}
				v.transferTo = null;
				v.status = VisitorSide.CHATTING;
				v.touch();
				return ev(cmd, seq, 0, "");
			}
			case 102: case 113: // text / URL
				if (!inChat || !v.active.contains(op.id)) return ev(cmd, seq, 1, "You are not in this chat.");
				v.add(cmd, args, op.name);
				return ev(cmd, seq, 0, "");
			case 139: // typing
				return ev(cmd, seq, 0, "");
			case 170: // seen
				return ev(cmd, seq, 0, "");
			case 140: { // new ticket
				String id = String.valueOf(s.site.nextTicket++);
				JSONObject t = new JSONObject(true);
				t.put("id", id);
				t.put("subject", "Chat with " + v.name);
				s.site.tickets.add(t);
				v.ticketId = id;
				v.touch();
				JSONObject e = ev(cmd, seq, 0, "");
				e.put("g", id);
				return e;
			}
			case 141: { // existing ticket
				for (JSONObject t : s.site.tickets) {
					if (t.getString("id").equals(args.trim())) {
						v.ticketId = args.trim();
						v.touch();
						JSONObject e = ev(cmd, seq, 0, "");
						e.put("g", v.ticketId);
						return e;
					}
				}
				return ev(cmd, seq, 1, "Ticket " + args + " does not exist.");
			}
			case 215: { // wrap-up
				if (!v.wrapupPending.contains(op.id) && v.status != VisitorSide.CHATTING) return ev(cmd, seq, 1, "No wrap-up is due for this chat.");
				v.wrapups.add(args);
				v.wrapupPending.remove(op.id);
				if (!v.history.isEmpty()) v.history.get(v.history.size() - 1).put("wrapup", args);
				JSONObject e = ev(cmd, seq, 0, "");
				e.put("g", v.chatId);
				return e;
			}
			// calls: the operator asks (320/332), cancels (321/333), accepts the visitor's ask
			// (322/334), refuses it (323/335), stops (324/336); 331/343 = the call ended
			case 320: case 332:
				if (!inChat) return ev(cmd, seq, 1, "The chat has ended.");
				v.callKind = cmd == 332 ? "audio" : "video";
				v.callState = "agent";
				v.add(cmd, "", op.name);
				return ev(cmd, seq, 0, "");
			case 322: case 334:
				if (v.callKind == null || !"visitor".equals(v.callState)) return ev(cmd, seq, 1, "The visitor asked for no call.");
				v.callState = "live";
				v.add(cmd, "", connectionId(s));
				return ev(cmd, seq, 0, "");
			case 321: case 323: case 324: case 331: case 333: case 335: case 336: case 343:
				if (v.callKind != null) v.add(cmd, "", cmd == 323 || cmd == 335 ? connectionId(s) : op.name);
				v.callKind = null;
				v.callState = null;
				return ev(cmd, seq, 0, "");
			default:
				return ev(cmd, seq, 0, "");
		}
	}

	// ---------------------------------------------------------------- login

	private JSONObject login(int cmd, int seq, StubServer.Site site, String args, String text, String bearer) {
		String[] a = args.split(":", -1);
		int type = a.length > 1 ? (int) parseLong(a[1], 0) : 0;
		String cred = a.length > 2 ? a[2] : "";
		String email = text == null ? "" : text.substring(text.indexOf(':') + 1).trim();
		StubServer.Operator op = srv.operator(email);
		if (site == null || op == null || !op.siteIds.contains(site.id)) {
			return account(ev(cmd, seq, 3124, "Email or password is wrong."), 3, "Email or password is wrong.");
		}
		boolean ok;
		if (cmd == 501) {
			StubServer.Token t = srv.token(cred, "jwt");
			ok = t != null && t.op == op && t.siteId == site.id;
		} else {
			StubServer.Token t = srv.token(bearer, "jwt");
			ok = op.passwordMatches(cred) || (t != null && t.op == op && t.siteId == site.id);
		}
		if (!ok) return account(ev(cmd, seq, 3124, "Email or password is wrong."), 3, "Email or password is wrong.");
		if (op.ipBlocked) {
			return account(ev(cmd, seq, 1031, "Your IP address is not allowed to log in to this site. Please ask your administrator."), 1,
					"Your IP address is not allowed.");
		}
		if (op.ipBlockedByAdmin) return account(ev(cmd, seq, 3124, "IP blocked by the administrator."), 2, "Your IP address has been blocked by the administrator.");
		if (op.passwordExpired) return account(ev(cmd, seq, 3124, "Your password has expired."), 4, "Your password has expired.");
		if (!site.licenceValid()) return ev(cmd, seq, 1035, "Your trial has expired.");
		boolean force = type == 4 || type == 5;
		StubServer.Session old = srv.liveSessionOf(op);
		if (old != null && !force) return ev(cmd, seq, 1007, "You are already logged in on another device.");
		if (old != null) {
			old.ended = true;
			old.endCode = 1001;
		}
		StubServer.Session s = new StubServer.Session(op, site);
		srv.sessions.put(s.key, s);
		op.loggedIn = true;
		op.status = type == 2 || type == 5 ? "away" : "online";
		return loginEvent(cmd, seq, s);
	}

	/** (calls) The connection id of a login, as the call accept/refuse lines and ChatConfig "id" carry it. */
	static String connectionId(StubServer.Session s) {
		return "conn-" + Integer.toHexString(s.key.hashCode());
	}

	private JSONObject loginEvent(int cmd, int seq, StubServer.Session s) {
		s.maxSeq = Math.max(s.maxSeq, seq);
		JSONObject e = ev(cmd, seq, 0, s.key);
		e.put("g", s.maxSeq);
		JSONObject boot = new JSONObject(true);
		JSONObject config = Wire.chatConfig(srv, s.op);
		config.put("id", connectionId(s)); // (calls) this login's connection id; accept/refuse lines carry it in "c"
		config.put("guid", s.op.id); // the operator id, which 106 lines carry in "c"
		boot.put("a", config);
		boot.put("l", Wire.systemConfig(srv, s.site));
		boot.put("p", Wire.accountResponse(s.op.passwordWillExpire ? 5 : 0, "", ""));
		boot.put("q", obj("a", false, "b", 0, "c", s.site.licenceDays));
		e.put("e", boot);
		return e;
	}

	private static JSONObject account(JSONObject ev, int result, String message) {
		ev.put("e", obj("p", Wire.accountResponse(result, message, "")));
		return ev;
	}

	// ---------------------------------------------------------------- visitors and lines

	private JSONObject visitorsEvent(int seq, StubServer.Site site, long stamp) {
		JSONObject e = ev(115, seq, 0, "");
		JSONArray unchanged = new JSONArray();
		JSONArray changed = new JSONArray();
		boolean guids = srv.generation.is9OrLater();
		for (VisitorSide v : srv.visitors.values()) {
			if (v.site != site || !v.online) continue;
			if (stamp < 0 || v.version > stamp) changed.add(Wire.visitor(srv, v));
			else unchanged.add(guids ? v.guid : String.valueOf(v.id));
		}
		e.put("g", site.visitorStamp);
		JSONObject snap = new JSONObject(true);
		snap.put("n", unchanged);
		snap.put("v", changed);
		snap.put("t", StubServer.date(System.currentTimeMillis()));
		e.put("v", snap);
		return e;
	}

	/** Lines of the chats named by the markers, after each marker's sequence / message guid. */
	private JSONArray linesAfterMarkers(StubServer.Session s, JSONArray markers) {
		JSONArray out = new JSONArray();
		if (markers == null) return out;
		Map<VisitorSide, Boolean> seen = new HashMap<>();
		for (Object o : markers) {
			JSONObject mk = (JSONObject) o;
			VisitorSide v = srv.findVisitor(s.site, mk.getString("a"));
			if (v == null || seen.put(v, true) != null) continue;
			if (!v.involved.contains(s.op.id)) continue;
			// 9+ markers name the last line's guid (an unknown guid = from the start of this chat);
			// older ones carry the last line's sequence in "b"
			String guid = mk.getString("latestChatMessageGuid");
			int after = 0;
			if (guid != null && !guid.isEmpty()) {
				for (StubServer.Msg m : v.messages) if (m.guid.equals(guid)) after = m.seq;
			} else if (!srv.generation.is9OrLater()) {
				after = mk.getIntValue("b");
			}
			for (StubServer.Msg m : v.messages) if (m.seq > after) out.add(Wire.line(srv, v, m));
		}
		return out;
	}

	// ---------------------------------------------------------------- small helpers

	static String statusName(String s) {
		if (s == null) return "online";
		String t = s.trim().toLowerCase();
		if (t.equals("0") || t.equals(StubServer.ZERO_GUID) || t.equals("online")) return "online";
		if (t.equals("1") || t.equals("2") || t.endsWith("-000000000001") || t.equals("away")) return "away";
		if (t.equals("offline") || t.equals("3")) return "offline";
		return t;
	}

	static long parseLong(String s, long dflt) {
		try { return Long.parseLong(s.trim()); } catch (Exception e) { return dflt; }
	}

	static void addOnce(java.util.List<String> l, String v) { if (!l.contains(v)) l.add(v); }

	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject(true);
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}
}
