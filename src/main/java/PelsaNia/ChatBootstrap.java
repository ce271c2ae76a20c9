/*
 * Turns one bootstrap JSON object with single-letter keys into a bundle of public fields. `parse`
 * reads the arrays under "b", "c", "d", "f", "h", "i", "j", "k" and "t" into Vectors, converting
 * each element with the matching entity's `fromJson`. It reads the objects under "a", "l", "p" and
 * "q" into `session`, `settings`, `account` and `profile`. A missing array key leaves its Vector
 * null rather than empty, so readers must check for null before iterating.
 */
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
	/**
	 * Filled from "j" with KeyValue entries; `departments` (from "h") holds Agent objects and
	 * `codePlans` (from "i") holds CodePlan objects.
	 */
	public Vector autoInvitations;
	public Vector operators;
	public Vector chatRecords;
	public Vector unfinishedWrapups;
	public AccountResponse account;

	public Vector codePlans;
    public Vector departments;
	public Vector cannedMessages;
	public Vector cannedWebsites;
	public Vector cannedCategories;
	/**
	 * Log tag passed to DebugLog for this class's debug lines.
	 */
	private static final String TAG = "oOOoo\u015foOOoo\u0cb5\u015f";

	/**
	 * Returns null for null input. A JSONException from `getJSONObject(i)`, for example when an
	 * array element is not an object, ends the whole parse with no partial result.
	 */
	public static ChatBootstrap parse(JSONObject json) throws JSONException {
		if (json == null) return null;

		ChatBootstrap result = new ChatBootstrap();
		result.session = ChatConfig.fromJson(JsonUtil.getJsonObject(json, "a"));
		JSONArray jsonArray = JsonUtil.getJsonArray(json, "b");
		if (jsonArray != null) {
			result.operators = new Vector();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject operatorJson = jsonArray.getJSONObject(i);
				result.operators.addElement(OperatorProfile.fromJson(operatorJson));
			}
		}

		// Each block below reuses `jsonArray` and only creates its Vector when the key holds an
		// array, so an absent key leaves the field null.
		jsonArray = JsonUtil.getJsonArray(json, "c");
		if (jsonArray != null) {
			result.cannedMessages = new Vector();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject messageJson = jsonArray.getJSONObject(i);
				result.cannedMessages.addElement(QuickReply.fromAliasJson(messageJson));
			}
		}
		jsonArray = JsonUtil.getJsonArray(json, "d");
		if (jsonArray != null) {
			result.cannedWebsites = new Vector();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject websiteJson = jsonArray.getJSONObject(i);
				result.cannedWebsites.addElement(ItemDetail.fromJson(websiteJson));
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
			result.departments = new Vector();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject departmentJson = jsonArray.getJSONObject(i);
				Agent department = Agent.fromJson(departmentJson);
                result.departments.addElement(department);
			}
		}

		jsonArray = JsonUtil.getJsonArray(json, "i");
		if (jsonArray != null) {
			result.codePlans = new Vector();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject planJson = jsonArray.getJSONObject(i);
				CodePlan plan = CodePlan.fromJson(planJson);
				result.codePlans.addElement(plan);
			}
		}

		jsonArray = JsonUtil.getJsonArray(json, "j");
		if (jsonArray != null) {
			result.autoInvitations = new Vector();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject itemJson = jsonArray.getJSONObject(i);
				KeyValue kv = KeyValue.fromJson(itemJson);
				result.autoInvitations.addElement(kv);
			}
		}

		jsonArray = JsonUtil.getJsonArray(json, "k");
		if (jsonArray != null) {
			result.cannedCategories = new Vector();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject categoryJson = jsonArray.getJSONObject(i);
				CannedGroupEntity category = CannedGroupEntity.fromJson(categoryJson);
				result.cannedCategories.addElement(category);
			}
		}

		// The three single-object sections are read after all lists except the wrap-ups from "t".
		result.settings = ChatSystemConfig.fromJson(JsonUtil.getJsonObject(json, "l"));
		result.account = AccountResponse.fromJson(JsonUtil.getJsonObject(json, "p"));
		result.profile = ChatFlags.fromJson(JsonUtil.getJsonObject(json, "q"));

		jsonArray = JsonUtil.getJsonArray(json, "t");
		// Logs the raw "t" array before it is parsed, printing null when the key is absent.
		DebugLog.logDebug(TAG, "unfinishedWrapupsJson: " + jsonArray);
		if (jsonArray != null) {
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
