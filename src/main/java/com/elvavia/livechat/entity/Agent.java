/*
 * Department entity parsed from compact JSON, holding its id, name and operator ids.
 */
package com.elvavia.livechat.entity;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A department with the ids of its operators (visitorIds is the same list).
 */
public class Agent {
    public String id;
    public String name;
    public Vector<String> operatorIds = new Vector<String>();
    /**
     * Aliases the same Vector as operatorIds, not a copy, so adding to either one changes both.
     */
    public Vector<String> visitorIds = operatorIds;

    /**
     * Short keys: "a" id, "b" name, "c" array of operator ids. Null input gives null.
     */
    public static Agent fromJson(JSONObject j) {
        if (j == null) {
            return null;
        }
        Agent agent = new Agent();
        agent.id = j.optString("a");
        agent.name = j.optString("b");
        JSONArray ids = j.optJSONArray("c");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                // optString turns a non-string entry into its text and a null entry into an empty
                // string, so every slot is filled.
                agent.operatorIds.addElement(ids.optString(i));
            }
        }
        return agent;
    }
}
