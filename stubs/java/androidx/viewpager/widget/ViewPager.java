// Stand-in for androidx.viewpager.widget.ViewPager (the AAR is not served as a jar); only the members the app calls.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class ViewPager extends ViewGroup {

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			// Stacks all pages; the library places them side by side.
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
	}
}
