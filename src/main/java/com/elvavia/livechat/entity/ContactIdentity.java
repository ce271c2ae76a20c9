package com.elvavia.livechat.entity;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One identity of a contact, e.g. type "visitor" with the visitor guid as value.
 */
public class ContactIdentity {
    public String type;
    public String value;

    /**
     * Each element needs the keys "type" and "value" (absent ones read as "").
     */
    public static Vector fromJsonArray(JSONArray array) throws JSONException {
        Vector identities = new Vector();
        if (array == null) {
            return identities;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject j = array.getJSONObject(i);
            ContactIdentity identity = new ContactIdentity();
            identity.type = j.optString("type");
            identity.value = j.optString("value");
            identities.addElement(identity);
        }
        return identities;
    }
}
