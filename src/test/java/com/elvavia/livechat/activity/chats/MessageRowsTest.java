/*
 * Feeds single chat-server lines into one chat through ChatMessageUtils.processMessages and checks
 * which row type each line becomes and what ChatRecordAdapter draws for it. receive builds the
 * JSON line, last reads the newest transcript entry, and row renders an entry at its current
 * position in the chat's content list. Each entry must already be in that list before row is
 * called. Image and file lines carry their URL, file name and sender in "c", separated by U+2299.
 */
package com.elvavia.livechat.activity.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elvavia.livechat.NewProcess;
import com.elvavia.livechat.entity.Chat;
import com.elvavia.livechat.entity.ChatConfig;
import com.elvavia.livechat.entity.ChatMessage;
import com.livehelp100.livechat.R;

import java.util.Vector;

import app.cache.DataCache;
import app.ui.adapter.ChatRecordAdapter;
import app.util.ChatMessageUtils;
import message.MessageEntry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that turn chat-server lines into transcript rows and each row kind into its layout. */
@RunWith(RobolectricTestRunner.class)
public class MessageRowsTest {
	@Rule public final NewProcess newProcess = new NewProcess();
	private static final String FILE_ID = "0123456789abcdef0123456789abcdef";
	private final Context ctx = RuntimeEnvironment.getApplication();
	private Chat chat;
	/**
	 * Incremented before each line is built, so every line gets a distinct, rising "e" value and
	 * message guid: the first call sends e=1 and "m1", the second e=2 and "m2".
	 */
	private int seq;

	@Before
	public void loggedIn() {
		DataCache.getInstance().setCurrentSession(new ChatConfig()); // the operator profile login stores
		chat = new Chat(7, "guid-7", "Tom Visitor", 1, "us", 7, "chat-7");
	}

	/** One chat-server line: "b" is the text, "c" the sender name or the file parts. */
	private void receive(int type, String text, String sender) throws Exception {
		JSONObject j = new JSONObject().put("a", "guid-7").put("b", text).put("c", sender).put("d", type).put("e", ++seq)
				.put("f", "/Date(1700000000000)/").put("messageGuid", "m" + seq);
		Vector lines = new Vector();
		lines.add(ChatMessage.fromJson(j));
		// The helper fails the test as soon as processMessages returns false for a single line, so
		// each later assertion sees a line that was accepted.
		assertTrue(ChatMessageUtils.processMessages(chat, lines, ctx));
	}

	private MessageEntry last() {
		return chat.getLastChatItem();
	}

	private View row(MessageEntry entry) {
		// A new adapter is built on every call over the live content list, so the view reflects
		// the entry's type at that moment; this matters for the placeholder whose type changes
		// later.
		ChatRecordAdapter adapter = new ChatRecordAdapter(ctx, chat.getChatContent());
		// indexOf gives -1 when the entry is no longer in the list, and getView would then fail
		// rather than draw a wrong row.
		int i = chat.getChatContent().indexOf(entry);
		return adapter.getView(i, null, new FrameLayout(ctx));
	}

	private String text(MessageEntry entry, int id) {
		TextView t = row(entry).findViewById(id);
		// Asserting the view exists makes a wrong layout for the row type fail here, rather than
		// as a NullPointerException on getText.
		assertNotNull(t);
		return t.getText().toString();
	}

	@Test
	public void eachMessageTypeGetsItsRow() throws Exception {
		receive(51, "I need help", "Tom Visitor");
		assertEquals(0, last().getType());
		assertEquals("I need help", text(last(), R.id.chat_system_txt));
		receive(50, "Hello?", "Tom Visitor");
		// Two type-50 lines in a row end up as one type-4 entry whose text joins both messages
		// with a newline, so last() is that merged row.
		receive(50, "Anyone?", "Tom Visitor");
		assertEquals(4, last().getType());
		assertEquals("Hello?\nAnyone?", text(last(), R.id.chat_text_content));
		receive(102, "Hi Tom", "Alice");
		assertEquals(1, last().getType());
		assertEquals("Hi Tom", text(last(), R.id.chat_text_content));
		receive(172, "VIP customer", "Alice");
		assertEquals(9, last().getType());
		// File lines send empty text; the row shows only the file-name part of "c", not the URL or
		// the sender.
		receive(61, "", "https://shop.example/f/a.pdf\u2299a.pdf\u2299Tom Visitor");
		assertEquals(5, last().getType());
		assertEquals("a.pdf", text(last(), R.id.chat_text_file));
		receive(142, "", "https://shop.example/f/b.pdf\u2299b.pdf\u2299Alice");
		assertEquals(2, last().getType());
		receive(173, "", "https://shop.example/f/c.png\u2299c.png\u2299Alice");
		assertEquals(10, last().getType());
		receive(362, "{\"Message\":\"Try our FAQ\",\"RelatedQuestion\":[]}", "Bot");
		assertEquals(1, last().getType());
		assertEquals(1, last().getCount()); // bot text is shown as HTML
		// The bot answer nests an escaped JSON string under "Answer", and the row shows the text
		// of its first message.
		receive(361, "{\"AnswerContentType\":1,\"RelatedQuestion\":[],\"Answer\":\"{\\\"messages\\\":[{\\\"text\\\":\\\"Opening hours: 9-5\\\"}]}\"}", "Bot");
		assertEquals(8, last().getType());
		assertEquals("Opening hours: 9-5", text(last(), R.id.chat_text));
		receive(93, "I am typ", "Tom Visitor");
		// The typing entry is read from the end of the content list itself rather than through
		// last().
		MessageEntry typing = chat.getChatContent().get(chat.getChatContent().size() - 1);
		assertEquals(7, typing.getType());
		assertTrue(text(typing, R.id.chat_content).startsWith("Tom Visitor is typing: I am typ"));
	}

	@Test
	public void imagePlaceholderIsReplacedByTheImage() throws Exception {
		receive(64, FILE_ID, "Alice");
		MessageEntry holder = last();
		// A type-64 line carrying only the file id makes a placeholder entry, which is drawn with
		// the chat_image view.
		assertEquals(3001, holder.getType());
		assertNotNull(row(holder).findViewById(R.id.chat_image));
		int rows = chat.getChatContent().size();
		receive(63, "photo.png", "https://shop.example/img?file=" + FILE_ID + "\u2299photo.png\u2299Alice");
		// The type-63 line whose URL ends in file=<same id> updates the placeholder in place: the
		// row count is unchanged, the entry becomes type 3, and its subject is the URL without the
		// U+2299 parts.
		assertEquals(rows, chat.getChatContent().size());
		assertEquals(3, holder.getType());
		assertEquals("https://shop.example/img?file=" + FILE_ID, holder.getSubject());
		// Every '0' is swapped for 'f', so this id cannot match the first placeholder; the 175/174
		// pair adds exactly one row, which ends as type 10.
		receive(175, FILE_ID.replace('0', 'f'), "Alice");
		receive(174, "note.png", "https://shop.example/img?file=" + FILE_ID.replace('0', 'f') + "\u2299note.png\u2299Alice");
		assertEquals(10, last().getType());
		assertEquals(rows + 1, chat.getChatContent().size());
	}
}
