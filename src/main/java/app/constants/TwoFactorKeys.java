/*
 * Names the two string keys that flag whether two-factor verification or setup is needed.
 */
package app.constants;

public abstract class TwoFactorKeys {
    public static String NEED_2FA_VERIFY_KEY = "isNeed2faVerify";
    public static String NEED_2FA_SETUP_KEY = "isNeed2faSetup";
}
