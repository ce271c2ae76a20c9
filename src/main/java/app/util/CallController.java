/*
 * Email format check that rejects null and otherwise uses Android's EMAIL_ADDRESS pattern on the
 * whole string.
 */
package app.util;

import android.util.Patterns;

public class CallController {

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

}
