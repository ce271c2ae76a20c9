package app.cache;

import com.elvavia.livechat.entity.SiteInfo;

import java.util.Vector;

/**
 * SiteLoader's results: one site and errors are required; a list of several sites is optional.
 */
public abstract class SessionCallback {
    public abstract void onSiteLoaded(SiteInfo site);
    public abstract void onError(String error);
    public void onSitesLoaded(Vector sites) {}
}
