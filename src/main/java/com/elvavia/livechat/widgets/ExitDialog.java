/*
 * Builds a confirm/cancel prompt whose message and both button labels and listeners come from the
 * builder. Unlike CheckLoginDialog, the builder only stores values, and all of them are applied in
 * create. Values set after create do not affect a dialog already built. Touching outside does not
 * close it, and the window width is the screen width minus the dpToPx result for 25 on each side.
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

public class ExitDialog extends Dialog {
	
	public ExitDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class ExitDialogBuilder{
		private Context context;
		private String content, confirmText, cancelText;
		private View.OnClickListener confirmListener, cancelListener;
		
		public ExitDialogBuilder(Context context) {
			this.context = context;
		}
		
		public ExitDialogBuilder setContent(String content){
			this.content = content;
			return this;
		}
		
		/**
		 * The label and the listener are set together. Calling this again replaces both, and only
		 * the last call counts.
		 */
		public ExitDialogBuilder setConfirm(String confirmText, View.OnClickListener listener){
			this.confirmText = confirmText;
			this.confirmListener = listener;
			return this;
		}
		
		public ExitDialogBuilder setCancel(String cancelText, View.OnClickListener listener){
			this.cancelText = cancelText;
			this.cancelListener = listener;
			return this;
		}
		
		public ExitDialog create(){
			ExitDialog dialog = new ExitDialog(context, R.style.myDialog);
			LayoutInflater inflater = LayoutInflater.from(context);
			View layout = inflater.inflate(R.layout.exit_dialog, null);
			TextView contentTV = (TextView) layout.findViewById(R.id.exit_content);
			// If setContent was never called, content is null and TextView shows empty text.
			contentTV.setText(content);
			Button cancelButton = (Button) layout.findViewById(R.id.exit_cancel);
			cancelButton.setText(cancelText);
			cancelButton.setOnClickListener(cancelListener);
			Button confirmButton = (Button) layout.findViewById(R.id.exit_confirm);
			confirmButton.setText(confirmText);
			confirmButton.setOnClickListener(confirmListener);
			dialog.setContentView(layout);
			// Outside touches are ignored, but the back key is not overridden here, so it still
			// cancels the dialog.
			dialog.setCanceledOnTouchOutside(false);
			
			DisplayMetrics metrics=context.getResources().getDisplayMetrics();		
			WindowManager.LayoutParams p=dialog.getWindow().getAttributes();
			int padding = DensityUtil.dpToPx(context, 25.0F);
	        // Example: 720 pixels wide with a padding of 50 gives a width of 720 - 100 = 620.
	        p.width=metrics.widthPixels - padding * 2;
	        dialog.getWindow().setAttributes(p);
			
			return dialog;
		}
	}
	
}
