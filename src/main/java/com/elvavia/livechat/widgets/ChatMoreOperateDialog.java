/*
 * Builds the chat screen's "more operations" menu of six buttons, each bound to a listener that
 * the host hands in through the setters. Everything is wired inside onCreate, which runs on the
 * first show. The listeners and markChatEnded must therefore be set before the dialog is first
 * shown, or they never reach the buttons. onCreate then hides or shows buttons in a fixed order,
 * so a later rule overrides an earlier one. The rules read the chat-ended flag, the application's
 * chat type, and the cached system config's transfer and attach-ticket switches.
 */
package com.elvavia.livechat.widgets;

import app.cache.ChatManager;
import app.cache.DataCache;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.elvavia.livechat.activity.GlobalBean;
import com.elvavia.livechat.entity.ChatSystemConfig;
import com.livehelp100.livechat.R;

public class ChatMoreOperateDialog extends AlertDialog {

	private Context context;
	private GlobalBean globalBean;
	private Button endChatButton, visitorInfoButton, sendEmailButton, attachTicketButton, wrapUpButton, transferButton;
	private View.OnClickListener endChatListener, visitorInfoListener, sendEmailListener, attachTicketListener, 
	wrapUpListener, transferListener;
	/**
	 * Set by markChatEnded and read once in onCreate, so setting it after the first show changes
	 * nothing.
	 */
	private boolean chatEnded;
	
	public ChatMoreOperateDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}
	
	/**
	 * Shows the wrap-up button when the chat API reports online.
	 */
	private void updateWrapUpVisibility() {
		// This only ever makes the button visible and never hides it. It relies on wrapUpButton
		// having been assigned earlier in onCreate.
		if (ChatManager.getInstance().isWrapupEnabled()) {
			wrapUpButton.setVisibility(View.VISIBLE);
		}
	}
	
	public void markChatEnded() {
		this.chatEnded = true;
	}

	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		// The config is dereferenced near the end of onCreate, so DataCache must already hold a
		// system config by the time the dialog is shown.
		ChatSystemConfig chatSystemConfig = DataCache.getInstance().getSystemConfig();
		setContentView(R.layout.chatui_more_operate_dialog);
		endChatButton = (Button) findViewById(R.id.menu_chat_end);
		// Listeners are copied onto the buttons here. A setter called after onCreate only updates
		// the field, not the button, so a null listener at this point leaves that button doing
		// nothing.
		endChatButton.setOnClickListener(endChatListener);
		visitorInfoButton = (Button) findViewById(R.id.menu_visitor_info);
		visitorInfoButton.setOnClickListener(visitorInfoListener);
		sendEmailButton = (Button) findViewById(R.id.menu_send_email);
		sendEmailButton.setOnClickListener(sendEmailListener);
		attachTicketButton = (Button) findViewById(R.id.menu_attach_ticket);
		attachTicketButton.setOnClickListener(attachTicketListener);
		wrapUpButton = (Button) findViewById(R.id.menu_wrap_up);
		wrapUpButton.setOnClickListener(wrapUpListener);
		updateWrapUpVisibility();
		transferButton = (Button) findViewById(R.id.menu_transfer);
		transferButton.setOnClickListener(transferListener);
		
		// A finished chat loses end, attach-ticket and transfer, and forces the email button
		// visible.
		if (chatEnded) {
			endChatButton.setVisibility(View.GONE);
			attachTicketButton.setVisibility(View.GONE);
			transferButton.setVisibility(View.GONE);
			sendEmailButton.setVisibility(View.VISIBLE);
		}
		
		// The application object must be a GlobalBean, or this cast throws ClassCastException.
		globalBean = (GlobalBean) context.getApplicationContext();
		// For chat type 1, wrap-up is forced visible even when the ChatManager check above left it
		// as laid out.
		if (globalBean.chatType == 1) {
			visitorInfoButton.setVisibility(View.GONE);
			attachTicketButton.setVisibility(View.GONE);
			wrapUpButton.setVisibility(View.VISIBLE);
		}
		if (!chatSystemConfig.transferEnabled) {
			transferButton.setVisibility(View.GONE);
		}
		// The attach-ticket config switch is checked only if no earlier rule already hid the
		// button.
		if (attachTicketButton.getVisibility() == View.VISIBLE && !chatSystemConfig.attachTicketEnabled) {
			attachTicketButton.setVisibility(View.GONE);
		}
	}

	public void setAttachTicketListener(View.OnClickListener attachTicketListener) {
		this.attachTicketListener = attachTicketListener;
	}

	public void setEndChatListener(View.OnClickListener endChatListener) {
		this.endChatListener = endChatListener;
	}

	public void setSendEmailListener(View.OnClickListener sendEmailListener) {
		this.sendEmailListener = sendEmailListener;
	}

	public void setTransferListener(View.OnClickListener transferListener) {
		this.transferListener = transferListener;
	}

	public void setVisitorInfoListener(View.OnClickListener visitorInfoListener) {
		this.visitorInfoListener = visitorInfoListener;
	}

	public void setWrapUpListener(View.OnClickListener wrapUpListener) {
		this.wrapUpListener = wrapUpListener;
	}
	
}
