/*
 * A modal loading overlay with an optional message. showLoginDialog builds and shows it at once
 * and returns a Runnable that dismisses it, so callers only keep the Runnable. The builder's
 * message must be set before create(); an empty or null message hides the text view. Touching
 * outside does not close the overlay.
 */
package com.elvavia.livechat.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.livehelp100.livechat.R;

public class LoginDialog extends Dialog {

	/**
	 * Calls show() at once, so this has the same thread needs as Dialog.show. The empty message
	 * means the text line is hidden.
	 */
	public static Runnable showLoginDialog(Context context){
		LoginDialogBuilder builder = new LoginDialog.LoginDialogBuilder(context);
		final LoginDialog dialog = builder.setMessage("").create();
		dialog.show();
		return new Runnable() {
            @Override
            public void run() {
                dismissDialog(dialog);
            }
        };
	}
	
	private static void dismissDialog(LoginDialog dialog) {
		dialog.dismiss();
	}

	public LoginDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class LoginDialogBuilder {
		private Context context;
		private String message;

		public LoginDialogBuilder(Context context) {
			this.context = context;
		}


		public LoginDialog create() {
			final LoginDialog dialog = new LoginDialog(context,
					R.style.myDialog);
			dialog.setCanceledOnTouchOutside(false);
			LayoutInflater inflater = LayoutInflater.from(context);
			View contentView = inflater.inflate(R.layout.login_dialog, null);
			dialog.addContentView(contentView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			View dialogView = (View) contentView
					.findViewById(R.id.login_dialog_view);
			TextView textView = (TextView) contentView
					.findViewById(R.id.login_dialog_text);
			textView.setText(message);
			// A null or empty message removes the text view from the layout.
			if (message!=null && !message.isEmpty()){
				textView.setVisibility(View.VISIBLE);
			}else{
				textView.setVisibility(View.GONE);	
			}
			// Alpha is on a 0–255 scale, so 100 makes the background about 39% opaque.
			dialogView.getBackground().setAlpha(100);
			dialog.setContentView(contentView);
			return dialog;
		}
		
		public LoginDialogBuilder setMessage(String message){
			this.message = message;
			return this;
		}

	}
}
