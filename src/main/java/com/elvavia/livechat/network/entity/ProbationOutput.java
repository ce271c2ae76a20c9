/*
 * Decodes a JSON object into an action, an error code, an error message and feature flags, kept as
 * public fields in a Serializable holder.
 */
package com.elvavia.livechat.network.entity;

import PelsaNia.ChatFeatureFlags;

import app.util.JsonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class ProbationOutput implements Serializable {
    private static final long serialVersionUID = -2344845750885018678L;

    public int action;
    public int errorCode;
    public String errorMessage;
    public ChatFeatureFlags trialInfo;

    /**
     * optInt and optString fall back to 0 and an empty string when a key is absent, so a missing
     * key yields defaults rather than an exception.
     */
    public static ProbationOutput getInstance(JSONObject object) {
        ProbationOutput probationOutput = new ProbationOutput();
        probationOutput.action = object.optInt("a");
        probationOutput.errorCode =  object.optInt("b");
        probationOutput.errorMessage = object.optString("c");
        probationOutput.trialInfo = ChatFeatureFlags.parse(JsonUtil.getJsonObject(object, "d"));
        return probationOutput;
    }
}
