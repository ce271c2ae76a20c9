package com.elvavia.livechat.entity;

import org.json.JSONObject;

public class FieldOption {
    public String text;
    public String value;

    /**
     * Key "a" is the value (option id) and "b" the shown text; absent keys read as "". Null input
     * gives null.
     */
    public static FieldOption fromJson(JSONObject j) {
        if (j == null) {
            return null;
        }
        FieldOption option = new FieldOption();
        option.value = j.optString("a");
        option.text = j.optString("b");
        return option;
    }
}
