/*
 * Receives account results: subclasses must handle single links and errors, and may override the
 * link-list and account-load hooks.
 */
package app.cache;

import com.elvavia.livechat.entity.AccountResponse;
import com.elvavia.livechat.entity.ChatLink;

import java.util.Vector;

public abstract class AccountCallback {
    public abstract void onLinkReceived(ChatLink link);
    public abstract void onError(String error);
    public void onLinksLoaded(Vector links) {}
    public void onAccountLoaded(String error, AccountResponse acc) {}
}
