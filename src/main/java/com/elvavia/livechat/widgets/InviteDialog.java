/*
 * A dialog with editable invite text and cancel/confirm buttons, built through
 * InviteDialogBuilder. The builder stores the listeners, content and TextWatcher, and create()
 * inflates the layout and wires them in. The builder keeps references to the built views, so
 * setters called after create() also update the live dialog. Touching outside the dialog and
 * pressing back are both ignored, so only the buttons are meant to close it.
 */
package com.elvavia.livechat.widgets;

import app.util.DensityUtil;

import android.app.Dialog;
import android.content.Context;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.livehelp100.livechat.R;

public class InviteDialog extends Dialog {

	public static class InviteDialogBuilder {
		private Context context;
		private View.OnClickListener cancelListener;
		private View.OnClickListener confirmListener;
		private Button cancelButton;
		private Button confirmButton;
		private String content;
		private EditText contentView;
		private TextWatcher textWatcher;

		public InviteDialogBuilder(Context context) {
			this.context = context;
		}

		public InviteDialogBuilder setConfirmListener(View.OnClickListener confirmListener) {
			this.confirmListener = confirmListener;
			// Before create() the button is null, so the listener is only stored and applied when
			// create() runs.
			if (confirmButton != null) {
				confirmButton.setOnClickListener(this.confirmListener);
			}
			return this;
		}

		public InviteDialogBuilder setCancelListener(View.OnClickListener cancelListener) {
			this.cancelListener = cancelListener;
			if (cancelButton != null) {
				cancelButton.setOnClickListener(this.cancelListener);
			}
			return this;
		}

		public InviteDialog create() {
			InviteDialog dialog = new InviteDialog(context, R.style.myDialog);
			LayoutInflater mInflater = LayoutInflater.from(context);
			View view = (View) mInflater.inflate(R.layout.inivite_dialog, null);
			contentView = ((EditText) view.findViewById(R.id.invite_content));
			// The watcher is added before setText, so the initial content already reaches it.
			if (textWatcher != null) {
				contentView.addTextChangedListener(textWatcher);
			}
			contentView.setText(content);
			cancelButton = ((Button) view.findViewById(R.id.invite_cancel));
			cancelButton.setOnClickListener(cancelListener);
			confirmButton = ((Button) view.findViewById(R.id.invite_confirm));
			confirmButton.setOnClickListener(confirmListener);
			dialog.setContentView(view);
			dialog.setCanceledOnTouchOutside(false);

	        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
	        // The width is the screen width minus twice the pixel value DensityUtil.dpToPx returns
	        // for 25dp. If that value is 75 px on a 1080 px screen, the width is 1080 − 150 = 930.
	        layoutParams.width = displayMetrics.widthPixels - DensityUtil.dpToPx(context, 25.0F)*2;
	        dialog.getWindow().setAttributes(layoutParams);
			
			return dialog;

		}

		public InviteDialogBuilder setContent(String content, TextWatcher textWatcher) {
			this.content = content;
			this.textWatcher = textWatcher;
			// After create(), each call adds the watcher again without removing earlier ones, then
			// sets the text.
			if (contentView != null) {
				contentView.addTextChangedListener(textWatcher);
				contentView.setText(this.content);
			}
			return this;
		}

	}

	public InviteDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled here without calling super, so the back key does not cancel the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
