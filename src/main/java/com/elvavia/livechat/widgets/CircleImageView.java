package com.elvavia.livechat.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.elvavia.livechat.widgets.custom.RoundImageView;

/**
 * The round contact picture of the call screens; the circle crop is RoundImageView's.
 */
public class CircleImageView extends RoundImageView {

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
