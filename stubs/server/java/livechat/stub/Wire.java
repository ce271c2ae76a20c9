/*
 * Turns the server's in-memory state (visitors, chat lines, operators, sites, departments, code
 * plans, canned items, past chats and offline messages) into fastjson objects and arrays keyed
 * mostly by short letters, some also repeating the same values under named keys. Its static
 * methods keep no state of their own; they read StubServer fields and the seed JSON held on sites
 * and visitors. Each call builds a new object. The server generation picks the key or value form
 * in two cases: the line's "a" and the profile's "b".
 */
package livechat.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Stub server (stand-in of the app's servers for tests and the start): the wire forms (JSON keys
 * the app's parsers read) of the server's state.
 */
final class Wire {
	private Wire() {
	}

	/** A visitor as the app's Visitor(JSONObject) reads it (VisitorState + VisitorChatDetail + Visitor keys). */
	static JSONObject visitor(StubServer srv, VisitorSide v) {
		JSONObject j = new JSONObject(true);
		j.put("a", v.id);
		j.put("bj", v.guid);
		j.put("c", v.status);
		j.put("w", v.pages);
		j.put("x", v.url);
		j.put("az", v.title);
		j.put("ay", StubServer.date(v.pageEnter));
		if (v.chatBegin > 0) j.put("ak", StubServer.date(v.chatBegin));
		j.put("n", v.name);
		j.put("o", v.email);
		j.put("v", v.chatsTotal);
		j.put("z", v.name);
		j.put("aa", v.email);
		j.put("ae", new JSONArray(new java.util.ArrayList<Object>(v.involved)));
		j.put("af", new JSONArray(new java.util.ArrayList<Object>(v.active)));
		j.put("co", v.callKind == null ? 0 : ("live".equals(v.callState) ? 2 : 1));
		j.put("al", v.ticketId);
		j.put("an", v.department);
		j.put("ar", v.codePlan);
		j.put("av", 0);
		j.put("aw", v.id);
		j.put("ax", v.url);
		j.put("bb", v.title);
		j.put("bc", new JSONArray());
		j.put("bd", v.chatId);
		j.put("bk", v.chatGuid);
		j.put("be", v.id);
		j.put("bi", new JSONArray());
		j.put("br", new JSONArray());
		j.put("da", 0);
		j.put("cr", true);
		j.put("b", v.id);
		j.put("d", v.seed.getString("browser"));
		j.put("e", v.seed.getString("os"));
		j.put("g", "1920x1080");
		j.put("h", v.seed.getString("language"));
		j.put("i", v.seed.getString("ip"));
		j.put("j", v.seed.getString("countryName"));
		j.put("l", v.seed.getString("city"));
		j.put("m", "UTC");
		j.put("t", StubServer.date(v.sessionBegin - 86_400_000L));
		j.put("u", 1 + v.chatsTotal);
		j.put("y", v.seed.getString("referrer"));
		j.put("at", v.seed.getString("url"));
		j.put("au", v.seed.getString("title"));
		j.put("bh", v.seed.getString("country"));
		j.put("s", StubServer.date(v.sessionBegin));
		if (!v.wrapupPending.isEmpty()) {
			StubServer.Operator o = null;
			for (StubServer.Operator x : srv.operators.values()) if (x.id.equals(v.wrapupPending.get(0))) o = x;
			j.put("wrapUpResponsibleAgent", o == null ? "" : o.id);
		}
		return j;
	}

	/** A chat line ("m" of the poll answer). */
	static JSONObject line(StubServer srv, VisitorSide v, StubServer.Msg m) {
		JSONObject j = new JSONObject(true);
		if (srv.generation.is9OrLater()) j.put("a", v.guid);
		else j.put("a", v.id);
		j.put("b", m.text);
		j.put("c", m.sender);
		j.put("d", m.type);
		j.put("e", m.seq);
		j.put("f", StubServer.date(m.time));
		j.put("messageGuid", m.guid);
		return j;
	}

	static JSONObject accountResponse(int result, String message, String detail) {
		JSONObject j = new JSONObject(true);
		j.put("a", result);
		j.put("b", message);
		j.put("c", detail);
		j.put("d", "");
		return j;
	}

	/** Feature bits the app checks on ChatConfig "an": 15 monitor, 16 invite, 17 join. */
	static int featureFlags(StubServer.Operator op) {
		int f = 0;
		if (op.permissions.getBooleanValue("canMonitor")) f |= 0x8000;
		if (op.permissions.getBooleanValue("canInvite")) f |= 0x10000;
		if (op.permissions.getBooleanValue("canJoin")) f |= 0x20000;
		return f;
	}

	/** Operator profile and preferences (login event e.a), from the stored 126 payload if any. */
	static JSONObject chatConfig(StubServer srv, StubServer.Operator op) {
		JSONObject j = null;
		if (op.preferences != null && op.preferences.trim().startsWith("{")) {
			try { j = com.alibaba.fastjson.JSON.parseObject(op.preferences); } catch (Exception ignored) { j = null; }
		}
		if (j == null) {
			j = new JSONObject(true);
			j.put("d", true);
			j.put("j", true);
			j.put("g", true);
			j.put("ifNotificationIncomingAudioVideoChat", true);
			j.put("ifNotificationAudioVideoChatEnded", true);
			j.put("bi", "{\"avis\":true,\"aves\":true}");
		}
		j.put("a", op.id);
		j.put("b", op.name);
		j.put("c", op.email);
		j.put("an", featureFlags(op));
		j.put("agentEmail", op.email);
		j.put("w", srv.base() + "/adminManage/adminpanel/operatoravatarforvm.aspx?siteId=" + op.siteIds.get(0) + "&operatorId=" + op.id);
		j.put("isAdmin", op.admin);
		j.put("canTransfer", op.permissions.getBooleanValue("canTransfer"));
		j.put("canInvite", op.permissions.getBooleanValue("canInvite"));
		j.put("canJoin", op.permissions.getBooleanValue("canJoin"));
		j.put("canAudioVideo", op.permissions.getBooleanValue("audioVideo"));
		return j;
	}

	/** Site settings (login event e.l). */
	static JSONObject systemConfig(StubServer srv, StubServer.Site site) {
		JSONObject j = new JSONObject(true);
		j.put("a", site.id);
		j.put("g", true);
		j.put("ae", true);
		j.put("af", true);
		j.put("ifEnableAutoAllocation", false);
		j.put("ssoLogoutUrl", srv.base() + "/sso/logout?siteId=" + site.id);
		j.put("encoding", "");
		j.put("hostExternalUrl", srv.signalingBase());
		j.put("globalAPIUrl", srv.base());
		j.put("ifEnableAudioVideoChat", true);
		j.putAll(site.settings);
		return j;
	}

	static JSONObject operatorProfile(StubServer srv, StubServer.Operator o) {
		JSONObject j = new JSONObject(true);
		String st = o.loggedIn ? o.status : "offline";
		j.put("a", o.id);
		int code = "online".equals(st) ? 0 : "away".equals(st) ? 1 : 2;
		// "b" is the status code the app compares ("0"/"1"/"2"; the GUID form on X and X2)
		boolean x = srv.generation == Generation.X || srv.generation == Generation.X2;
		j.put("b", x ? StubServer.ZERO_GUID.substring(0, 35) + code : String.valueOf(code));
		j.put("c", code);
		j.put("d", o.name);
		j.put("avatar", srv.base() + "/adminManage/adminpanel/operatoravatarforvm.aspx?siteId=" + o.siteIds.get(0) + "&operatorId=" + o.id);
		j.put("email", o.email);
		return j;
	}

	static JSONArray departments(StubServer srv, StubServer.Site site) {
		JSONArray list = new JSONArray();
		for (StubServer.Department d : site.departments) {
			JSONArray ids = new JSONArray();
			for (String email : d.operatorEmails) {
				StubServer.Operator o = srv.operator(email);
				if (o != null) ids.add(o.id);
			}
			JSONObject j = new JSONObject(true);
			j.put("a", d.id);
			j.put("b", d.name);
			j.put("c", ids);
			j.put("id", d.id);
			j.put("name", d.name);
			j.put("operatorIds", ids);
			list.add(j);
		}
		return list;
	}

	/** A code plan with its wrap-up fields (CustomFieldSet keys). */
	static JSONObject codePlan(JSONObject cp) {
		JSONArray fields = new JSONArray();
		for (Object o : cp.getJSONArray("fields")) {
			JSONObject f = (JSONObject) o;
			JSONObject j = new JSONObject(true);
			j.put("a", f.getString("id"));
			j.put("b", f.getIntValue("kind"));
			j.put("c", f.getBooleanValue("required"));
			j.put("d", f.getString("name"));
			j.put("commonFieldId", f.getString("id"));
			JSONArray opts = f.getJSONArray("options");
			if (opts != null) {
				JSONArray jo = new JSONArray();
				int i = 0;
				for (Object x : opts) {
					String id = f.getString("id") + "-" + (++i);
					jo.add(ChatServer.obj("a", id, "b", x, "id", id, "name", x, "value", x));
				}
				j.put("e", jo);
			}
			fields.add(j);
		}
		JSONObject j = new JSONObject(true);
		j.put("a", cp.getString("id"));
		j.put("b", cp.getString("name"));
		j.put("c", cp.getBooleanValue("autoWrapup"));
		j.put("d", fields);
		j.put("id", cp.getString("id"));
		j.put("visitorId", cp.getString("id"));
		j.put("name", cp.getString("name"));
		j.put("autoWrapup", cp.getBooleanValue("autoWrapup"));
		j.put("customFields", fields);
		return j;
	}

	static JSONArray cannedCategories(StubServer.Site site) {
		JSONArray list = new JSONArray();
		for (Object o : site.seed.getJSONArray("cannedCategories")) {
			JSONObject c = (JSONObject) o;
			list.add(ChatServer.obj("a", c.getString("id"), "b", c.getString("name"), "id", c.getString("id"),
					"name", c.getString("name"), "title", c.getString("name"), "parentId", ""));
		}
		return list;
	}

	static boolean visibleTo(JSONObject canned, StubServer.Operator op) {
		return canned.getBooleanValue("public") || op.email.equalsIgnoreCase(canned.getString("owner"));
	}

	/** Canned messages in the short form (QuickReply.fromAliasJson: a id, b name, c message, d category). */
	static JSONArray cannedMessagesShort(StubServer.Site site, StubServer.Operator op) {
		JSONArray list = new JSONArray();
		for (Object o : site.seed.getJSONArray("cannedMessages")) {
			JSONObject c = (JSONObject) o;
			if (visibleTo(c, op)) list.add(ChatServer.obj("a", c.getString("id"), "b", c.getString("name"), "c", c.getString("message"), "d", c.getString("categoryId")));
		}
		return list;
	}

	/** Canned messages in the named form (id, name, message, categoryId). */
	static JSONArray cannedMessagesNamed(StubServer.Site site, StubServer.Operator op, Boolean publicOnes) {
		JSONArray list = new JSONArray();
		for (Object o : site.seed.getJSONArray("cannedMessages")) {
			JSONObject c = (JSONObject) o;
			if (!visibleTo(c, op)) continue;
			if (publicOnes != null && c.getBooleanValue("public") != publicOnes) continue;
			list.add(ChatServer.obj("id", c.getString("id"), "name", c.getString("name"), "message", c.getString("message"),
					"categoryId", c.getString("categoryId"), "isPublic", c.getBooleanValue("public")));
		}
		return list;
	}

	/** Canned websites (ItemDetail: a id, b name, c url, d category). */
	static JSONArray cannedWebsites(StubServer.Site site) {
		JSONArray list = new JSONArray();
		for (Object o : site.seed.getJSONArray("cannedWebsites")) {
			JSONObject c = (JSONObject) o;
			list.add(ChatServer.obj("a", c.getString("id"), "b", c.getString("name"), "c", c.getString("url"), "d", c.getString("categoryId")));
		}
		return list;
	}

	/** Action names of the chat-line codes the stub produces (history in the named form). */
	private static final java.util.Map<Integer, String> ACTIONS = new java.util.HashMap<>();
	static {
		String[] n = {"0", "systemEndChat", "50", "visitorAddTextMessage", "51", "visitorRequestChat", "54", "visitorEndChat",
				"102", "agentSendText", "104", "agentAcceptChat", "105", "agentRefuseChat", "106", "agentEndChat",
				"107", "agentJoinChat", "108", "agentTransferChat", "113", "agentSendUrl", "219", "agentAcceptTransfer",
				"220", "agentRefuseTransfer", "320", "agentVideoChatRequest", "321", "agentVideoChatCancelRequest",
				"322", "agentVideoChatAccept", "323", "agentVideoChatRefuse", "324", "agentVideoChatStop",
				"325", "visitorVideoChatRequest", "326", "visitorVideoChatCancelRequest", "327", "visitorVideoChatAccept",
				"328", "visitorVideoChatRefuse", "329", "visitorVideoChatStop", "331", "systemVideoChatEnd",
				"332", "agentAudioChatRequest", "333", "agentAudioChatCancelRequest", "334", "agentAudioChatAccept",
				"335", "agentAudioChatRefuse", "336", "agentAudioChatStop", "337", "visitorAudioChatRequest",
				"338", "visitorAudioChatCancelRequest", "339", "visitorAudioChatAccept", "340", "visitorAudioChatRefuse",
				"341", "visitorAudioChatStop", "343", "systemAudioChatEnd"};
		for (int i = 0; i < n.length; i += 2) ACTIONS.put(Integer.parseInt(n[i]), n[i + 1]);
	}

	private static int senderType(int type) {
		return type >= 50 && type < 100 || type >= 325 && type <= 329 || type >= 337 && type <= 341 ? 0 : type == 0 || type == 331 || type == 343 ? 2 : 1;
	}

	private static String iso(long ms) {
		return new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date(ms));
	}

	/** Wrap-up category names picked in a 215 payload (JSON with a "category"/"categories" value), else "". */
	private static String category(JSONObject r) {
		String w = r.getString("wrapup");
		if (w == null) return "";
		try {
			JSONObject j = com.alibaba.fastjson.JSON.parseObject(w);
			Object c = j.containsKey("category") ? j.get("category") : j.get("categories");
			return c == null ? "" : c instanceof JSONArray ? String.join(",", ((JSONArray) c).toJavaList(String.class)) : c.toString();
		} catch (Exception notJson) {
			return "";
		}
	}

	/** A history record in the compact form (130/315 and the 9+ history API); detail adds the lines. */
	static JSONObject chatRecord(JSONObject r, boolean detail) {
		JSONArray lines = new JSONArray();
		if (detail) {
			for (Object o : r.getJSONArray("messages")) {
				JSONObject m = (JSONObject) o;
				int type = m.getIntValue("type");
				lines.add(ChatServer.obj("b", type, "c", m.getString("text"), "d", senderType(type), "e", m.getString("sender"),
						"g", m.getLongValue("time") / 1000, "i", ""));
			}
		}
		JSONObject g = new JSONObject(true);
		g.put("a", r.getString("visitorName"));
		g.put("b", r.getString("visitorEmail"));
		g.put("f", "");
		g.put("g", StubServer.date(r.getLongValue("startTime")));
		g.put("h", StubServer.date(r.getLongValue("endTime")));
		g.put("i", r.getJSONArray("operators"));
		g.put("k", lines.toJSONString());
		g.put("m", r.getString("departmentName"));
		g.put("p", r.getString("url"));
		g.put("q", r.getString("title"));
		g.put("x", r.getString("codePlan"));
		return ChatServer.obj("a", r.getLongValue("chatId"), "b", r.getString("chatGuid"), "c", 0, "d", r.getLongValue("visitorId"),
				"e", r.getString("visitorGuid"), "f", category(r), "g", g);
	}

	/** A history record in the X2 named form; detail adds the lines. */
	static JSONObject chatRecordNamed(JSONObject r, boolean detail) {
		JSONArray lines = new JSONArray();
		if (detail) {
			for (Object o : r.getJSONArray("messages")) {
				JSONObject m = (JSONObject) o;
				int type = m.getIntValue("type");
				int st = senderType(type);
				lines.add(ChatServer.obj("chatAction", ACTIONS.getOrDefault(type, "systemEndChat"), "time", iso(m.getLongValue("time")),
						"senderName", m.getString("sender"), "senderType", st == 0 ? "visitor" : st == 1 ? "agent" : "system",
						"translatedMessage", "", "message", m.getString("text")));
			}
		}
		JSONArray agents = new JSONArray();
		for (Object o : r.getJSONArray("operators")) agents.add(ChatServer.obj("agent", ChatServer.obj("displayName", o)));
		JSONObject j = new JSONObject(true);
		j.put("id", r.getString("chatGuid"));
		j.put("visitorId", r.getString("visitorGuid"));
		j.put("preChatName", r.getString("visitorName"));
		j.put("preChatEmail", r.getString("visitorEmail"));
		j.put("chatWrapup", ChatServer.obj("comment", ""));
		String cat = category(r);
		j.put("wrapupCategoryGroups", new JSONArray().fluentAdd(ChatServer.obj("wrapupCategoryOptions",
				cat.isEmpty() ? new JSONArray() : new JSONArray().fluentAdd(ChatServer.obj("name", cat)))));
		j.put("startTime", iso(r.getLongValue("startTime")));
		j.put("endTime", iso(r.getLongValue("endTime")));
		j.put("chatAgents", agents);
		j.put("messages", lines.toJSONString());
		j.put("department", ChatServer.obj("name", r.getString("departmentName")));
		j.put("source", "website");
		j.put("requestingPageURL", r.getString("url"));
		j.put("requestingPageTitle", r.getString("title"));
		j.put("campaignId", r.getString("codePlan"));
		j.put("fieldResults", new JSONArray());
		return j;
	}

	/** An offline message, compact (sessionType 1, "h") or named (X2) form. */
	static JSONObject offlineRecord(JSONObject r, boolean named) {
		if (named) {
			return ChatServer.obj("id", r.getString("id"), "visitorId", r.getString("visitorGuid"), "createdTime", iso(r.getLongValue("time")),
					"name", r.getString("name"), "email", r.getString("email"), "subject", r.getString("subject"),
					"message", r.getString("message"), "department", ChatServer.obj("name", r.getString("departmentName")),
					"source", "website", "requestingPageTitle", r.getString("title"), "requestingPageURL", r.getString("url"),
					"fieldResults", new JSONArray());
		}
		JSONObject h = ChatServer.obj("a", StubServer.date(r.getLongValue("time")), "b", r.getString("name"), "e", r.getString("email"),
				"f", r.getString("subject"), "g", r.getString("message"), "h", r.getString("departmentName"),
				"l", r.getString("title"), "m", r.getString("url"));
		return ChatServer.obj("a", r.getLongValue("numId"), "b", r.getString("id"), "c", 1, "d", r.getLongValue("visitorId"),
				"e", r.getString("visitorGuid"), "f", "", "h", h);
	}
}
