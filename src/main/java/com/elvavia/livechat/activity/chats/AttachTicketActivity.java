/*
 * Lets an operator attach a new or an existing ticket to the current visitor, and shows that
 * visitor's ticket id once one exists. onResume registers a listener with the shared ChatManager
 * and loads the visitor from the application, by guid or by numeric id depending on server
 * version. Listener callbacks post VisitorLoader runnables to the activity's handler, which
 * dismiss the loading dialog and redraw the panels through showVisitorTicket. The needsRefresh
 * flag gates those redraws: attach actions and onResume set it, and showing a ticket id clears it.
 * The listener is removed again in onPause.
 */
package com.elvavia.livechat.activity.chats;

import app.cache.ChatManager;
import app.cache.LiveChatListener;

import app.util.IconTypefaceUtil;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvavia.livechat.activity.BaseActivity;
import com.elvavia.livechat.activity.GlobalBean;
import com.elvavia.livechat.entity.Visitor;
import com.elvavia.livechat.widgets.LoginDialog;
import com.livehelp100.livechat.R;

public class AttachTicketActivity extends BaseActivity {
	Button backButton;
	View attachPanel;
	View existingPanel;
	Button attachNewButton;
	Button attachExistingButton;
	EditText ticketIdEdit;
	Button submitButton;
	
	View detailPanel;
	TextView ticketIdText;
	
	Visitor visitor;
	String lastTicketId;
	LoginDialog loadingDialog;
	
	private ChatManager ticketManager;
	String errorMessage;
	
	/**
	 * Created during activity construction, so it posts to the main looper and moves ChatManager
	 * callbacks onto the UI thread.
	 */
	private Handler handler = new Handler();
	private TicketVisitorListener visitorListener = new TicketVisitorListener();
	/**
	 * Stays true until a ticket id has been displayed; while it is false, showVisitorTicket
	 * ignores incoming visitors.
	 */
	private boolean needsRefresh = true;
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ticketManager = ChatManager.getInstance();
		setContentView(R.layout.attach_ticket);
		
