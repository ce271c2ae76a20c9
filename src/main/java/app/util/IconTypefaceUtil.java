/*
 * Gives a TextView the appicons.ttf font from the app assets, loading the font again on every
 * call.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public abstract class IconTypefaceUtil {

	public static void applyIconTypeface(Context context, TextView label) {
	    label.setTypeface(Typeface.createFromAsset(context.getAssets(), "appicons.ttf"));
	}

}
