package com.elvavia.livechat.entity;

import org.json.JSONObject;

public class CustomVariable {
    public String name;
    public String value;

    /**
     * Key "a" is the name and "b" the value; absent keys read as "". Null input gives null.
     */
    public static CustomVariable fromJson(JSONObject j) {
        if (j == null) {
            return null;
        }
        CustomVariable cv = new CustomVariable();
        cv.name = j.optString("a");
        cv.value = j.optString("b");
        return cv;
    }
}
