/*
 * Login ends in one of three required outcomes: success with a LoginInfo, a failure message, or an
 * error message.
 */
package app.cache;

import com.elvavia.livechat.entity.LoginInfo;

public abstract class LoginCallback {

    public abstract void onSuccess(LoginInfo login);

    public abstract void onFailed(String msg);

    public abstract void onError(String msg);
}
