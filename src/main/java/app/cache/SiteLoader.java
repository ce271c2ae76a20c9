/*
 * Loads site information by site id or by an agent's email. It tries the portal URL first and
 * retries once against the base URL. A reply with a positive errorCode goes to the callback's
 * onError. A single site is stored in DataCache and passed to onSiteLoaded, while an email lookup
 * that finds zero or several sites passes the list to onSitesLoaded. The public methods start the
 * portal request, and the private request methods are the base-URL retries, whose failures go
 * straight to onError.
 */
package app.cache;

import android.net.Uri;

import com.elvavia.livechat.entity.SiteInfo;
import com.elvavia.livechat.network.MessageListener;
import com.elvavia.livechat.network.NetClientGet;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteLoader {
    private SessionCallback listener;
    private String portalUrl;
    private String baseUrl;

    public SiteLoader(String portal, String base, SessionCallback callback) {
        portalUrl = portal;
        baseUrl = base;
        listener = callback;
    }

    /**
     * Base-URL retry for loadSite. Network errors pass the failing URL to onError, and parse
     * errors pass the exception message.
     */
    private void requestSite(int siteId) {
        String path = "/sites/" + String.valueOf(siteId);
        Thread t2 = new NetClientGet(baseUrl + path, 15000, new MessageListener() {
            @Override
            public void onResponse(String errorUrl, int errorCode, String errorMessage) {
                listener.onError(errorUrl);
            }

            @Override
            public void onMessage(String result) {
                try {
                    handleSiteResponse(result);
                } catch (JSONException e) {
                    listener.onError(e.getMessage());
                }
            }
        });

        t2.start();
    }

    /**
     * A missing errorCode counts as 0, so any reply without a positive code is parsed as a site.
     * The site is cached in DataCache before onSiteLoaded runs, so the listener can already read
     * it from the cache.
     */
    private void handleSiteResponse(String result) throws JSONException {
        JSONObject response = new JSONObject(result);
        int errCode = response.optInt("errorCode", 0);
        if (errCode > 0) {
            String message = response.optString("errorMessage");
            listener.onError(message);
        } else {
            SiteInfo site = SiteInfo.parse(response);
            DataCache.getInstance().setSiteInfo(site);
            listener.onSiteLoaded(site);
        }
    }

    private void requestAgentByEmail(String email) {
        String path = "/agents/getByEmail?email=" + Uri.encode(email);

        Thread t2 = new NetClientGet(baseUrl + path, 15000, new MessageListener() {
            @Override
            public void onResponse(String errorUrl, int errorCode, String errorMessage) {
                listener.onError(errorUrl);
            }

            @Override
            public void onMessage(String result) {
                try {
                    handleAgentResponse(result);
                } catch (JSONException e) {
                    listener.onError(e.getMessage());
                }
            }
        });

        t2.start();
    }

    private void handleAgentResponse(String result) throws JSONException {
        JSONObject response = new JSONObject(result);
        // optInt with no default also yields 0 when errorCode is absent, matching
        // handleSiteResponse.
        int errCode = response.optInt("errorCode");
        if (errCode > 0) {
            String message = response.optString("errorMessage");
            listener.onError(message);
        } else {
            // A reply without a "sites" array throws JSONException. From the portal this triggers
            // the base-URL retry, and from the base URL it reaches onError.
            JSONArray arraySites = response.getJSONArray("sites");
            Vector sites = SiteInfo.parseArray(arraySites);
            // Several sites, or none, go to onSitesLoaded so the caller can choose. A single site
            // goes straight to onSiteLoaded.
            if (sites.size() != 1) {
                listener.onSitesLoaded(sites);
            } else {
                DataCache.getInstance().setSiteInfo((SiteInfo) sites.elementAt(0));
                listener.onSiteLoaded((SiteInfo) sites.elementAt(0));
            }
        }


    }

    // Falls back to the base URL when the portal request fails.
    public void loadSite(final int siteId) {
        String path = "/sites/" + String.valueOf(siteId);

        // Only a network failure or a JSON parse failure triggers the retry. A reply with a
        // positive errorCode is reported to onError without retrying.
        Thread t1 = new NetClientGet(portalUrl + path, 15000, new MessageListener() {
            @Override
            public void onResponse(String errorUrl, int errorCode, String errorMessage) {
                requestSite(siteId);
            }

            @Override
            public void onMessage(String result) {
                try {
                    handleSiteResponse(result);
                } catch (JSONException e) {
                    requestSite(siteId);
                }
            }
        });

        t1.start();
    }

    // Falls back to the base URL when the portal request fails.
    public void loadAgentByEmail(final String email) {
        // Uri.encode escapes the email so characters such as '+' or '@' stay intact as one query
        // value.
        String path = "/agents/getByEmail?email=" + Uri.encode(email);

        // Same retry rule as loadSite: a network or parse failure here repeats the lookup once
        // against the base URL.
        Thread t1 = new NetClientGet(portalUrl + path, 15000, new MessageListener() {
            @Override
            public void onResponse(String errorUrl, int errorCode, String errorMessage) {
                requestAgentByEmail(email);
            }

            @Override
            public void onMessage(String result) {
                try {
                    handleAgentResponse(result);
                } catch (JSONException e) {
                    requestAgentByEmail(email);
                }
            }
        });

        t1.start();
    }
}
