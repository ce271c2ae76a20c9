/*
 * Fetches the site's chatbot list once over HTTP and turns bot ids into display names. loadBots
 * starts an asynchronous GET whose listener fills the shared botNames map and then sets the
 * volatile loaded flag. getBotName starts that load and polls the flag before it reads the map,
 * falling back to "Bot".
 */
package app.util;

import android.util.Log;

import com.elvavia.livechat.activity.GlobalBean;
import com.elvavia.livechat.network.NetClientGet;
import com.elvavia.livechat.network.MessageListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BotRegistry {
    /**
     * Maps bot id strings to names. It stays null until a listener callback replaces it, and
     * loadBots checks exactly that, so calls made before any callback each start a new request.
     */
    public static HashMap botNames;
    /**
     * Volatile so that the write from the listener thread is seen by threads polling in
     * getBotName. Each callback assigns botNames before it sets this flag.
     */
    public static volatile boolean loaded;

    public static void loadBots(){
        if (botNames == null) {
            String getUri = "/api/Bot/Chatbots?siteId=" + GlobalBean.getInstance().siteId;

            NetClientGet getClient = new NetClientGet(
                    GlobalBean.getInstance().getPortalPath() + getUri,
                    15000,
                    new MessageListener() {

                        @Override
                        public void onMessage(String message) {
                            botNames = new HashMap();

                            try {
                                JSONObject jResponse = new JSONObject(message);
                                JSONArray jBots = jResponse.getJSONArray("chatbots");

                                if (jBots != null){
                                    for (int i=0; i<jBots.length(); i++){
                                        JSONObject jBot = jBots.getJSONObject(i);
                                        // optString yields an empty string for a missing field, so
                                        // a bot with no name maps to "" rather than to the "Bot"
                                        // fallback.
                                        botNames.put(jBot.optString("id"), jBot.optString("name"));
                                    }
                                }

                                loaded = true;
                            } catch (Exception e) {
                                Log.e("BOT", e.getMessage());
                                // A parse failure, such as a missing "chatbots" key, still
                                // releases waiting callers; entries added before the failure stay
                                // in the map.
                                loaded = true;
                            }
                        }

                        @Override
                        public void onResponse(String response, int statusCode, String requestUrl) {
                            // Whenever onResponse runs, the map becomes empty, so every lookup
                            // returns "Bot".
                            botNames = new HashMap();
                            loaded = true;
                        }
                    }
            );
            getClient.start();
        }
    }

    static public String getBotName(String guid){
        loadBots();

        try {
            // blocks until the bot list request has finished
            while (!loaded){
                // Returns only after one of the listener callbacks has set loaded, blocking the
                // calling thread in one-second steps.
                Thread.sleep(1000);
            }

            // Ids absent from the map return "Bot"; an interruption or other exception is logged
            // and also ends in "Bot".
            return (String)botNames.getOrDefault(guid, "Bot");
        } catch (Exception e) {
            Log.e("BOT", e.getMessage());
        }

        return "Bot";
    }
}
