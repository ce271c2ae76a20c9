/*
 * Drives the chat screen's actions in Robolectric against the stub server, and checks both what
 * the app shows and what the stub records. Each test first reaches a state through a base-class
 * helper (inChat or loggedIn), then triggers one button or menu entry and waits for the screen it
 * expects with show. It then checks the command the app sent with sent, and the effect on the
 * visitor or operator records the stub keeps. Every wait goes through until, because answers from
 * the stub arrive on other threads and only land once the main looper runs.
 */
package com.elvavia.livechat.activity.chats;

import app.cache.ChatManager;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.EditText;
import android.widget.ListView;

import com.elvavia.livechat.activity.visitors.VisitorInfoActivity;
import com.livehelp100.livechat.R;

import livechat.stub.Generation;
import livechat.stub.StubServer;
import livechat.stub.VisitorSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The chat screen's actions: canned messages and websites, transfer, ticket, end, visitor info, transcript. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActionsTestBase.TabHostShadow.class)
public class ChatActionsTest extends ActionsTestBase {

	/**
	 * Text of the chat screen's message input, where chosen canned messages and websites are
	 * placed before sending.
	 */
	private String input() {
		return text(ui, R.id.chatinfo_send_txt);
	}

	@Test
	public void cannedMessageIsSearchedAndFillsTheInput() {
		inChat(Generation.X2);
		ui.findViewById(R.id.chat_canned_btn).performClick();
		CannedMsgActivity canned = show(2, CannedMsgActivity.class);
		ListView list = canned.findViewById(R.id.canned_msg_treelist);
		// The list fills from a server answer, so the test polls for all six rows before reading
		// them; rows read back as a title alone or as title|content.
		assertTrue(until(10000, () -> list.getAdapter().getCount() == 6));
		assertEquals("Greetings", rows(list).get(0));
		assertEquals("Shipping", rows(list).get(4));

		((EditText) canned.findViewById(R.id.canned_msg_search_content)).setText("greet name");
		// Typing the search text filters the tree down to the one entry matching both words, shown
		// with its placeholders still raw.
		assertEquals("[Greet by name|Hi {!Visitor.Name}, this is {!Agent.Name}.]", rows(list).toString());
		tap(list, 0);
		// A condition that is always false never ends early, so this idles the main looper for the
		// full 500 ms and lets the delayed send run.
		until(500, () -> false); // the screen sends it 200 ms later
		show(1, ChatUIActivity.class);
		// The placeholders are filled from the chat: Tom Visitor replaces {!Visitor.Name} and
		// Alice Admin replaces {!Agent.Name}.
		assertEquals("Hi Tom Visitor, this is Alice Admin.", input());
		sent(216); // the server logs the entry, then counts the use
		// The stub counts uses per operator and message id, so a single selection must bring
		// cm-name's count to exactly 1.
		assertTrue(until(5000, () -> s.operator("alice@example.com").cannedUses("cm-name") == 1));
	}

	@Test
	public void cannedMessagesLoadFromTheChatServer() {
		loggedIn(Generation.LEGACY);
		CannedMsgActivity canned = open(CannedMsgActivity.class);
		ListView list = canned.findViewById(R.id.canned_msg_treelist);
		assertTrue(until(10000, () -> list.getAdapter().getCount() == 6));
		// contains is used because only the entry's presence is checked, not its position.
		assertTrue(rows(list).contains("Hello|Hello! How can I help you today?"));
	}

	@Test
	public void cannedMessagesLoadFromTheXPortal() {
		loggedIn(Generation.X);
		// the main screen loads the canned messages at login; a second load started while the first is
		// still answering would add its replies to the same list
		assertTrue(until(10000, () -> ChatManager.getInstance().getCannedMessages() != null
				&& ChatManager.getInstance().getCannedMessages().size() > 0));
		CannedMsgActivity canned = open(CannedMsgActivity.class);
		ListView list = canned.findViewById(R.id.canned_msg_treelist);
		assertTrue(until(10000, () -> list.getAdapter().getCount() == 6));
		// With X, the last of the six rows, index 5, is the shipping-time entry.
		assertEquals("Shipping time|Orders ship within 2 business days.", rows(list).get(5));
	}

	@Test
	public void cannedWebsiteFillsTheInput() {
		inChat(Generation.X2);
		// A long press on the canned button opens the websites list instead of the messages list.
		ui.findViewById(R.id.chat_canned_btn).performLongClick();
		CannedWebsiteActivity sites = show(3, CannedWebsiteActivity.class);
		ListView list = sites.findViewById(R.id.canned_msg_treelist);
		assertTrue(until(10000, () -> list.getAdapter().getCount() == 4));
		// Category rows carry only a title and site rows title|url, so here the four rows
		// alternate category and site.
		assertEquals("[Greetings, FAQ|https://shop.example/faq, Shipping, Shipping info|https://shop.example/shipping]", rows(list).toString());
		tap(list, 3);
		show(1, ChatUIActivity.class);
		// Only the URL of the tapped site row goes into the input, not its title.
		assertEquals("https://shop.example/shipping", input());
	}

