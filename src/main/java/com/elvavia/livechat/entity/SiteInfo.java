package com.elvavia.livechat.entity;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A site as the OneVue router answers it. Some values are read under two names by the screens;
 * both are filled from the same key (id = siteId, serverVersion = version, mainServerUrl =
 * chatServerUrl, standbyServerUrl = secondaryServerUrl, host = host[:port] of the chat server).
 */
public class SiteInfo {
    public int siteId;
    public int id;
    public int version;
    public int serverVersion;
    public String chatServerUrl;
    public String mainServerUrl;
    public String secondaryServerUrl;
    public String standbyServerUrl;
    public String portalPath;
    public String apiPath;
    public String baseUrl;
    public String host;
    public String token;
    public String name;
    public String alias;
    public String createTime;

    /**
     * Keys: siteId, name, version, chatServerUrl, secondaryServerUrl, portalPath, apiPath,
     * token, alias, createTime. baseUrl is the API path. Null input gives null.
     */
    public static SiteInfo parse(JSONObject j) {
        if (j == null) {
            return null;
        }
        SiteInfo site = new SiteInfo();
        site.siteId = j.optInt("siteId");
        site.id = site.siteId;
        site.version = j.optInt("version");
        site.serverVersion = site.version;
        site.chatServerUrl = j.optString("chatServerUrl");
        site.mainServerUrl = site.chatServerUrl;
        site.secondaryServerUrl = j.optString("secondaryServerUrl");
        site.standbyServerUrl = site.secondaryServerUrl;
        site.portalPath = j.optString("portalPath");
        site.apiPath = j.optString("apiPath");
        site.baseUrl = site.apiPath;
        site.host = android.net.Uri.parse(site.chatServerUrl).getEncodedAuthority();
        site.token = j.optString("token");
        site.name = j.optString("name");
        site.alias = j.optString("alias");
        site.createTime = j.optString("createTime");
        return site;
    }

    public static Vector parseArray(JSONArray array) throws JSONException {
        Vector sites = new Vector();
        if (array == null) {
            return sites;
        }
        for (int i = 0; i < array.length(); i++) {
            sites.addElement(parse(array.getJSONObject(i)));
        }
        return sites;
    }
}
