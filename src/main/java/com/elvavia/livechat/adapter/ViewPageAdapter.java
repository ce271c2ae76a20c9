/*
 * Shows a caller-supplied list of views as the pages of a ViewPager, and the object that stands
 * for each page is the View itself. instantiateItem attaches the view at a position, destroyItem
 * detaches it, and isViewFromObject matches a page to its view by identity. Because
 * getItemPosition returns POSITION_NONE, a data-set change makes the pager drop and rebuild every
 * page, and no pager state is saved or restored.
 */
package com.elvavia.livechat.adapter;

import android.os.Parcelable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

public class ViewPageAdapter extends PagerAdapter {

    /**
     * Entries must be View instances, because they are cast to View when attached and detached; a
     * null list counts as zero pages.
     */
    public List items;

    @Override
    public Object instantiateItem(@NonNull View container, int position) {
        ((ViewPager) container).removeView((View) items.get(position));
        ((ViewPager) container).addView((View) items.get(position));
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // Identity works because instantiateItem returns the list entry itself as the page key.
        return view == o;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public void finishUpdate(@NonNull View container) {
    }

    @Override
    public void destroyItem(@NonNull View container, int position, @NonNull Object object) {
        // The guard skips removal when the list has shrunk below this position, so get does not go
        // out of range.
        if (getCount() > position) {
            ((ViewPager) container).removeView((View) items.get(position));
        }
    }

    @Override
    public void startUpdate(@NonNull View container) {
        super.startUpdate(container);
    }

}
