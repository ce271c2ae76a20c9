package PelsaNia;

import app.util.DebugLog;
import app.util.JsonUtil;

import com.elvavia.livechat.entity.AccountResponse;
import com.elvavia.livechat.entity.Agent;
import com.elvavia.livechat.entity.CodePlan;
import com.elvavia.livechat.entity.CannedGroupEntity;
import com.elvavia.livechat.entity.ChatConfig;
import com.elvavia.livechat.entity.ChatFlags;
import com.elvavia.livechat.entity.ChatRecord;
import com.elvavia.livechat.entity.ChatSystemConfig;
import com.elvavia.livechat.entity.ItemDetail;
import com.elvavia.livechat.entity.KeyValue;
import com.elvavia.livechat.entity.OperatorProfile;
import com.elvavia.livechat.entity.QuickReply;
import com.elvavia.livechat.entity.VisitorWrapper;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatBootstrap {

	public ChatConfig session;

	public ChatSystemConfig settings;
	public ChatFlags profile;
	public Vector teams;
	public Vector chats;
	public Vector chatRecords;
	public Vector unfinishedWrapups;
	public AccountResponse account;

	public Vector agents;
    public Vector robots;
	public Vector contacts;
	public Vector departments;
	public Vector queues;
	private static final String TAG = "oOOoo\u015foOOoo\u0cb5\u015f";

	/**
	 * Returns null for null input. A non-object array element makes getJSONObject throw, and that
	 * exception goes to the caller.
	 */
	public static ChatBootstrap parse(JSONObject json) throws JSONException {
		if (json == null) return null;

		ChatBootstrap result = new ChatBootstrap();
		// session, settings, account and profile are built with fromJson even when their key is
		// missing.
		result.session = ChatConfig.fromJson(JsonUtil.getJsonObject(json, "a"));
		JSONArray jsonArray = JsonUtil.getJsonArray(json, "b");
		// Each list is created only when its key is present. A missing key leaves the field null,
		// not empty, so callers must check for null.
		if (jsonArray != null) {
			result.chats = new Vector();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject contactJson = jsonArray.getJSONObject(i);
				result.chats.addElement(OperatorProfile.fromJson(contactJson));
			}
		}

		jsonArray = JsonUtil.getJsonArray(json, "c");
		if (jsonArray != null) {
			result.contacts = new Vector();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject contactJson = jsonArray.getJSONObject(i);
				result.contacts.addElement(QuickReply.fromAliasJson(contactJson));
			}
		}
		jsonArray = JsonUtil.getJsonArray(json, "d");
		if (jsonArray != null) {
			result.departments = new Vector();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject departJson = jsonArray.getJSONObject(i);
				result.departments.addElement(ItemDetail.fromJson(departJson));
			}
		}

		jsonArray = JsonUtil.getJsonArray(json, "f");
		if (jsonArray != null) {
			result.chatRecords = new Vector();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject chatJson = jsonArray.getJSONObject(i);
				ChatRecord record = ChatRecord.fromJson(chatJson);
				result.chatRecords.addElement(record);
			}
		}

		jsonArray = JsonUtil.getJsonArray(json, "h");
		if (jsonArray != null) {
			result.robots = new Vector();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject robotObj = jsonArray.getJSONObject(i);
				Agent robot = Agent.fromJson(robotObj);
                result.robots.addElement(robot);
			}
		}

		jsonArray = JsonUtil.getJsonArray(json, "i");
		if (jsonArray != null) {
			result.agents = new Vector();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject manJson = jsonArray.getJSONObject(i);
				CodePlan man = CodePlan.fromJson(manJson);
				result.agents.addElement(man);
			}
		}

		jsonArray = JsonUtil.getJsonArray(json, "j");
		if (jsonArray != null) {
			result.teams = new Vector();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject itemJson = jsonArray.getJSONObject(i);
				KeyValue kv = KeyValue.fromJson(itemJson);
				result.teams.addElement(kv);
			}
		}

		jsonArray = JsonUtil.getJsonArray(json, "k");
		if (jsonArray != null) {
			result.queues = new Vector();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject queueJson = jsonArray.getJSONObject(i);
				CannedGroupEntity entity = CannedGroupEntity.fromJson(queueJson);
				result.queues.addElement(entity);
			}
		}

		result.settings = ChatSystemConfig.fromJson(JsonUtil.getJsonObject(json, "l"));
		result.account = AccountResponse.fromJson(JsonUtil.getJsonObject(json, "p"));
		result.profile = ChatFlags.fromJson(JsonUtil.getJsonObject(json, "q"));

		jsonArray = JsonUtil.getJsonArray(json, "t");
		// Logs before the null check, so an absent "t" logs "null".
		DebugLog.logDebug(TAG, "unfinishedWrapupsJson: " + jsonArray);
		if (jsonArray != null) {
			// unfinishedWrapups keeps the server's order, one entry per array element.
			result.unfinishedWrapups = new Vector();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject wrapupJson = jsonArray.getJSONObject(i);
				VisitorWrapper wrapup = VisitorWrapper.fromJson(wrapupJson);
				result.unfinishedWrapups.addElement(wrapup);
			}
		}

		return result;
	}
}
