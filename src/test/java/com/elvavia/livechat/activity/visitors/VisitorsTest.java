/*
 * Tests the visitors tab against a stub server whose site starts with three visitors, reached
 * through VisitorSide by the keys "v1" to "v3". visitorsScreen logs in, opens VisitorsMainActivity
 * under the main screen and VisitorsActivity under that host, and waits for the three rows. Rows
 * are found by their "|"-joined text, which includes the visitor name, page title and a status
 * word. A test therefore waits for the text showing a state change before acting on that row.
 * Long-press menus are read from the latest dialog, and each action is confirmed through cmd by
 * the chat-server command the app sends.
 */
package com.elvavia.livechat.activity.visitors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.livehelp100.livechat.R;

import java.util.Arrays;
import java.util.List;

import livechat.stub.Generation;
import livechat.stub.StubServer;
import livechat.stub.VisitorSide;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The visitors tab (issue 9): list, tap, long-press menu and its gates, invitation, simulate, details, history. */
public class VisitorsTest extends VisPrefsBase {
	private VisitorsMainActivity host;
	private VisitorsActivity list;
	private ListView rows;

	private void visitorsScreen(Generation g, String email) {
		login(g, email);
		host = open(VisitorsMainActivity.class, main);
		list = open(VisitorsActivity.class, host);
		rows = list.findViewById(R.id.visitors_listview);
		// The list fills from the server after the screen opens, so the test waits up to 20 s for
		// the three starting visitors.
		assertTrue(until(20000, () -> rows.getAdapter().getCount() == 3));
	}

	/** Long-presses the visitor's row (once the row shows this text) and returns the menu's entries. */
	private List<String> menu(String rowText) {
		assertTrue(rowText, until(20000, () -> row(rows, rowText) >= 0));
		int i = row(rows, rowText);
		// The long-click listener is called directly with a null view; only the list, position and
		// id are given.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, i, i);
		return rows(menuList());
	}

	private ListView menuList() {
		return ShadowDialog.getLatestDialog().findViewById(R.id.visitor_operate_list);
	}

	private void pick(int label) {
		// indexOf gives -1 when the label is not in the menu, so tap fails on an item the menu
		// does not offer.
		tap(menuList(), rows(menuList()).indexOf(app.getString(label)));
	}

	private List<String> items(int... labels) {
		String[] out = new String[labels.length];
		for (int i = 0; i < labels.length; i++) out[i] = app.getString(labels[i]);
		return Arrays.asList(out);
	}

	private String waiting() {
		return app.getString(R.string.visitors_item_waiting);
	}

	@Test
	public void listLoadsOnFirstShowAndFollowsThePoll() {
		visitorsScreen(Generation.X2, "alice@example.com");
		// The header shows the visitor count in brackets.
		assertEquals("(3)", text(list, R.id.visitors_num));
		assertTrue(rows(rows).get(row(rows, "Tom Visitor")).contains("Products"));
		VisitorSide ann = s.newVisitor(1001, "Ann", "gb", "https://shop.example/help", "Help");
		// A new visitor appears with the page title after the name once the poll brings it in.
		assertTrue(until(20000, () -> row(rows, "Ann|Help") >= 0));
		for (String k : new String[] {"v1", "v2", "v3"}) s.visitor(k).leave();
		ann.leave();
		// Once all four visitors have left, the empty-list layout is shown and the count reads
		// "(0)".
		assertTrue(until(20000, () -> shown(list, R.id.visitors_no_visitor_layout)));
		assertEquals("(0)", text(list, R.id.visitors_num));
	}

	@Test
	public void tapAcceptsAWaitingVisitorAndOpensDetailsOfABrowsingOne() {
		visitorsScreen(Generation.X2, "alice@example.com");
		VisitorSide tom = s.visitor("v1");
		tom.requestChat("Hi");
		// The chat request reaches the app through the poll, so the row is tapped only after it
		// shows the waiting text.
		assertTrue(until(20000, () -> row(rows, "Tom Visitor|Products|" + waiting()) >= 0));
		tap(rows, row(rows, "Tom Visitor"));
		cmd(104);
		// Tapping a waiting visitor accepts: the app sends command 104, sets chatGuid and creates
		// the chat, and the main screen moves to tab 1.
		assertEquals(tom.guid, app.chatGuid);
		assertTrue(app.getChat(tom.guid) != null);
		assertTab(main, 1);
		// Tapping a visitor who is only browsing does not accept; the host moves to its tab 1 and
		// the app records visitorGuid.
		tap(rows, row(rows, "Lena Gast"));
		assertTab(host, 1);
		assertEquals(s.visitor("v2").guid, app.visitorGuid);
	}

