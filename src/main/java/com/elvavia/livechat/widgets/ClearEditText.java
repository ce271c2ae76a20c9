/*
 * An EditText that shows a clear icon at its right end while it holds text, and empties itself
 * when a tap ends over that icon. The icon is shown or hidden by swapping the right
 * compound-drawable slot, and the clearIcon field keeps the drawable while it is hidden. Because
 * of that swap, onTouchEvent only tests for hits while the icon is showing. Text changes and focus
 * changes both decide the icon's visibility, and every text change is passed to an optional
 * TextChangeCallback.
 */
package com.elvavia.livechat.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.livehelp100.livechat.R;

public class ClearEditText extends EditText implements View.OnFocusChangeListener, TextWatcher {

	private Drawable clearIcon;
	private TextChangeCallback callback;

	public ClearEditText(Context context) {
		this(context, null);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);

	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initClearIcon();
	}

	private void initClearIcon() {
		// Index 2 of the compound drawables is the right slot (left, top, right, bottom). So a
		// drawableRight set in the layout becomes the clear icon, and ic_clear is used only when
		// none is set.
		clearIcon = getCompoundDrawables()[2];
		if (clearIcon == null) {
			clearIcon = getResources().getDrawable(R.drawable.ic_clear);
		}

		clearIcon.setBounds(getWidth(), 0,
				clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
		// The icon starts hidden. Hiding empties the right slot, so from here on the icon lives
		// only in clearIcon.
		setClearIconVisible(false);
		setOnFocusChangeListener(this);
		addTextChangedListener(this);
        this.setHintTextColor(getResources().getColor(R.color.txt_hint_color));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// This also runs for the setText("") in onTouchEvent, so a tap on the icon hides it and
		// sends "" to the callback. The check does not look at focus, so typing shows the icon
		// even without focus.
		if (s.toString().equals("")) {
			setClearIconVisible(false);
		} else {
			setClearIconVisible(true);
		}
		if (this.callback != null) {
			callback.onTextChange(s.toString());
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			// On gaining focus, the icon shows only if there is text and the field is enabled.
			setClearIconVisible(getText().length() > 0 && super.isEnabled());
		} else {
			setClearIconVisible(false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getCompoundDrawables()[2] != null) {
			// The hit zone is the icon's width just inside the right padding. With width 400,
			// right padding 20 and icon width 40, a lift with x strictly between 340 and 380
			// clears the text. The event still goes on to super.
			if (event.getAction() == MotionEvent.ACTION_UP
					&& (event.getX() > getWidth() - getPaddingRight()
							- clearIcon.getIntrinsicWidth() && event.getX() < getWidth()
							- getPaddingRight())) {
				setText("");
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * The left, top and bottom drawables are passed back unchanged, so only the right slot
	 * changes.
	 */
	protected void setClearIconVisible(boolean visible) {
		Drawable right = visible ? clearIcon : null;
		setCompoundDrawables(getCompoundDrawables()[0],
				getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled) {
			// Once enabled, the icon shows only if there is text. A disabled field always hides
			// it.
			setClearIconVisible(enabled ? getText().length() > 0 : false);
		} else {
			setClearIconVisible(false);
		}
	}

	public void setCallback(TextChangeCallback callback) {
		this.callback = callback;
	}
}