		backButton = (Button) findViewById(R.id.attach_ticket_back_btn);
		IconTypefaceUtil.applyIconTypeface(this, backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Resets the panels to the attach view and drops the bound visitor, so the next
				// onResume reloads it from the application.
				showVisitorTicket(null);
				visitor = null;
				ChatsMainActivity.getInstance().setChatMainTab(1);
			}
		});
		
		attachPanel = findViewById(R.id.ticket_attach_panel);
		existingPanel = findViewById(R.id.ticket_existing_panel);
		attachNewButton = (Button) findViewById(R.id.ticket_attach_new_btn);
		attachNewButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadingDialog.show();
				if (visitor != null) {
					needsRefresh = true;
					ticketManager.attachNewTicket(visitor.visitorId, visitor.visitorGuid);					
					// On newer servers the dialog is dismissed at once with a toast. On older
					// servers it stays open until a listener callback posts a dismissal.
					if (application.isChatServer9OrLater)
						AttachTicketActivity.this.handler.post(new Runnable() {
							public void run() {
								loadingDialog.dismiss();
								Toast.makeText(AttachTicketActivity.this, "Please wait for a few seconds or you can check the result in the chat window.", Toast.LENGTH_LONG).show();
							}
						});
				}
				
			}
		});
		attachExistingButton = (Button) findViewById(R.id.ticket_attach_existing_btn);
		attachExistingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { existingPanel.setVisibility(View.VISIBLE); }
		});
		ticketIdEdit = (EditText) findViewById(R.id.ticket_id_edit);
		submitButton = (Button) findViewById(R.id.ticket_submit_btn);
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadingDialog.show();
				// The trimmed id is passed on as typed; an empty id is not rejected here.
				String ticketId = ticketIdEdit.getText().toString().trim();
				if (visitor != null) {
					needsRefresh = true;	
					ticketManager.attachExistingTicket(visitor.visitorId, visitor.visitorGuid, ticketId);
					if (application.isChatServer9OrLater)
						AttachTicketActivity.this.handler.post(new Runnable() {
							public void run() {
								loadingDialog.dismiss();
								Toast.makeText(AttachTicketActivity.this, "Please wait for a few seconds or you can check the result in the chat window.", Toast.LENGTH_LONG).show();
							}
						});
				}
			}
		});
		
		detailPanel = findViewById(R.id.ticket_detail_panel);
		ticketIdText = (TextView) findViewById(R.id.ticket_detail_ticket_id_txt);
		
		loadingDialog = new LoginDialog.LoginDialogBuilder(ChatsMainActivity.getInstance())
		.setMessage("").create();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Performs the same reset as the back button. Any exception from it is swallowed, and the
		// key is reported as not handled without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				showVisitorTicket(null);
				visitor = null;
				ChatsMainActivity.getInstance().setChatMainTab(1);
			}
			catch (Exception e) {}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with addListener in onResume, so this screen gets no callbacks while paused.
		ticketManager.removeListener(visitorListener);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
	
		// Forces the next loaded visitor to redraw the panels, even if a ticket was shown before.
		needsRefresh = true;
		ticketManager.addListener(visitorListener);
		
		if (visitor == null) {
			GlobalBean g = this.application;
			long visitorId = g.visitorId;
			String visitorGuid = g.visitorGuid;
			
			// Servers from version 9 on identify visitors by guid, older ones by numeric id. The
			// same split appears in showVisitorTicket and onSyncFinished.
			if (application.isChatServer9OrLater) {
				visitor = this.application.getVisitor(visitorGuid);
				handler.post(new VisitorLoader(visitor));
			}
			else{
				visitor = this.application.getVisitor(visitorId);
				handler.post(new VisitorLoader(visitor));
			}
			loadingDialog.show();
		}
		
	}
	
	// Shows the ticket panel only for the visitor currently bound to this screen
	private void showVisitorTicket(Visitor visitor) {
		if (visitor == null) {
			attachPanel.setVisibility(View.VISIBLE);
			detailPanel.setVisibility(View.GONE);
		}
		else {
			// An update is applied only while needsRefresh is set and the incoming visitor matches
			// the bound one. For example, once ticket "T1" is displayed, needsRefresh is false and
			// later events change nothing until an attach or onResume sets it again.
			if (needsRefresh && (this.application.isChatServer9OrLater && visitor.visitorGuid.equals(this.visitor.visitorGuid)
					|| !this.application.isChatServer9OrLater && visitor.visitorId == this.visitor.visitorId)) {
				// A null or empty ticketId keeps the attach panel, and needsRefresh stays true so
				// a later update can still show the ticket.
				if (visitor.ticketId != null && !"".equals(visitor.ticketId)) {
					lastTicketId = visitor.ticketId;
					ticketIdText.setText(lastTicketId);
					attachPanel.setVisibility(View.GONE);
					detailPanel.setVisibility(View.VISIBLE);
					needsRefresh = false;
				}
				else {
					attachPanel.setVisibility(View.VISIBLE);
					detailPanel.setVisibility(View.GONE);
				}
			}
		}	
	}
	
	
	private class TicketVisitorListener extends LiveChatListener {
		@Override
		public void showVisitor( Visitor visitor) {
			if (visitor != null) {
				handler.post(new VisitorLoader(visitor));
			}
		}
		
		@Override
		public void onSyncFinished()
		{
			// Reloads the visitor from the application only while the panels have not settled on a
			// ticket.
			if (needsRefresh)
			{
			GlobalBean g = AttachTicketActivity.this.application;
			long visitorId = g.visitorId;
			String visitorGuid =g.visitorGuid;
			if (application.isChatServer9OrLater) {
				visitor = application.getVisitor(visitorGuid);
				handler.post(new VisitorLoader(visitor));
			}
			else{
				visitor = application.getVisitor(visitorId);
				handler.post(new VisitorLoader(visitor));
			}
			}
			
		}
		
		@Override
		public void onEvent( String message) {
			// The message is kept in a field and read when the runnable runs, so a second event
			// arriving before then overwrites the first.
			errorMessage = message;
			handler.post(new Runnable() {				
				@Override
				public void run() {
					loadingDialog.dismiss();
					Toast.makeText(AttachTicketActivity.this, errorMessage, Toast.LENGTH_SHORT).show();				
				}
			});
		}
		
	
	}
	
	/**
	 * Carries a visitor snapshot to the UI thread; run dismisses the dialog first, then redraws
	 * the panels for that visitor.
	 */
	private class VisitorLoader implements Runnable {
		private Visitor visitor;
		
		public VisitorLoader(Visitor visitor) {
			this.visitor = visitor;
		}
		
		@Override
		public void run() {
			loadingDialog.dismiss();
			showVisitorTicket(visitor);			
		}
	}


	
}