	@Test
	public void menuOffersWhatTheGatesAllowAndSendsIt() {
		visitorsScreen(Generation.X2, "alice@example.com");
		// A browsing visitor's menu offers info, history and invite.
		assertEquals(items(R.string.to_visitor_info, R.string.to_visitor_history, R.string.to_invite), menu("Lena Gast"));
		pick(R.string.to_invite);
		assertEquals(s.visitor("v2").guid, cmd(103).target);
		s.visitor("v1").requestChat("Hi");
		// While the visitor waits, accept and refuse take the place of invite.
		assertEquals(items(R.string.to_visitor_info, R.string.to_visitor_history, R.string.to_accept, R.string.to_refuse),
				menu("Tom Visitor|Products|" + waiting()));
		pick(R.string.to_refuse);
		cmd(105);
		s.visitor("v3").requestChat("Hi");
		menu("Li Wei|Home|" + waiting());
		pick(R.string.to_accept);
		cmd(104);
		assertTab(main, 1);
	}

	@Test
	public void joinAndTransferItemsSendTheirCodes() {
		visitorsScreen(Generation.X2, "alice@example.com");
		s.visitor("v1").chatWith("bob@example.com");
		// A visitor chatting with another operator offers join, which sends 107 and creates a
		// local chat under the visitor's name.
		assertEquals(items(R.string.to_visitor_info, R.string.to_visitor_history, R.string.to_join_in), menu("Tom Visitor|Products|Chatting"));
		pick(R.string.to_join_in);
		assertEquals(s.visitor("v1").guid, cmd(107).target);
		assertEquals("Tom Visitor", app.getChat(s.visitor("v1").guid).getName());
		String transferring = app.getString(R.string.transfering_chat);
		s.visitor("v2").transferTo("bob@example.com", "alice@example.com");
		// A chat being transferred to this operator shows the transfer text and offers accept and
		// refuse, which send 219 and 220.
		assertEquals(items(R.string.to_visitor_info, R.string.to_visitor_history, R.string.to_accept, R.string.to_refuse),
				menu("Lena Gast|Cart|" + transferring));
		pick(R.string.to_refuse);
		assertEquals(s.visitor("v2").guid, cmd(220).target);
		s.visitor("v3").transferTo("bob@example.com", "alice@example.com");
		menu("Li Wei|Home|" + transferring);
		pick(R.string.to_accept);
		assertEquals(s.visitor("v3").guid, cmd(219).target);
	}

	@Test
	public void eachGateHidesItsItem() {
		// The server is started and configured before visitorsScreen; login keeps it because s is
		// already set.
		s = StubServer.start(Generation.V9);
		s.site(1001).settings.put("canInvite", false);
		visitorsScreen(Generation.V9, "bob@example.com");
		// site canInvite off: no invite
		assertEquals(items(R.string.to_visitor_info, R.string.to_visitor_history), menu("Lena Gast"));
		// Each menu is dismissed so the next getLatestDialog returns the following menu.
		ShadowDialog.getLatestDialog().dismiss();
		// bob lacks flag 15 (refuse); accept stays
		s.visitor("v1").requestChat("Hi");
		assertEquals(items(R.string.to_visitor_info, R.string.to_visitor_history, R.string.to_accept),
				menu("Tom Visitor|Products|" + waiting()));
		ShadowDialog.getLatestDialog().dismiss();
		// bob is not in Li Wei's department: no accept
		s.visitor("v3").requestChat("Hi");
		assertEquals(items(R.string.to_visitor_info, R.string.to_visitor_history), menu("Li Wei|Home|" + waiting()));
		ShadowDialog.getLatestDialog().dismiss();
		// bob lacks flag 17: no join
		s.visitor("v2").chatWith("alice@example.com");
		assertEquals(items(R.string.to_visitor_info, R.string.to_visitor_history), menu("Lena Gast|Cart|Chatting"));
	}

	@Test
	public void inviteDialogSendsTheEditedText() {
		visitorsScreen(Generation.X2, "alice@example.com");
		menu("Lena Gast");
		pick(R.string.to_invite);
		// The invite dialog can appear only after a round trip, so the test waits for its text
		// field.
		assertTrue("no invite dialog", until(20000, () -> ShadowDialog.getLatestDialog().findViewById(R.id.invite_content) != null));
		Dialog d = ShadowDialog.getLatestDialog();
		EditText text = d.findViewById(R.id.invite_content);
		// The invitation text starts with a prefilled value that can be edited before sending.
		assertEquals("Main website", text.getText().toString());
		text.setText("Can I help you?");
		d.findViewById(R.id.invite_confirm).performClick();
		StubServer.Cmd c = cmd(224);
		// The edited text, not the prefilled one, is in command 224.
		assertTrue(c.toString(), c.toString().contains("Can I help you?"));
		assertTrue(until(5000, () -> "Can I help you?".equals(s.visitor("v2").invitation()))); // set once the server has logged the entry
	}

