/*
 * Display texts for verification failures, one per field of the same name in VerifyErrorCodes.
 */
package app.constants;

public abstract class VerifyErrorMessages {
    public static String ACCOUNT_LOCKED = "Account locked." ;
    public static String RETRIES_EXCEEDED = "Number of retries exceeded";
    public static String CODE_VERIFY_FAILED = "Code Verify Failed";
    public static String TIME_OUT = "Time Out";
}
