// Stand-in for androidx.constraintlayout.widget.ConstraintLayout (served only as an AAR): a FrameLayout that inflates
// from the project's layouts; only the members the app calls.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Ignores constraint attributes, unlike the library's ConstraintLayout, which applies them.
 */
public class ConstraintLayout extends FrameLayout {

	public ConstraintLayout(Context context) {
		super(context);
	}

	public ConstraintLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