	@Test
	public void simulateOpensThePreviewUnlessTheSiteHidesIt() {
		visitorsScreen(Generation.X2, "alice@example.com");
		list.findViewById(R.id.visitors_simulate_a_visitor).performClick();
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// The preview URL is built from the server base, the site id and the campaign id.
		assertEquals(s.base() + "/frontEnd/assets/livechat/previewpage/?siteId=1001&campaignId=cp-main", i.getDataString());
		tearDown();
		// A second server with hideSimulate set runs the same screen again, and the simulate
		// button is hidden.
		s = StubServer.start(Generation.X2);
		s.site(1001).settings.put("hideSimulate", true);
		visitorsScreen(Generation.X2, "alice@example.com");
		assertFalse(shown(list, R.id.visitors_simulate_a_visitor));
	}

	@Test
	public void detailsShowTheVisitorAndInviteFromThere() {
		visitorsScreen(Generation.X2, "alice@example.com");
		tap(rows, row(rows, "Tom Visitor"));
		assertTab(host, 1);
		VisitorInfoActivity info = open(VisitorInfoActivity.class, host);
		// Name and e-mail are joined only so both can be compared in one assertion.
		assertEquals("Tom Visitor|tom@mail.example", text(info, R.id.visitor_profile_name) + "|" + text(info, R.id.visitor_profile_email));
		assertEquals("https://shop.example/products", text(info, R.id.visitorinfo_currentbrowing));
		assertFalse(text(info, R.id.visitorinfo_location).isEmpty());
		assertFalse(text(info, R.id.visitorinfo_deviceinfo).isEmpty());
		// The progress layout is hidden once the details have loaded.
		assertFalse(shown(info, R.id.visitor_info_progresslayout));
		int chats = app.chatList.size();
		info.findViewById(R.id.visitor_info_operate_btn).performClick();
		assertEquals(s.visitor("v1").guid, cmd(103).target);
		// Inviting from the details screen sends 103 to that visitor and adds no chat.
		assertEquals(chats, app.chatList.size());
		s.visitor("v2").chatWith("bob@example.com");
		assertTrue(until(20000, () -> row(rows, "Lena Gast|Cart|Chatting") >= 0));
		tap(rows, row(rows, "Lena Gast"));
		info = open(VisitorInfoActivity.class, host);
		// For a visitor chatting with another operator, the details button turns into join and
		// sends 107.
		assertEquals(app.getString(R.string.to_join_in), text(info, R.id.visitor_info_operate_btn));
		info.findViewById(R.id.visitor_info_operate_btn).performClick();
		assertEquals(s.visitor("v2").guid, cmd(107).target);
		assertEquals("Lena Gast", app.getChat(s.visitor("v2").guid).getName());
	}

	@Test
	public void historyListsChatsAndOfflineMessagesAndShowsTheTappedRecord() {
		// Runs once per Generation. Each pass creates the chat and the offline message on a fresh
		// server before logging in, and tearDown ends the pass.
		for (Generation g : Generation.values()) {
			s = StubServer.start(g);
			VisitorSide tom = s.visitor("v1");
			tom.requestChat("Where is my order?");
			tom.endChat();
			tom.leaveOfflineMessage("Invoice", "Please send the invoice");
			visitorsScreen(g, "alice@example.com");
			menu("Tom Visitor");
			pick(R.string.to_visitor_history);
			assertTab(host, 2);
			VisitorHistoryActivity history = open(VisitorHistoryActivity.class, host);
			ListView records = history.findViewById(R.id.visitor_history_listview);
			// Two records are expected: the ended chat and the offline message.
			assertTrue(g + "", until(20000, () -> records.getAdapter().getCount() == 2));
			// Tapping the offline message moves the host to tab 3, where the record screen shows
			// its message field.
			tap(records, row(records, "Invoice"));
			assertTab(host, 3);
			VisitorHistoryRecordActivity record = open(VisitorHistoryRecordActivity.class, host);
			assertTrue(g + "", until(20000, () -> text(record, R.id.offline_message_field_message).equals("Please send the invoice")));
			// The same record screen is reused for the chat record, found by its page title, and
			// then shows the transcript.
			tap(records, row(records, "Products"));
			assertTrue(g + "", until(20000, () -> text(record, R.id.history_chatcontent).contains("Where is my order?")));
			tearDown();
		}
	}
}
