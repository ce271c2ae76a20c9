/*
 * Builds feature flags from a JSON object with single-letter keys; a null object yields the field
 * defaults (sound, typing and notifications true, counts zero, `enableFileUpload` null).
 */
package PelsaNia;

import org.json.JSONObject;

public class ChatFeatureFlags {
	private int retryCount;
	private Boolean enableSound = true;
	private Boolean enableTyping = true;
	private Boolean enableFileUpload;
	private int limit;
	private int maxAttachments;
	private Boolean enableNotifications = true;

	public static ChatFeatureFlags parse(JSONObject json) {
		ChatFeatureFlags result = new ChatFeatureFlags();

		// Once a non-null object is given, `optBoolean` returns false and `optInt` returns 0 for
		// absent keys, so the true defaults are overwritten.
		if (json == null) return result;

		result.retryCount = json.optInt("a");
		result.enableSound = json.optBoolean("b");
		result.enableTyping = json.optBoolean("c");
		result.enableFileUpload = json.optBoolean("d");
		result.limit = json.optInt("e");
		result.enableNotifications = json.optBoolean("f");
		result.maxAttachments = json.optInt("g");

		return result;
	}
}
