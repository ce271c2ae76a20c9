/*
 * Callback for ContactFetcher: it must handle the found identities, and may handle the error text.
 */
package app.cache;

import java.util.Vector;

/**
 * Results of ContactFetcher: the identities of all contacts found, or the error text.
 */
public abstract class ContactListener {
    public abstract void onContactsLoaded(Vector identities);
    public void onError(String error) {}
}
