/*
 * Canned message category entity, parsed from either compact or named JSON.
 */
package com.elvavia.livechat.entity;

import org.json.JSONObject;

/**
 * A canned message (or canned URL) category. code is the id and title/description the name, under
 * the names the screens read.
 */
public class CannedGroupEntity {
    public String id;
    public String code;
    public String name;
    public String title;
    public String description;

    /**
     * One name is copied into name, title and description, and one id into id and code, so every
     * screen's field reads the same value.
     */
    private static CannedGroupEntity create(String id, String name) {
        CannedGroupEntity group = new CannedGroupEntity();
        group.id = id;
        group.code = id;
        group.name = name;
        group.title = name;
        group.description = name;
        return group;
    }

    /**
     * Short keys: "a" id, "b" name. Null input gives null.
     */
    public static CannedGroupEntity fromJson(JSONObject j) {
        if (j == null) {
            return null;
        }
        return create(j.optString("a"), j.optString("b"));
    }

    /**
     * Named keys: "id", "name". Null input gives null.
     */
    public static CannedGroupEntity fromNamedJson(JSONObject j) {
        if (j == null) {
            return null;
        }
        return create(j.optString("id"), j.optString("name"));
    }
}
