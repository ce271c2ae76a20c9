/*
 * A one-button message dialog built through MessageDialogBuilder. create() inflates the alert
 * layout, sets the message and the confirm listener, disables closing by an outside touch, and
 * sets the width to the screen width minus twice DensityUtil.dpToPx(25). Calling setMessage after
 * create() also updates the built dialog's text. A confirm listener set after create() is only
 * stored and never reaches that dialog's button.
 */
package com.elvavia.livechat.widgets;

import app.util.DensityUtil;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.livehelp100.livechat.R;

public class MessageDialog extends Dialog {

	public MessageDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class MessageDialogBuilder {
		private Context context;
		private String message;
		private TextView contentView;
		private View.OnClickListener confirmListener;

		public MessageDialogBuilder(Context context) {
			this.context = context;
		}

		public MessageDialogBuilder setMessage(String message) {
			this.message = message;
			// contentView is non-null only after create(), so the live text is updated only once
			// the dialog exists.
			if (contentView != null) {
				contentView.setText(message);
			}
			return this;
		}

		public MessageDialog create() {
			final MessageDialog dialog = new MessageDialog(context,
					R.style.myDialog);
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.alert_dialog, null);
			contentView = (TextView) view.findViewById(R.id.alert_content);
			contentView.setText(message);
			((Button) view.findViewById(R.id.alert_confirm))
					.setOnClickListener(confirmListener);
			dialog.setContentView(view);
			dialog.setCanceledOnTouchOutside(false);
			
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
	        layoutParams.width = displayMetrics.widthPixels - DensityUtil.dpToPx(context, 25.0F)*2;
	        dialog.getWindow().setAttributes(layoutParams);
	        
			return dialog;
		}

		public MessageDialogBuilder setConfirmListener(
				View.OnClickListener confirmListener) {
			// The listener is only stored. It takes effect only if create() is called afterwards.
			this.confirmListener = confirmListener;
			return this;
		}

	}
}
