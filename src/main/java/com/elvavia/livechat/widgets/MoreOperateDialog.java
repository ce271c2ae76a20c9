/*
 * An AlertDialog with a single operate button from the more_operate layout. The button text and
 * click listener are only stored by their setters and are applied in onCreate. onCreate runs when
 * the dialog is first shown, so both must be set before then; later calls do not change the
 * button.
 */
package com.elvavia.livechat.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.livehelp100.livechat.R;

public class MoreOperateDialog extends AlertDialog {

	private String text;
	private Button operateButton;
	private View.OnClickListener operateListener;

	public MoreOperateDialog(Context context, int theme) {
		super(context, theme);
	}

	public void setOperateText(String text) {
		this.text = text;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the AlertDialog's own layout with the custom one before the button is looked
		// up.
		setContentView(R.layout.more_operate);
		operateButton = (Button) findViewById(R.id.more_operate_1);
		operateButton.setOnClickListener(operateListener);
		operateButton.setText(text);
	}

	public void setOperateListener(
			View.OnClickListener operateListener) {
		this.operateListener = operateListener;
	}
}
