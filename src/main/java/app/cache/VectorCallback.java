/*
 * Success with a raw Vector is required; errors are ignored unless overridden.
 */
package app.cache;

import java.util.Vector;

public abstract class VectorCallback {
    public abstract void onSuccess(Vector vector);
    public void onError(String error) {}
}
