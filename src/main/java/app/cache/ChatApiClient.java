/*
 * Fetches chat links or account data over HTTP GET by appending a query string to baseUrl, and on
 * a failed request or an unparsable reply repeats the identical query against serverUrl. Each
 * public request method pairs with one private fallback method and one parser. The site-info path
 * parses a single link, while the list and parameter paths parse a status-coded envelope. All
 * results and errors leave through the AccountCallback given at construction. Errors are only
 * reported by the fallback stage, never by the first attempt.
 */
package app.cache;

import android.net.Uri;

import com.elvavia.livechat.entity.AccountResponse;
import com.elvavia.livechat.entity.ChatLink;
import com.elvavia.livechat.network.MessageListener;
import com.elvavia.livechat.network.NetClientGet;

import java.util.Vector;

import app.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatApiClient {
    private boolean secure = false;
    /**
     * Every query begins with '?', so baseUrl and serverUrl must not already carry a query string
     * of their own.
     */
    private String baseUrl;
    private AccountCallback callback;
    /**
     * Fallback host: each private request method sends the same query here after the first attempt
     * against baseUrl fails.
     */
    private String serverUrl;

    public ChatApiClient(String baseUrl, String serverUrl, AccountCallback callback) {
        this.secure = false;
        this.baseUrl = baseUrl;
        this.serverUrl = serverUrl;
        this.callback = callback;
    }

    /**
     * Same as the three-argument constructor except that it stores the https flag in secure
     * instead of leaving it false.
     */
    public ChatApiClient(String baseUrl, String serverUrl, AccountCallback callback, boolean https) {
        this.baseUrl = baseUrl;
        this.serverUrl = serverUrl;
        this.callback = callback;
        this.secure = https;
    }

    // On a bad reply or a failed request the same query is retried against the server URL.
    public void requestSiteInfo(int accountId) {
        // For accountId 42 the request goes to baseUrl + "?siteId=42". The variable is final so
        // the anonymous listener can hand the exact same text to requestEntity.
        final String query = "?siteId=" + accountId;
        new NetClientGet(this.baseUrl + query, 15000, new MessageListener() {
            @Override
            public void onMessage(String message) {
                try {
                    ChatApiClient.this.parseEntity(message);
                } catch (JSONException e) {
                    // A reply that is not a JSON object ChatLink accepts is not reported to the
                    // callback; it triggers the server-URL attempt instead.
                    ChatApiClient.this.requestEntity(query);
                }
            }

            @Override
            public void onResponse(String response, int statusCode, String errorMessage) {
                // statusCode and errorMessage are ignored here, so any call to onResponse starts
                // the fallback.
                ChatApiClient.this.requestEntity(query);
            }
        }).start();
    }

    public void requestSiteList(int accountId) {
        // Same shape as requestSiteInfo with action=1 placed first, for example
        // "?action=1&siteId=42", and the reply is decoded by parseListResponse.
        final String query = "?action=1&siteId=" + accountId;
        new NetClientGet(this.baseUrl + query, 15000, new MessageListener() {
            @Override
            public void onMessage(String message) {
                try {
                    ChatApiClient.this.parseListResponse(message);
                } catch (JSONException e) {
                    ChatApiClient.this.requestList(query);
                }
            }

            @Override
            public void onResponse(String response, int statusCode, String errorMessage) {
                ChatApiClient.this.requestList(query);
            }
        }).start();
    }

    public void requestWithParams(String action, String accountName, String email, String ssoKeyValue) {
        // Only the account name passes through PasswordEncryptor. Action, email and ssoKeyValue go
        // into the query URL-encoded.
        String encodedAccountName = PasswordEncryptor.encrypt(accountName);
        // The encrypted name is appended exactly as returned, and requestAgentList reuses this
        // finished query verbatim on the fallback.
        final String query = "?a=" + Uri.encode(action) + "&b=" + encodedAccountName + "&c=" + Uri.encode(email) + "&d=" + Uri.encode(ssoKeyValue);
        new NetClientGet(this.baseUrl + query, 15000, new MessageListener() {
            @Override
            public void onMessage(String message) {
                try {
                    ChatApiClient.this.parseAgentListResponse(message);
                } catch (JSONException e) {
                    ChatApiClient.this.requestAgentList(query);
                }
            }

            @Override
            public void onResponse(String response, int statusCode, String errorMessage) {
                ChatApiClient.this.requestAgentList(query);
            }
        }).start();
    }

    /**
     * Second and last attempt for site info: there is no further retry, so every failure here
     * becomes an onError call.
     */
    private void requestEntity(String query) {
        new NetClientGet(this.serverUrl + query, 15000, new MessageListener() {
            @Override
            public void onMessage(String message) {
                try {
                    ChatApiClient.this.parseEntity(message);
                } catch (JSONException e) {
                    // The raw reply is embedded in the error text, so a non-JSON page reaches the
                    // callback as "Server Error: " followed by that page.
                    ChatApiClient.this.callback.onError("Server Error: " + message);
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(String response, int statusCode, String errorMessage) {
                // Only the response text is forwarded to the callback; statusCode and errorMessage
                // are dropped.
                ChatApiClient.this.callback.onError(response);
            }
        }).start();
    }

    /**
     * Fallback for requestSiteList, with the same error handling as requestEntity.
     */
    private void requestList(String query) {
        new NetClientGet(this.serverUrl + query, 15000, new MessageListener() {
            @Override
            public void onMessage(String message) {
                try {
                    ChatApiClient.this.parseListResponse(message);
                } catch (JSONException e) {
                    ChatApiClient.this.callback.onError("Server Error: " + message);
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(String response, int statusCode, String errorMessage) {
                ChatApiClient.this.callback.onError(response);
            }
        }).start();
    }

    /**
     * Fallback for requestWithParams; the query already holds the encrypted account name and the
     * encoded parameters.
     */
    private void requestAgentList(String query) {
        new NetClientGet(this.serverUrl + query, 15000, new MessageListener() {
            @Override
            public void onMessage(String message) {
                try {
                    ChatApiClient.this.parseAgentListResponse(message);
                } catch (JSONException e) {
                    ChatApiClient.this.callback.onError("Server Error: " + message);
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(String response, int statusCode, String errorMessage) {
                ChatApiClient.this.callback.onError(response);
            }
        }).start();
    }

    /**
     * There is no status check: the whole reply must be a JSON object that ChatLink.parseLink
     * accepts. A malformed string throws JSONException before the callback runs.
     */
    private void parseEntity(String message) throws JSONException {
        ChatLink link = ChatLink.parseLink(new JSONObject(message));
        this.callback.onLinkReceived(link);
    }

    /**
     * A "c" of 0 means success: a single link goes to onLinkReceived and any other number, none
     * included, to onLinksLoaded.
     * Any other code goes to onAccountLoaded with the "d" text and the parsed "f" object. A missing or
     * non-numeric field throws JSONException, which the caller treats as a bad reply.
     */
    private void parseListResponse(String message) throws JSONException {
        JSONObject json = new JSONObject(message);
        if (json.getInt("c") == 0) {
            Vector es = ChatLink.parseLinks(json.getJSONArray("e"));
            // With three links in "e", onLinksLoaded gets all three. With an empty array it gets
            // an empty Vector. With exactly one, the lone link is unwrapped and cast.
            if (es.size() != 1) {
                this.callback.onLinksLoaded(es);
                return;
            } else {
                this.callback.onLinkReceived((ChatLink) es.elementAt(0));
                return;
            }
        }
        // The non-zero branch reads "f" before "d", and the callback fires only after both
        // succeed, so a missing "d" throws and discards the parsed account.
        AccountResponse f = AccountResponse.fromJson(JsonUtil.getJsonObject(json, "f"));
        this.callback.onAccountLoaded(json.getString("d"), f);
    }

    /**
     * Uses the same decoding rules as parseListResponse, applied to replies of the a/b/c/d query.
     * A JSONException sends the caller to requestAgentList.
     */
    private void parseAgentListResponse(String message) throws JSONException {
        JSONObject json = new JSONObject(message);
        if (json.getInt("c") == 0) {
            Vector es = ChatLink.parseLinks(json.getJSONArray("e"));
            if (es.size() != 1) {
                this.callback.onLinksLoaded(es);
                return;
            } else {
                this.callback.onLinkReceived((ChatLink) es.elementAt(0));
                return;
            }
        }
        AccountResponse f = AccountResponse.fromJson(JsonUtil.getJsonObject(json, "f"));
        this.callback.onAccountLoaded(json.getString("d"), f);
    }
}
