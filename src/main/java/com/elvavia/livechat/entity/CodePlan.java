/*
 * Code plan (campaign) entity parsed from compact JSON, holding its wrap-up custom fields.
 */
package com.elvavia.livechat.entity;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A code plan (campaign): its id (also as visitorId, the name the caches look it up by), name,
 * whether chats end in an automatic wrap-up, and the wrap-up custom fields.
 */
public class CodePlan {
    public String id;
    public String visitorId;
    public String name;
    public boolean autoWrapup;
    public Vector customFields = new Vector();

    /**
     * Short keys: "a" id, "b" name, "c" autoWrapup, "d" array of CustomFieldSet objects. Null
     * input gives null.
     */
    public static CodePlan fromJson(JSONObject j) throws JSONException {
        if (j == null) {
            return null;
        }
        CodePlan plan = new CodePlan();
        plan.id = j.optString("a");
        // The id is stored again as visitorId, so lookups by either field find the plan.
        plan.visitorId = plan.id;
        plan.name = j.optString("b");
        plan.autoWrapup = j.optBoolean("c");
        JSONArray fields = j.optJSONArray("d");
        if (fields != null) {
            for (int i = 0; i < fields.length(); i++) {
                // getJSONObject throws if an entry is not an object, which fails the whole plan,
                // unlike the opt reads above.
                plan.customFields.addElement(CustomFieldSet.fromJson(fields.getJSONObject(i)));
            }
        }
        return plan;
    }
}
