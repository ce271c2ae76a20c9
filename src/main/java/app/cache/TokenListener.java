/*
 * Callback for TokenManager's login, error and token-refresh results; each method defaults to
 * doing nothing.
 */
package app.cache;

import com.elvavia.livechat.entity.LoginInfo;

/**
 * Results of TokenManager's logins and refresh. Every callback is optional.
 */
public abstract class TokenListener {
    public void onLoginResult(LoginInfo result) {}
    public void onError(String error) {}
    public void onTokenRefreshed(String token) {}
}
