/*
 * Numeric codes for verification failures, paired by field name with VerifyErrorMessages.
 */
package app.constants;

public abstract class VerifyErrorCodes {
    public static int ACCOUNT_LOCKED = 5;
    public static int RETRIES_EXCEEDED = 3;
    public static int CODE_VERIFY_FAILED = 1;
    public static int TIME_OUT = 2;
}
