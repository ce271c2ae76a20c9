/*
 * Builds a login-check dialog with confirm and cancel buttons. The dialog can only be left through
 * those buttons: touching outside is disabled, and the back key is kept from the default Dialog
 * handling. The builder inflates the layout, attaches the stored listeners, and sizes the window
 * to the screen width less padding on each side.
 */
package com.elvavia.livechat.widgets;

import app.util.DensityUtil;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.livehelp100.livechat.R;

public class CheckLoginDialog extends Dialog {
	
	public CheckLoginDialog(Context context, int theme) {
		super(context, theme);
	}
	
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
  
        // Returning false without calling super skips Dialog's own back-key handling, which is
        // what normally cancels a dialog on back. Every other key still goes to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {     
            return false;  
        }  
        else  
            return super.onKeyDown(keyCode, event);  
    }

	public static class CheckLoginDialogBuilder{
		private Context context;
		private View.OnClickListener confirmListener, cancelListener;
		/**
		 * Holds the buttons of the most recent create call, so the setters can rebind listeners
		 * after the dialog exists.
		 */
		private Button cancelButton, confirmButton;
		
		public CheckLoginDialogBuilder(Context context) {
			this.context = context;
		}
		
		public CheckLoginDialogBuilder setConfirmListener(View.OnClickListener listener){
			this.confirmListener = listener;
			// Works before or after create: before, it is applied when create runs; after, it
			// rebinds the live button of the last created dialog.
			if (confirmButton != null) confirmButton.setOnClickListener(listener);
			return this;
		}
		
		public CheckLoginDialogBuilder setCancelListener(View.OnClickListener listener){
			this.cancelListener = listener;
			if (cancelButton != null) cancelButton.setOnClickListener(listener);
			return this;
		}
		
		public CheckLoginDialog create(){
			CheckLoginDialog dialog = new CheckLoginDialog(context, R.style.myDialog);
			LayoutInflater inflater = LayoutInflater.from(context);
			View layout = inflater.inflate(R.layout.check_login_dialog, null);
			cancelButton = (Button) layout.findViewById(R.id.check_login_cancel);
			cancelButton.setOnClickListener(cancelListener);
			confirmButton = (Button) layout.findViewById(R.id.check_login_confirm);
			confirmButton.setOnClickListener(confirmListener);
			dialog.setContentView(layout);
			dialog.setCanceledOnTouchOutside(false);
			
			DisplayMetrics metrics=context.getResources().getDisplayMetrics();		
			WindowManager.LayoutParams p=dialog.getWindow().getAttributes();
			// Example: on a 1080-pixel-wide screen where dpToPx returns 75, the width is 1080 -
			// 2*75 = 930 pixels.
			int padding = DensityUtil.dpToPx(context, 25.0F);
	        p.width=metrics.widthPixels - padding * 2;
	        dialog.getWindow().setAttributes(p);
			
			return dialog;
		}
	}
	
}
