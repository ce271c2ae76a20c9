/*
 * Receives the full current text of a ClearEditText after each edit, including "" when it is
 * cleared.
 */
package com.elvavia.livechat.widgets;

public interface TextChangeCallback {
	void onTextChange(String charSequence);
}
