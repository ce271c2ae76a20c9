/*
 * Subclasses must handle the auth result; error handling is optional and defaults to nothing.
 */
package app.cache;

import com.elvavia.livechat.entity.AuthResponse;

public abstract class EntityCallback {
    public abstract void onAuthResult(AuthResponse authResponse);
    public void onError(String error) {}
}
