/*
 * A pager adapter that serves fragments from a list supplied by the caller, in list order. The
 * count and each item are read from that list on every call, so changes to the list show up
 * through the adapter. Each element is cast to Fragment, and positions must be within the list's
 * range.
 */
package com.elvavia.livechat.widgets;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

	/**
	 * This is a raw list held by reference, not copied. A non-Fragment element fails with a
	 * ClassCastException in getItem.
	 */
	private ArrayList fragments;

	@Override
	public int getCount() {
		
		return fragments.size();
	}

	@Override
	public Fragment getItem(int arg0) {
		
		return (Fragment) fragments.get(arg0);
	}
	
	@Override
	public int getItemPosition(Object object) {
		
		// Defers to the base adapter, which by default reports existing pages as unchanged.
		return super.getItemPosition(object);
	}

	protected MyFragmentPagerAdapter(FragmentManager fm, ArrayList fragments) {
		super(fm);
		this.fragments = fragments;
	}

}
