/*
 * Only onError is required; onSamlLogin may throw UnsupportedEncodingException, which GlobalApi
 * catches and reports through onError.
 */
package app.cache;

import com.elvavia.livechat.entity.SamlLoginInfo;

import java.io.UnsupportedEncodingException;

public abstract class GlobalCallback {
    public abstract void onError(String error);

    public void onTokenRefreshed(String token) {}
    public void onSamlLogin(SamlLoginInfo samlLoginInfo) throws UnsupportedEncodingException {}
}
