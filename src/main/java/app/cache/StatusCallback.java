/*
 * Both a boolean status result and a separate error path must be implemented.
 */
package app.cache;

public abstract class StatusCallback {
    public abstract void onStatusResult(boolean result, String error);
    public abstract void onError(String error);
}