	@Test
	public void chatIsTransferredToAnotherOperator() {
		inChat(Generation.X2);
		StubServer.Operator bob = s.operator("bob@example.com");
		// Marking bob logged in and online on the stub record is what lets him appear in the
		// transfer list.
		bob.loggedIn = true; // bob is online on another device
		bob.status = "online";
		more(R.id.menu_transfer);
		TransferOperatorActivity transfer = show(4, TransferOperatorActivity.class);
		ListView list = transfer.findViewById(R.id.transfer_operator_list);
		assertTrue(until(10000, () -> list.getAdapter().getCount() > 0));
		assertEquals("[Bob Agent]", rows(list).toString()); // not alice (in the chat), not carol (offline)
		// The row is found by bob's name rather than by a fixed index, so list order does not
		// matter.
		tap(list, rows(list).indexOf(bob.name));
		// The transfer command must carry the chosen operator's id as its arguments.
		assertEquals(bob.id, sent(108).args);
		// The visitor side sees the transfer only after the stub handles the command, hence the
		// wait.
		assertTrue(until(5000, () -> v.status() == VisitorSide.TRANSFERRING));
		show(1, ChatUIActivity.class);
	}

	@Test
	public void newTicketIsAttachedAndShown() {
		inChat(Generation.X2);
		more(R.id.menu_attach_ticket);
		AttachTicketActivity ticket = show(5, AttachTicketActivity.class);
		ticket.findViewById(R.id.ticket_attach_new_btn).performClick();
		// The detail panel appears only after the answer to the attach command returns, so the
		// test waits up to 15 s.
		sent(140);
		assertTrue(until(15000, () -> ticket.findViewById(R.id.ticket_detail_panel).getVisibility() == View.VISIBLE));
		// The shown ticket id must match the one the stub holds for this visitor.
		assertEquals(v.ticketId(), text(ticket, R.id.ticket_detail_ticket_id_txt));
	}

	@Test
	public void existingTicketIsAttachedAndShown() {
		inChat(Generation.LEGACY);
		more(R.id.menu_attach_ticket);
		AttachTicketActivity ticket = show(5, AttachTicketActivity.class);
		ticket.findViewById(R.id.ticket_attach_existing_btn).performClick();
		((EditText) ticket.findViewById(R.id.ticket_id_edit)).setText("5001");
		ticket.findViewById(R.id.ticket_submit_btn).performClick();
		// An existing ticket is attached by the id typed in, which travels unchanged as the
		// command's arguments.
		assertEquals("5001", sent(141).args);
		assertTrue(until(15000, () -> ticket.findViewById(R.id.ticket_detail_panel).getVisibility() == View.VISIBLE));
		assertEquals("5001", text(ticket, R.id.ticket_detail_ticket_id_txt));
	}

	@Test
	public void chatIsEnded() {
		inChat(Generation.X2);
		more(R.id.menu_chat_end);
		sent(106);
		// The stub moves the visitor to ENDED only after it handles the end command, so the test
		// polls for it.
		assertTrue(until(10000, () -> v.status() == VisitorSide.ENDED));
	}

	@Test
	public void visitorInfoIsOpenedFromTheChat() {
		inChat(Generation.X2);
		open(com.elvavia.livechat.activity.visitors.VisitorsMainActivity.class);
		more(R.id.menu_visitor_info);
		// The action switches the main screen to its visitors tab and tells the visitors host, by
		// broadcast, which page to show.
		assertTrue(((RadioButton) main.findViewById(R.id.radio_visitors)).isChecked());
		Intent tab = null;
		// All broadcasts are scanned and the last one with the tab action is kept, so a later one
		// overrides an earlier one.
		for (Intent i : shadowOf(app).getBroadcastIntents()) if ("com.elvavia.livechat.visitors_main.operateId".equals(i.getAction())) tab = i;
		assertEquals(1, tab.getIntExtra("operateId", -1));
		assertEquals(v.guid, app.visitorGuid);
		// The info screen is opened with no intent of its own and must still come to show Tom
		// Visitor, found by searching every text in its window.
		VisitorInfoActivity info = open(VisitorInfoActivity.class);
		assertTrue(until(10000, () -> texts(info.getWindow().getDecorView()).contains("Tom Visitor")));
	}

	@Test
	public void transcriptIsEMailedWithTheConversation() {
		inChat(Generation.X2);
		v.say("Where is my parcel?");
		v.endChat();
		// The visitor's end reaches the app on another thread, so the test waits for the app's own
		// visitor record to read ENDED before asking for the transcript.
		assertTrue(until(15000, () -> app.getVisitor(v.guid).enumVisitorStatus == VisitorSide.ENDED));
		more(R.id.menu_send_email);
		Intent[] chooser = new Intent[1];
		assertTrue(until(15000, () -> {
			// Every activity started so far is drained and the last chooser kept; the e-mail
			// intent travels inside that chooser as EXTRA_INTENT.
			for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) if (Intent.ACTION_CHOOSER.equals(i.getAction())) chooser[0] = i;
			return chooser[0] != null;
		}));
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/html", send.getType());
		String html = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// The HTML body must hold both an earlier line with Hello and the visitor's question; the
		// html string doubles as the failure message.
		assertTrue(html, html.contains("Hello") && html.contains("Where is my parcel?"));
	}
}
