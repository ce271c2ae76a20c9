/*
 * Saves and reads server and two-factor settings in the private SharedPreferences file
 * live_chat_share, with one key per setting. The string setters go through saveString, which
 * removes the key when given null. The getters return an empty string or false for a missing key,
 * so a removed value reads back as empty. Writes use apply, which updates the in-memory
 * preferences at once and writes to disk in the background. Reads and writes of the addresses and
 * the mode are also logged at debug level.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class ServerSettingsStore {

	/**
	 * Every call opens the preferences from this context, so it must stay usable for as long as
	 * the store does.
	 */
	Context context;
	private String defaultDeadline = "01/01/0001 00:00:00";

	public ServerSettingsStore(Context context) {
		this.context = context;
	}

	private void saveString(String key, String value) {
		SharedPreferences preferences = context.getSharedPreferences(
				"live_chat_share", Context.MODE_PRIVATE);
		// Null removes the key rather than storing anything, so the matching getter then returns
		// its default.
		if (value == null) {
			preferences.edit().remove(key).apply();
		} else {
			preferences.edit().putString(key, value)
					.apply();
		}
	}

	public void saveSetup2faDeadline(String a) {
		saveString("setup2faDeadline", a);
	}

	public void saveDedicatedServerAddress(String a) {
		Log.d("saveDedicatedServerAddress", a);
		saveString("dedicatedServerAddress", a);
	}

	public void saveDedicatedServerMode(boolean a) {
		Log.d("saveDedicatedServerMode", String.valueOf(a));
		// A boolean cannot be null, so the mode is written directly instead of going through
		// saveString.
		context.getSharedPreferences("live_chat_share", Context.MODE_PRIVATE)
				.edit().putBoolean("dedicatedServerMode", a).apply();
	}

	public void saveDedicatedStandbyServerAddress(String a) {
		Log.d("saveDedicatedStandbyServerAddress", a);
		saveString("dedicatedStandbyServerAddress", a);
	}

	public void saveSkip2FAToken(String a) {
		saveString("skip2FAToken", a);
	}

	/**
	 * A token that was never saved, or was removed by saving null, reads back as an empty string.
	 */
	public String getSkip2FAToken() {
		return context
				.getSharedPreferences("live_chat_share", Context.MODE_PRIVATE)
				.getString("skip2FAToken", "");
	}

	public String getDedicatedStandbyServerAddress() {
		String result = context
				.getSharedPreferences("live_chat_share", Context.MODE_PRIVATE)
				.getString("dedicatedStandbyServerAddress", "");
		Log.d("getDedicatedStandbyServerAddress", result);
		return result;
	}

	public String getDedicatedServerAddress() {
		String result = context
				.getSharedPreferences("live_chat_share", Context.MODE_PRIVATE)
				.getString("dedicatedServerAddress", "");
		Log.d("getDedicatedServerAddress", result);
		return result;
	}

	/**
	 * Returns false when the mode has never been saved.
	 */
	public boolean getDedicatedServerMode() {
		boolean result = context
				.getSharedPreferences("live_chat_share", Context.MODE_PRIVATE)
				.getBoolean("dedicatedServerMode", false);
		Log.d("getDedicatedServerMode", String.valueOf(result));
		return result;
	}

}
