/*
 * A ViewPager whose swipe paging starts off and is switched with setPagingEnabled. While paging is
 * off, it neither intercepts nor consumes touch events, so swipes do not change pages and child
 * views get the touches. Page changes then have to come from code.
 */
package com.elvavia.livechat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class MyViewPager  extends ViewPager{

	private boolean pagingEnabled = false;
	
	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {	
		if(pagingEnabled){
			return super.onInterceptTouchEvent(ev);
		}
		// Not intercepting leaves the gesture to child views.
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {	
		if(pagingEnabled){
			return super.onTouchEvent(ev);
		}
		// Returning false tells the parent this view did not consume the event.
		return false;
	}
	
	public void setPagingEnabled(boolean enabled){
		pagingEnabled = enabled;
	}
}
