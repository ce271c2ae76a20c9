/*
 * Shows the cached visitors in a list and turns taps and long-presses on a row into chat actions:
 * open a chat, show visitor info or history, invite, accept, refuse or join. Rows are rebuilt from
 * application.visitorList by refreshVisitorList when an update broadcast arrives or when the
 * screen resumes after the first sync. The tap handler, the long-press handler and the menu dialog
 * share the selected visitor's id and guid through fields, and copy them into the application
 * before switching tabs. Visitor-info events from ChatManager are posted through a Handler and
 * open an invite dialog.
 */
package com.elvavia.livechat.activity.visitors;

import app.ui.adapter.VisitorsAdapter;

import PelsaNia.MessageText;

import app.cache.ChatManager;
import app.cache.DataCache;
import app.cache.LiveChatListener;

import DorveLix.OptionItem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elvavia.livechat.activity.BaseActivity;
import com.elvavia.livechat.activity.MainActivity;
import com.elvavia.livechat.activity.chats.ChatsMainActivity;
import com.elvavia.livechat.adapter.model.VisitorsItem;
import com.elvavia.livechat.entity.Chat;
import com.elvavia.livechat.entity.CodePlan;
import com.elvavia.livechat.entity.ChatConfig;
import com.elvavia.livechat.entity.Agent;
import com.elvavia.livechat.entity.OperatorProfile;
import com.elvavia.livechat.entity.VisitorChatDetail;
import com.elvavia.livechat.entity.Visitor;
import com.elvavia.livechat.widgets.VisitorOperateDialog;
import com.elvavia.livechat.widgets.InviteDialog;
import com.livehelp100.livechat.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class VisitorsActivity extends BaseActivity {
	private VisitorOperateDialog listDialog;
	/**
	 * Backing list of VisitorsItem rows, given to the adapter in onCreate; refreshVisitorList
	 * clears and refills this same instance instead of replacing it.
	 */
	private List visitorItems;
	private VisitorsAdapter visitorsAdapter;
	/**
	 * OptionItem rows for the long-press dialog; each key is a numeric string that the dialog
	 * callback parses back to choose the action.
	 */
	private List menuItems;
	private VisitorsUpdateReceiver updateReceiver;
	private ChatManager chatManager;
	private ChatEventListener chatEventListener = new ChatEventListener();
	private InviteDialog inviteDialog;
	private TextView visitorsNumText;
	private ViewGroup noVisitorLayout;
	private Button simulateButton;
	private ViewGroup progressLayout;
	/**
	 * Built when the activity is constructed, so runnables posted from ChatEventListener run on
	 * that thread's looper.
	 */
	private Handler handler = new Handler();

	private ListView visitorListView;
	/**
	 * Holds the invite text: set to the code plan name when the dialog opens, then updated on
	 * every edit and sent on confirm.
	 */
	private String inviteMessage = "";

	/**
	 * Selection state written by both row handlers before any action reads it; 0 and null mean no
	 * row has been picked yet.
	 */
	private Visitor currentVisitor;
	private long selectedVisitorId = 0;
	private String selectedVisitorGuid = null;

	public VisitorsActivity() {
		visitorItems = new ArrayList();
		menuItems = new ArrayList();
	}

	/**
	 * Looks up the chat and the visitor by guid when isChatServer9OrLater is set, else by numeric
	 * id. With no chat yet, it adds one built from the visitor's name, country, chatId and
	 * chatGuid. Otherwise it clears the chat, sets status 1 and copies the visitor's chatId and
	 * chatGuid as the real ids onto each chat keyed by that visitor. It is called right after
	 * accept or join and before openChat.
	 */
	private void syncChatWithVisitor(long vid, String vguid) {
		Chat c = application.isChatServer9OrLater ? application
				.getChat(vguid) : application.getChat(vid);
		Visitor v = application.isChatServer9OrLater ? application
				.getVisitor(vguid) : application.getVisitor(vid);
		if (c == null) {
			application.chatList.add(new Chat(vid, vguid, v.latestName, 0,
					v.countryCode, v.chatId, v.chatGuid));
		} else {
			c.clear();
			c.setChatStatus(1);
			for (Chat i : application.chatList) {
				if (application.isChatServer9OrLater) {
					if (i.getChatGuid().equals(v.visitorGuid)) {
						i.setRealChatGuid(v.chatGuid);
						i.setRealChatId(v.chatId);
					}
				} else {
					if (i.getChatId() == v.visitorId) {
						i.setRealChatId(v.chatId);
						i.setRealChatGuid(v.chatGuid);
					}
				}
			}
		}
	}

	/**
	 * A null code plan is ignored. Otherwise the invite dialog is built inside a runnable posted
	 * to the handler, not in the callback itself.
	 */
	private class ChatEventListener extends LiveChatListener {
		@Override
		public void onVisitorInfo(long visitorId, String visitorGuid,
				CodePlan cp) {
			if (cp == null)
				return;
			handler.post(new InviteRunnable(visitorId, visitorGuid, cp));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visitors);
		this.chatManager = ChatManager.getInstance();
		this.chatManager.addListener(chatEventListener);
		this.visitorListView = (ListView) findViewById(R.id.visitors_listview);
		this.visitorsAdapter = new VisitorsAdapter(this, this.visitorItems);
		this.visitorListView.setAdapter(visitorsAdapter);
		this.visitorListView
				.setOnItemClickListener(new VisitorItemClickListener());
		this.visitorListView
				.setOnItemLongClickListener(new VisitorItemLongClickListener());
		this.visitorsNumText = (TextView) findViewById(R.id.visitors_num);
		this.noVisitorLayout = (ViewGroup) findViewById(R.id.visitors_no_visitor_layout);
		this.simulateButton = (Button) findViewById(R.id.visitors_simulate_a_visitor);
		this.simulateButton.setOnClickListener(new SimulateClickListener());
		this.progressLayout = (ViewGroup) findViewById(R.id.visitors_progresslayout);
		// Registered before the first onResume, so the update broadcast that follows the sync
		// requested there reaches refreshVisitorList.
		registerVisitorReceiver();
		if (chatManager.getSelf() != null) {
			if (chatManager.getSelf().hideSimulate) {
				this.simulateButton.setVisibility(View.GONE);
			} else {
				this.simulateButton.setVisibility(View.VISIBLE);
			}
		} else {
			this.simulateButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(this.updateReceiver);
		chatManager.removeListener(chatEventListener);
	}

	// The back key sends the app to the home screen instead of closing it.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Marks the app as backgrounded before the home screen is started.
			application.isBackground = true;
			Intent i = new Intent("android.intent.action.MAIN");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (application.isFirstGetVisitors) {
			this.progressLayout.setVisibility(View.VISIBLE);
			chatManager.requestSync();
			application.isFirstGetVisitors = false;
		} else {
			refreshVisitorList();
		}
	}

	/**
	 * Chooses the action from the row's status. For 1 and 2 it opens the chat if this session is
	 * active in it, else shows info. Status 11 does nothing, and 12 opens the chat if already
	 * active. Status 0, and 12 when not yet active, accept and open the chat if the operator may
	 * accept, else show info.
	 */
	class VisitorItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			selectedVisitorId = ((VisitorsItem) visitorItems.get(position))
					.getVisitorId();
			selectedVisitorGuid = ((VisitorsItem) visitorItems.get(position))
					.getVisitorGuid();
			currentVisitor = application.isChatServer9OrLater ? application
					.getVisitor(selectedVisitorGuid) : application
					.getVisitor(selectedVisitorId);
			int status = ((VisitorsItem) visitorItems.get(position))
					.getEnumStatus();
			switch (status) {
			case 1:
			case 2:
				if (isVisitorActiveInChat(selectedVisitorId,
						selectedVisitorGuid)) {
					openChat();
				} else {
					openVisitorInfo();
				}
				break;
			case 11:
				break;
			case 12:
				if (isVisitorActiveInChat(selectedVisitorId,
						selectedVisitorGuid)) {
					openChat();
					break;
				}
				// not yet in the chat: handled like status 0
			case 0:
				if (checkIfHavePermissionAccept(
						((VisitorsItem) visitorItems.get(position))
								.getVisitorId(),
						((VisitorsItem) visitorItems.get(position))
								.getVisitorGuid())) {
					// Needed because status 12 reaches this branch by falling through. For
					// example, a non-active visitor at 12 with permission goes through
					// acceptTransfer, while status 0 goes through acceptChat.
					if (status == 12) {
						chatManager.acceptTransfer(selectedVisitorId,
								selectedVisitorGuid, new MessageText());
					} else {
						chatManager.acceptChat(selectedVisitorId,
								selectedVisitorGuid, new MessageText());
					}
					syncChatWithVisitor(selectedVisitorId, selectedVisitorGuid);
					openChat();
				} else {
					openVisitorInfo();
				}
				break;
			default:
				openVisitorInfo();
				break;
			}
		}
	}

	/**
	 * Fills menuItems from the row's status and shows them in a dialog; status 11 is consumed with
	 * no menu. Statuses 6 to 10 get a menu that may offer an invite, while 3, 4 and 5 get info and
	 * history only.
	 */
	class VisitorItemLongClickListener implements AdapterView.OnItemLongClickListener {
		public boolean onItemLongClick(AdapterView parent, View view,
				final int position, long id) {
			selectedVisitorId = ((VisitorsItem) visitorItems.get(position))
					.getVisitorId();
			selectedVisitorGuid = ((VisitorsItem) visitorItems.get(position))
					.getVisitorGuid();
			currentVisitor = application.isChatServer9OrLater ? application
					.getVisitor(selectedVisitorGuid) : application
					.getVisitor(selectedVisitorId);
			int status = ((VisitorsItem) visitorItems.get(position))
					.getEnumStatus();
			if (status == 11) {
				return true;
			}
			switch (status) {
			case 12:
				if (isVisitorActiveInChat(selectedVisitorId,
						selectedVisitorGuid)) {
					showVisitorMenu(
							((VisitorsItem) visitorItems.get(position))
									.getVisitorId(),
							((VisitorsItem) visitorItems.get(position))
									.getVisitorGuid());
					break;
				}
				// not yet in the chat: handled like status 0
			case 0:
				if (checkIfHavePermissionAccept(
						((VisitorsItem) visitorItems.get(position))
								.getVisitorId(),
						((VisitorsItem) visitorItems.get(position))
								.getVisitorGuid())) {
					showAcceptMenu();
				} else {
					setInviteMenu(false);
				}
				break;
			case 1:
			case 2:
				showVisitorMenu(
						((VisitorsItem) visitorItems.get(position))
								.getVisitorId(),
						((VisitorsItem) visitorItems.get(position))
								.getVisitorGuid());
				break;
			case 3:
			case 4:
			case 5:
			case 11:
				setInviteMenu(false);
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				setInviteMenu(true);
				break;
			default:
				break;
			}

			// Built on getParent() as its context, like the invite dialog.
			listDialog = new VisitorOperateDialog.VisitorOperateDialogBuilder(getParent())
					.setItems(menuItems, new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> menu, View row,
								int itemPosition, long rowId) {
							// Keys match the menu builders: 0 info, 1 history, 2 invite, 3 accept,
							// 4 refuse, 5 join.
							int type = Integer.parseInt(((OptionItem) menuItems
									.get(itemPosition)).getKey());
							switch (type) {
							case 0:
								openVisitorInfo();
								break;
							case 1:
								openVisitorHistory();
								break;
							case 2:
								chatManager.inviteChat(selectedVisitorId,
										selectedVisitorGuid, new MessageText());
								break;
							case 3:
								// As in the click handler, a cached status of 12 means the accept
								// goes through acceptVisitorChat, and any other status uses
								// acceptChat. The visitor is looked up by guid or by id,
								// depending on the server flag.
								if ((application.isChatServer9OrLater && application
										.getVisitor(selectedVisitorGuid).enumVisitorStatus == 12)
										|| (!application.isChatServer9OrLater && application
												.getVisitor(selectedVisitorId).enumVisitorStatus == 12)) {
									chatManager
											.acceptTransfer(
													selectedVisitorId,
													selectedVisitorGuid,
													new MessageText());
								} else {
									chatManager.acceptChat(
											selectedVisitorId,
											selectedVisitorGuid,
											new MessageText());
								}
								syncChatWithVisitor(selectedVisitorId,
										selectedVisitorGuid);
								openChat();
								break;
							case 4:
								// The same cached-status test as accept: status 12 uses
								// refuseTransfer and any other status uses refuseChat. No chat is
								// opened after a refusal.
								if ((application.isChatServer9OrLater && application
										.getVisitor(selectedVisitorGuid).enumVisitorStatus == 12)
										|| (!application.isChatServer9OrLater && application
												.getVisitor(selectedVisitorId).enumVisitorStatus == 12)) {
									chatManager.refuseTransfer(selectedVisitorId,
											selectedVisitorGuid,
											new MessageText());
								} else {
									chatManager.refuseChat(selectedVisitorId,
											selectedVisitorGuid,
											new MessageText());
								}
								break;
							// The join is followed by the same chat sync and tab switch as an
							// accept.
							case 5:
								chatManager.joinChat(selectedVisitorId,
										selectedVisitorGuid, new MessageText());
								syncChatWithVisitor(selectedVisitorId,
										selectedVisitorGuid);
								openChat();
								break;
							default:
								break;
							}
							// Runs after every choice, including an unknown key.
							listDialog.dismiss();
						}
					}).create();
			listDialog.setCancelable(true);
			listDialog.show();
			// Returning true consumes the long-press, so the item click listener does not also
			// fire for it.
			return true;
		}
	}

	class VisitorsUpdateReceiver extends BroadcastReceiver {
		/**
		 * Only intents whose updateVisitors extra is true rebuild the list; the extra defaults to
		 * false.
		 */
		public void onReceive(Context context, Intent intent) {
			if (intent.getBooleanExtra("updateVisitors", false)) {
				refreshVisitorList();
			}
		}
	}

	/**
	 * Rebuilds every row from application.visitorList, passes the status twice to each row and
	 * builds the operator names with getChattingOperators. It then refreshes the adapter and shows
	 * the count in brackets, so three visitors give "(3)". The empty-list layout is shown only
	 * when there are no rows.
	 */
	private void refreshVisitorList() {
		try {
			this.progressLayout.setVisibility(View.GONE);
			visitorItems.clear();
			for (Visitor v : application.visitorList) {
				visitorItems.add(new VisitorsItem(v.visitorId, v.visitorGuid,
						v.latestName, getChattingOperators(v),
						v.enumVisitorStatus, v.enumVisitorStatus,
						v.currentPageUrl, v.currentPageTitle, v.countryCode,
						v.operatingSystem, v.enumChatType, v.autoInvitationId,
						v.audioVideoChatStatus));
			}
			visitorsAdapter.notifyDataSetChanged();
			visitorsNumText.setText("(" + visitorItems.size() + ")");
			if (visitorItems.size() == 0) {
				noVisitorLayout.setVisibility(View.VISIBLE);
			} else {
				noVisitorLayout.setVisibility(View.GONE);
			}
		} catch (Exception ex) {

		}
	}

	private void registerVisitorReceiver() {
		updateReceiver = new VisitorsUpdateReceiver();
		IntentFilter filter = new IntentFilter(
				"com.elvavia.livechat.visitors.updateVisitors");
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
		registerReceiver(updateReceiver, filter, RECEIVER_NOT_EXPORTED);
	}

	/**
	 * True only when the visitor is found and its activeInChatOpIds contains the current session
	 * id; a missing visitor gives false.
	 */
	private boolean isVisitorActiveInChat(long vid, String vguid) {
		VisitorChatDetail vcd = application.isChatServer9OrLater ? application
				.getVisitor(vguid) : application.getVisitor(vid);
		if (vcd != null
				&& vcd.activeInChatOpIds.contains(chatManager.getSessionId())) {
			return true;
		}
		return false;
	}

	/**
	 * Info and history are always offered. Join (key 5) is added only when the system config
	 * allows joining, the chat type is not 1, this session is not already active, accept
	 * permission holds and the operator has join permission.
	 */
	private void showVisitorMenu(long vid, String vguid) {
		menuItems.clear();
		menuItems.add(new OptionItem(String.valueOf(0),
				R.string.to_visitor_info, R.color.black));
		menuItems.add(new OptionItem(String.valueOf(1),
				R.string.to_visitor_history, R.color.black));
		int enumChatType = (application.isChatServer9OrLater ? application
				.getVisitor(vguid) : application.getVisitor(vid)).enumChatType;

		if (DataCache.getInstance().getSystemConfig().canJoin
				&& enumChatType != 1 && !isVisitorActiveInChat(vid, vguid)
				&& checkIfHavePermissionAccept(vid, vguid)
				&& chatManager.getCurrentOperator().hasJoinPermission()) {
			menuItems.add(new OptionItem(String.valueOf(5),
					R.string.to_join_in, R.color.black));
		}
		visitorsAdapter.notifyDataSetChanged();
	}

	/**
	 * Accept (key 3) is always added after info and history; refuse (key 4) is added only when the
	 * current operator's hasFlagBit15 is true.
	 */
	private void showAcceptMenu() {
		menuItems.clear();
		menuItems.add(new OptionItem(String.valueOf(0),
				R.string.to_visitor_info, R.color.black));
		menuItems.add(new OptionItem(String.valueOf(1),
				R.string.to_visitor_history, R.color.black));
		menuItems.add(new OptionItem(String.valueOf(3), R.string.to_accept,
				R.color.black));
		if (chatManager.getCurrentOperator().hasFlagBit15()) {
			menuItems.add(new OptionItem(String.valueOf(4),
					R.string.to_refuse, R.color.black));
		}
		visitorsAdapter.notifyDataSetChanged();
	}

	/**
	 * The flag is true only for statuses 6 to 10. Invite (key 2) also needs canInvite in the
	 * system config and the operator's invite permission.
	 */
	private void setInviteMenu(boolean flag) {
		menuItems.clear();
		menuItems.add(new OptionItem(String.valueOf(0),
				R.string.to_visitor_info, R.color.black));
		menuItems.add(new OptionItem(String.valueOf(1),
				R.string.to_visitor_history, R.color.black));
		if (DataCache.getInstance().getSystemConfig().canInvite
				&& chatManager.getCurrentOperator().hasInvitePermission() && flag) {
			menuItems.add(new OptionItem(String.valueOf(2),
					R.string.to_invite, R.color.black));
		}
		visitorsAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns false with no current operator or no visitor. When the visitor's department resolves
	 * to an agent, it is true if this operator is listed there and not already active in the chat.
	 * With no agent, status 0 allows it when no operator is involved yet or this operator is
	 * involved, and statuses 1, 2 and 12 always allow it.
	 */
	public boolean checkIfHavePermissionAccept(long vid, String vguid) {
		ChatConfig currentOperator = chatManager.getCurrentOperator();
		Visitor v = application.isChatServer9OrLater ? application
				.getVisitor(vguid) : application.getVisitor(vid);
		if (currentOperator == null)
			return false;
		if (v == null)
			return false;
		Agent agent = this.chatManager.findOperator(v.departmentId);
		if (agent != null) {
			if (agent.operatorIds.contains(currentOperator.operatorId)
					&& !v.activeInChatOpIds.contains(currentOperator.operatorId)) {
				return true;
			}
		} else if (v.enumVisitorStatus == 0) {
			if ((v.involvedInChatOpIds == null)
					|| (v.involvedInChatOpIds.size() <= 0)) {
				return true;
			}
			if (v.involvedInChatOpIds.contains(currentOperator.operatorId)) {
				return true;
			}
		}

		else if ((v.enumVisitorStatus == 2)
				|| (v.enumVisitorStatus == 1)
				|| (v.enumVisitorStatus == 12))
			return true;
		return false;
	}

	/**
	 * For each active operator id, it scans the profiles from getVisitorHistory and appends each
	 * matching name with a comma. For example, ids a and b naming Ann and Bo build "Ann,Bo," and
	 * the last comma is cut to "Ann,Bo". Ids with no profile add nothing, and no matches give "".
	 */
	public String getChattingOperators(Visitor v) {
		String results = "";
		for (String id : v.activeInChatOpIds) {
			for (OperatorProfile o : (Vector<OperatorProfile>) this.chatManager
					.getVisitorHistory()) {
				if (o.operatorId.equals(id)) {
					results = results + o.name + ",";
				}
			}
		}
		if ((results.length() > 0) && (results.lastIndexOf(',') == results.length() - 1)) {
			results = results.substring(0, results.length() - 1);
		}
		return results;
	}

	private class SimulateClickListener implements View.OnClickListener {
		/**
		 * Opens a preview page under the portal path with ACTION_VIEW. isX2 picks the path with
		 * siteId then campaignId, and the other path takes codePlanId then siteId. Both use the id
		 * of the first cached code plan, so at least one plan must be loaded.
		 */
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(application.isX2 ? Uri.parse(application
					.getPortalPath()
					+ String
							.format("/frontEnd/assets/livechat/previewpage/?siteId=%s&campaignId=%s",
									application.siteId, ((CodePlan) DataCache
											.getInstance().getCodePlans()
											.get(0)).id))
					: Uri.parse(application.getPortalPath()
							+ String.format(
									"/LiveChatFunc/PlanPreview.aspx?codePlanId=%s&siteId=%s",
									((CodePlan) DataCache.getInstance().getCodePlans()
											.get(0)).id, application.siteId)));
			startActivity(intent);
		}
	}

	/**
	 * Publishes the selection to the application, then switches the visitors tab host to tab 1;
	 * any exception ends the call silently.
	 */
	private void openVisitorInfo() {
		try {
			application.visitorId = this.selectedVisitorId;
			application.visitorGuid = this.selectedVisitorGuid;
			VisitorsMainActivity.getInstance().setVisitorsMainTab(1);
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Like openVisitorInfo, but it also stores currentVisitor and switches to tab 2.
	 */
	private void openVisitorHistory() {
		try {
			application.visitorId = this.selectedVisitorId;
			application.visitorGuid = this.selectedVisitorGuid;
			this.application.setCurrentVisitor(currentVisitor);
			VisitorsMainActivity.getInstance().setVisitorsMainTab(2);
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * The chat id and guid are the visitor's own id and guid, the same keys syncChatWithVisitor
	 * uses. It switches the main tab to 1, then the chats tab to 1, and prints any exception.
	 */
	private void openChat() {
		try {
			application.visitorId = this.selectedVisitorId;
			application.visitorGuid = this.selectedVisitorGuid;
			application.chatId = this.selectedVisitorId;
			application.chatGuid = this.selectedVisitorGuid;
			application.chatType = 0;
			this.application.setCurrentVisitor(currentVisitor);
			MainActivity.getInstance().setMainTab(1);
			ChatsMainActivity.getInstance().setChatMainTab(1);

		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Holds the visitor and code plan from one onVisitorInfo event until the posted runnable runs.
	 */
	private class InviteRunnable implements Runnable {
		private CodePlan cp;
		private long visitorId;
		private String visitorGuid;

		public InviteRunnable(long visitorId, String visitorGuid, CodePlan cp) {
			this.cp = cp;
			this.visitorId = visitorId;
			this.visitorGuid = visitorGuid;
		}

		@Override
		public void run() {
			// An event that arrives while an invite dialog is showing is dropped.
			if (inviteDialog == null || (!inviteDialog.isShowing())) {
				inviteMessage = cp.name;
				inviteDialog = new InviteDialog.InviteDialogBuilder(getParent())
						.setContent(cp.name, new TextWatcher() {
							public void afterTextChanged(Editable s) {
								inviteMessage = s.toString();
							}

							public void beforeTextChanged(CharSequence s,
									int start, int count, int after) {
							}

							public void onTextChanged(CharSequence s,
									int start, int before, int count) {
							}

						}).setConfirmListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Sends the text as last edited, or the code plan name if it was
								// never changed. It then returns the visitors host to tab 0,
								// ignoring any failure there, and closes the dialog.
								chatManager.inviteChatWithText(visitorId,
										visitorGuid, inviteMessage,
										new MessageText());
								try {
									VisitorsMainActivity.getInstance()
											.setVisitorsMainTab(0);
								} catch (Exception ex) {
								}
								inviteDialog.dismiss();
							}
						}).setCancelListener(new View.OnClickListener() {
							public void onClick(View v) {
								// After closing, it broadcasts the reset_btn_status action.
								inviteDialog.dismiss();
								Intent intent = new Intent(
										"com.elvavia.livechat.visitorinfo.reset_btn_status");
								sendBroadcast(intent);
							}
						}).create();
				inviteDialog.show();
			}
		}
	}
}
