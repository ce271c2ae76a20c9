/*
 * Reports three feature flags together with an error text in one call.
 */
package app.cache;

public interface FlagsCallback {
    void onFlagsUpdated(boolean legacyMode, boolean readSynchronizationEnabled, boolean chatHistorySearchHidden, String error);
}
