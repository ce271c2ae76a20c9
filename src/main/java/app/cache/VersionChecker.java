/*
 * Asks the live chat handler for its product version and maps the reply to three booleans plus a
 * version string, which it passes to FlagsCallback. The first two error cases give all-false flags
 * and an empty version. The next cases match on the version prefix, and a non-message response
 * gives all-true flags.
 */
package app.cache;

import com.elvavia.livechat.network.NetClientGet;
import com.elvavia.livechat.network.MessageListener;

public class VersionChecker {
    private FlagsCallback callback;
    public VersionChecker(FlagsCallback callback){
        this.callback = callback;
    }
    public void checkVersion(String supportSite, String portalPath, boolean https){
        String baseUrl = https?supportSite:portalPath;
        baseUrl = baseUrl.replace("http://", "https://");
        String postUrl = String.format("%s/liveChatHandler3.ashx?%s", baseUrl, "action=getLiveChatProductVersion");
        NetClientGet net = new NetClientGet(postUrl, 15000, new MessageListener(){
            @Override
            public void onMessage(String message) {
                // The error check runs first and ignores case, so a reply such as "8.0 Error"
                // still yields all-false flags and an empty version.
                if(message.toLowerCase().contains("unsupported request") || message.toLowerCase().contains("error")){
                    callback.onFlagsUpdated(false, false, false, "");
                }else{
                    // Prefix matching: "7.0.3" gives (false, true, false), "8.0.1" gives (false,
                    // true, true), and anything else, such as "9.1", gives all true. The raw reply
                    // is passed as the version.
                    if(message.startsWith("7.0")){
                        callback.onFlagsUpdated(false, true, false, message);
                    }else if(message.startsWith("8.0")){
                        callback.onFlagsUpdated(false, true, true, message);
                    }else{
                        callback.onFlagsUpdated(true, true, true, message);
                    }
                }
            }

            @Override
            public void onResponse(String s, int i, String s1) {
                // A non-message response yields all-true flags with an empty version, unlike the
                // error text above.
                callback.onFlagsUpdated(true, true, true, "");
            }
        });
        net.start();
    }
}
