/*
 * Holds three fixed ids and tells an id apart from them.
 */
package app.util;

public abstract class IdConstants {
	public static String EMPTY_ID = "00000000-0000-0000-0000-000000000000";
	public static String PRESET_ID_2 = "00000001-0000-0000-0000-000000000002";
	public static String PRESET_ID_1 = "00000001-0000-0000-0000-000000000001";

	/**
	 * Returns true unless id equals one of the three fixed ids. A null id throws
	 * NullPointerException.
	 */
	public static boolean isCustomId(String id) {
		return !id.equals(PRESET_ID_2) && !id.equals(PRESET_ID_1)
				&& !id.equals(EMPTY_ID);
	}
}
