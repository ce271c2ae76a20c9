package app.cache;

import com.elvavia.livechat.entity.SessionInfo;

import java.util.Vector;

/**
 * Session readiness and errors are required. Operator list updates are optional.
 */
public abstract class SessionCallback {
    public abstract void onSessionReady(SessionInfo sessionInfo);
    public abstract void onError(String error);
    public void onListUpdated(Vector operators) {}
}
