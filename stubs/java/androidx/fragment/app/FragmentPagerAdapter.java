// Stand-in for androidx.fragment.app.FragmentPagerAdapter (the AAR is not served as a jar); only the members the app overrides or calls.
package androidx.fragment.app;

import android.view.View;

import androidx.viewpager.widget.PagerAdapter;

public abstract class FragmentPagerAdapter extends PagerAdapter {

	private final FragmentManager fragmentManager;

	public FragmentPagerAdapter(FragmentManager fm) {
		fragmentManager = fm;
	}

	public abstract Fragment getItem(int position);

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Always false, where the library compares the fragment's view.
		return false;
	}
}
