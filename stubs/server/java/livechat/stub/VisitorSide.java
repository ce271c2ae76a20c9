package livechat.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stub server (stand-in of the app's servers for tests and the start): one website visitor, both
 * its state on the chat server and the visitor side that tests drive (arrive, ask for a chat, send
 * messages, end, ask for and answer calls, join the signaling room). The operator sees each action
 * through the chat-server poll protocol.
 */
public final class VisitorSide {
	/** visitor statuses as the app reads them (enumVisitorStatus) */
	public static final int WAITING = 0, INVITED = 3, CHATTING = 2, ENDED = 9, BROWSING = 6, TRANSFERRING = 12;

	final StubServer server;
	final StubServer.Site site;
	public final String key;
	public final long id;
	public final String guid;
	public final String name;
	public final String email;
	final JSONObject seed;
	volatile int status = BROWSING;
	volatile boolean online = true;
	String url, title;
	int pages = 1;
	final long sessionBegin = System.currentTimeMillis() - 60_000;
	long pageEnter = sessionBegin;
	long chatBegin;
	int chatId;
	String chatGuid = "";
	String department;
	String codePlan;
	String ticketId = "";
	String invitation = "";
	final List<String> involved = new ArrayList<>();
	final List<String> active = new ArrayList<>();
	/** operator id a transfer waits for */
	String transferTo;
	final List<StubServer.Msg> messages = new ArrayList<>();
	int chatSeq;
	/** site stamp of the last change (for 115) */
	int version;
	/** "audio"/"video" while a call is asked for or running */
	String callKind;
	/** "visitor" or "agent": who asked; "live" once accepted */
	String callState;
	/** ended chats of this visitor (history) */
	final List<JSONObject> history = new ArrayList<>();
	/** offline messages this visitor left */
	final List<JSONObject> offlineMessages = new ArrayList<>();
	/** operator ids that still owe a wrap-up of the current/last chat */
	final List<String> wrapupPending = new ArrayList<>();
	/** submitted wrap-ups (raw 215 payloads) */
	public final List<String> wrapups = new ArrayList<>();
	int chatsTotal;

	VisitorSide(StubServer server, StubServer.Site site, JSONObject seed) {
		this.server = server;
		this.site = site;
		this.seed = seed;
		key = seed.getString("key");
		id = seed.getLongValue("id");
		guid = seed.getString("guid");
		name = seed.getString("name");
		email = seed.getString("email");
		url = seed.getString("url");
		title = seed.getString("title");
		department = seed.getString("department");
		codePlan = seed.getString("codePlan");
		version = site.visitorStamp;
	}

	// ---------------------------------------------------------------- what tests do as the visitor

	/** Moves to another page. */
	public void visitPage(String url, String title) {
		synchronized (server) {
			this.url = url;
			this.title = title;
			pages++;
			pageEnter = System.currentTimeMillis();
			touch();
		}
	}

	/** Asks for a chat (status waiting). */
	public void requestChat() { requestChat(""); }

	/** Asks for a chat with a first question. */
	public void requestChat(String question) {
		synchronized (server) {
			if (!online) throw new IllegalStateException("visitor left");
			status = WAITING;
			chatId = site.nextChatId++;
			chatGuid = UUID.randomUUID().toString();
			messages.clear();
			chatSeq = 0;
			involved.clear();
			active.clear();
			wrapupPending.clear();
			transferTo = null;
			callKind = null;
			chatBegin = System.currentTimeMillis();
			chatsTotal++;
			add(51, question == null ? "" : question, name);
			touch();
		}
	}

	/** Sends a chat message. */
	public void say(String text) {
		synchronized (server) {
			requireChat();
			add(50, text, name);
		}
	}

	/** Closes the chat from the visitor's side. */
	public void endChat() {
		synchronized (server) {
			requireChat();
			add(54, name + " has left the chat.", name);
			finishChat();
		}
	}

	/** Goes offline. */
	public void leave() {
		synchronized (server) {
			if (status == WAITING || status == CHATTING || status == TRANSFERRING) finishChat();
			online = false;
			touch();
		}
	}

	/** Asks the operator for an audio call. */
	public void requestAudio() { call("audio", 337); }

	/** Asks the operator for a video call. */
	public void requestVideo() { call("video", 325); }

	/** Accepts the operator's call request. */
	public void acceptCall() { answer(339, 327); }

	/** Refuses the operator's call request. */
	public void refuseCall() { answer(340, 328); }

	/** Cancels the visitor's own call request. */
	public void cancelCall() {
		synchronized (server) {
			requireCall();
			add("audio".equals(callKind) ? 338 : 326, "", name);
			callKind = null;
			callState = null;
		}
	}

	/** Hangs up a running call. */
	public void stopCall() {
		synchronized (server) {
			requireCall();
			add("audio".equals(callKind) ? 341 : 329, "", name);
			callKind = null;
			callState = null;
		}
	}

	/** Leaves an offline message (history: offline messages). */
	public void leaveOfflineMessage(String subject, String message) {
		synchronized (server) {
			JSONObject r = new JSONObject(true);
			r.put("id", UUID.randomUUID().toString());
			r.put("numId", site.nextChatId++);
			r.put("time", System.currentTimeMillis());
			r.put("visitorId", id);
			r.put("visitorGuid", guid);
			r.put("name", name);
			r.put("email", email);
			r.put("subject", subject);
			r.put("message", message);
			String dn = "";
			for (StubServer.Department d : site.departments) if (d.id.equals(department)) dn = d.name;
			r.put("departmentName", dn);
			r.put("url", url);
			r.put("title", title);
			offlineMessages.add(r);
		}
	}

	/** Opens this chat's signaling room as the visitor's end of the call. */
	public Signaling.Peer joinSignaling() {
		String room;
		synchronized (server) { room = chatGuid; }
		if (room.isEmpty()) throw new IllegalStateException("no chat");
		return server.signaling.connect(server.base().substring("https://".length()), room);
	}

	// ---------------------------------------------------------------- what tests read

	/** This chat's lines as the server keeps them. */
	public List<StubServer.Msg> transcript() { synchronized (server) { return new ArrayList<>(messages); } }

	/** Texts of the operator's lines (102/113) in this chat. */
	public List<String> operatorTexts() {
		List<String> r = new ArrayList<>();
		synchronized (server) { for (StubServer.Msg m : messages) if (m.type == 102 || m.type == 113 || m.type == 226) r.add(m.text); }
		return r;
	}

	public int status() { return status; }
	public String invitation() { synchronized (server) { return invitation; } }
	public boolean online() { return online; }
	public String chatGuid() { synchronized (server) { return chatGuid; } }
	public int chatId() { synchronized (server) { return chatId; } }
	public String ticketId() { synchronized (server) { return ticketId; } }
	/** "audio"/"video" while a call is asked for or running, else null */
	public String callKind() { synchronized (server) { return callKind; } }
	/** "visitor"/"agent" (who asked) or "live", else null */
	public String callState() { synchronized (server) { return callState; } }
	/** e-mails of the operators active in the chat */
	public List<String> operatorsInChat() {
		List<String> r = new ArrayList<>();
		synchronized (server) {
			for (String opId : active) for (StubServer.Operator o : server.operators.values()) if (o.id.equals(opId)) r.add(o.email);
		}
		return r;
	}
	public String page() { synchronized (server) { return url; } }

	// ---------------------------------------------------------------- server internals

	private void requireChat() {
		if (status != WAITING && status != CHATTING && status != TRANSFERRING) throw new IllegalStateException("no chat running");
	}

	private void requireCall() {
		if (callKind == null) throw new IllegalStateException("no call");
	}

	private void call(String kind, int type) {
		synchronized (server) {
			requireChat();
			callKind = kind;
			callState = "visitor";
			add(type, "", name);
		}
	}

	private void answer(int audioType, int videoType) {
		synchronized (server) {
			if (callKind == null || !"agent".equals(callState)) throw new IllegalStateException("the operator asked for no call");
			boolean accept = audioType == 339;
			add("audio".equals(callKind) ? audioType : videoType, "", name);
			if (accept) callState = "live"; else { callKind = null; callState = null; }
		}
	}

	/** Starts a chat run by another operator (not the app's session): status chatting, that operator active. */
	public void chatWith(String operatorEmail) {
		synchronized (server) {
			requestChat("");
			String op = server.operator(operatorEmail).id;
			involved.add(op);
			active.add(op);
			status = CHATTING;
			touch();
		}
	}

	/** Another operator's chat (fromEmail) waits as a transfer to toEmail: status transferring. */
	public void transferTo(String fromEmail, String toEmail) {
		synchronized (server) {
			chatWith(fromEmail);
			transferTo = server.operator(toEmail).id;
			involved.add(transferTo);
			status = TRANSFERRING;
			touch();
		}
	}

	/** Puts any chat line into this chat as the server would send it ("b" = text, "c" = sender). */
	public StubServer.Msg post(int type, String text, String sender) {
		synchronized (server) {
			return add(type, text, sender);
		}
	}

	StubServer.Msg add(int type, String text, String sender) {
		StubServer.Msg m = new StubServer.Msg(++chatSeq, type, text, sender, System.currentTimeMillis());
		messages.add(m);
		server.notifyAll();
		return m;
	}

	void touch() {
		site.visitorStamp++;
		version = site.visitorStamp;
	}

	/** Ends the running chat: status ended, history record, wrap-ups owed by the active operators. */
	void finishChat() {
		status = ENDED;
		callKind = null;
		callState = null;
		JSONObject cp = site.codePlan(codePlan);
		boolean wrap = cp != null && !cp.getBooleanValue("autoWrapup") && !cp.getJSONArray("fields").isEmpty();
		wrapupPending.clear();
		if (wrap) wrapupPending.addAll(active);
		history.add(record(true));
		touch();
	}

	/** A history record of the current chat. */
	JSONObject record(boolean ended) {
		JSONObject r = new JSONObject(true);
		r.put("id", chatGuid);
		r.put("chatId", chatId);
		r.put("chatGuid", chatGuid);
		r.put("visitorId", id);
		r.put("visitorGuid", guid);
		r.put("visitorName", name);
		r.put("visitorEmail", email);
		r.put("type", "chat");
		r.put("startTime", chatBegin);
		r.put("endTime", ended ? System.currentTimeMillis() : 0);
		r.put("departmentId", department);
		String dn = "";
		for (StubServer.Department d : site.departments) if (d.id.equals(department)) dn = d.name;
		r.put("departmentName", dn);
		r.put("url", url);
		r.put("title", title);
		r.put("codePlan", codePlan);
		JSONArray ops = new JSONArray();
		for (String opId : involved) for (StubServer.Operator o : server.operators.values()) if (o.id.equals(opId)) ops.add(o.name);
		r.put("operators", ops);
		JSONArray lines = new JSONArray();
		for (StubServer.Msg m : messages) {
			JSONObject l = new JSONObject(true);
			l.put("type", m.type);
			l.put("text", m.text);
			l.put("sender", m.sender);
			l.put("time", m.time);
			lines.add(l);
		}
		r.put("messages", lines);
		return r;
	}
}
