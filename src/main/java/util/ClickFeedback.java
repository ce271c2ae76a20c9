package util;

import android.content.Context;
import android.view.HapticFeedbackConstants;
import android.view.View;

/**
 * Tap feedback for toolbar buttons.
 */
public abstract class ClickFeedback {

	public static void applyFeedback(Context context, View view) {
		view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	}
}
