/*
 * Runs the main screen, the chat list and the chat screen end to end against the stub server,
 * after ChatsTestBase has logged alice in. Chats are created through the stub: a VisitorSide asks
 * for a chat, startChat accepts it through ChatManager, and openChat picks it from the list so
 * that the shared GlobalBean fields point at it before ChatUIActivity opens. Further traffic is
 * injected with say and post. Checks read the rows the list adapters build, the commands the stub
 * logged (count, lastCommand) or the app's caches, always through until so that answers from other
 * threads land on the main looper.
 */
package com.elvavia.livechat.activity.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elvavia.livechat.activity.LoginActivity;
import com.elvavia.livechat.activity.MainActivity;
import com.elvavia.livechat.entity.Chat;
import com.livehelp100.livechat.R;

import java.io.File;

import PelsaNia.MessageText;
import app.cache.ChatManager;
import app.cache.DataCache;
import livechat.stub.StubServer;
import livechat.stub.VisitorSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActionsTestBase.TabHostShadow.class)
public class ChatsJobsTest extends ChatsTestBase {

	/** The visitor asks for a chat and the operator takes it (what the visitors screen's accept sends). */
	private Chat startChat(VisitorSide v, String question) {
		// A null question means the visitor has already asked, as in the badge test, so only the
		// accept step runs.
		if (question != null) v.requestChat(question);
		// acceptChat is given the ids of a visitor the app must already hold, so this waits for
		// that visitor's record to arrive first.
		assertTrue(until(20000, () -> app.getVisitor(v.guid) != null));
		ChatManager.getInstance().acceptChat(v.id, v.guid, new MessageText());
		// The accept answer arrives on another thread, so this waits until the app holds the chat
		// and its status reads 1 before returning it.
		assertTrue(until(20000, () -> app.getChat(v.guid) != null && app.getChat(v.guid).getChatStatus() == 1));
		return app.getChat(v.guid);
	}

	/** Opens the chat from the chat list, as the operator does, and shows the chat screen. */
	private ChatUIActivity openChat(VisitorSide v) {
		ChatsActivity chats = open(ChatsActivity.class, null);
		ListView list = chats.findViewById(R.id.chats_listview);
		assertTrue(until(10000, () -> list.getAdapter().getCount() > 0));
		// Row 0 is clicked, so these tests rely on the chat just started being first in the list.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The click must select tab 1 of the chats host and record the chat's guid on the shared
		// app object.
		assertEquals(1, app.chatMainTabIndex);
		assertEquals(v.guid, app.chatGuid);
		return open(ChatUIActivity.class, null);
	}

	/**
	 * Counts the commands with this code that the stub has logged so far, so tests can compare
	 * counts before and after an action.
	 */
	private static int count(StubServer s, int code) {
		int n = 0;
		for (StubServer.Cmd c : s.commands()) if (c.code == code) n++;
		return n;
	}

	@Test
	public void mainScreenTabsSwitchAndBadgesFollowTheBroadcasts() {
		MainActivity m = main.get();
		TabHost tabs = m.findViewById(android.R.id.tabhost);
		// Each radio button selects its own tab: chats is tab 1, preference is tab 2 and visitors
		// is tab 0.
		m.findViewById(R.id.radio_chats).performClick();
		assertEquals(1, tabs.getCurrentTab());
		m.findViewById(R.id.radio_preference).performClick();
		assertEquals(2, tabs.getCurrentTab());
		m.findViewById(R.id.radio_visitors).performClick();
		assertEquals(0, tabs.getCurrentTab());

		VisitorSide v = s.visitor("v1");
		v.requestChat("Hello"); // a waiting visitor is counted on the visitors tab
		assertTrue(until(20000, () -> m.findViewById(R.id.radio_visitors_msgnum).getVisibility() == View.VISIBLE
				&& "1".equals(text(m, R.id.radio_visitors_msgnum))));
		// The question was already sent above, so startChat gets null and only accepts.
		startChat(v, null);
		v.say("Is anyone there?");
		// Using >= 1 instead of an exact count leaves room for other unread lines in the same
		// chat.
		assertTrue(until(20000, () -> m.findViewById(R.id.radio_chats_msgnum).getVisibility() == View.VISIBLE
				&& Integer.parseInt(text(m, R.id.radio_chats_msgnum)) >= 1));
	}

	@Test
	public void pollStartsAndStopsWithTheMainScreen() {
		// Takes the count of code-115 commands at the start, then waits for at least two more,
		// which shows they repeat while the main screen runs.
		int first = count(s, 115);
		assertTrue(until(15000, () -> count(s, 115) > first + 1));
		main.pause().stop().destroy();
		until(1500, () -> false); // a poll already on its way may still land
		// After the grace period the count is taken again and must stay the same through six more
		// seconds of waiting.
		int after = count(s, 115);
		until(6000, () -> false);
		assertEquals(after, count(s, 115));
	}

	@Test
	public void notificationExtrasOpenThatChat() {
		VisitorSide v = s.visitor("v2");
		Chat chat = startChat(v, "Where is my parcel?");
		// The new intent carries to_main, type 2 and the visitor's guid with visitorId -1; pausing
		// and resuming afterwards lets any handling done on resume run too.
		main.newIntent(new Intent(app, MainActivity.class).putExtra("to_main", true).putExtra("type", 2)
				.putExtra("visitorId", -1L).putExtra("visitorGuid", v.guid)).pause().resume();
		// Both tab indices, the guid, the chat id and chat type 0 must all be set on the shared
		// app object.
		assertEquals(1, app.mainTabIndex);
		assertEquals(1, app.chatMainTabIndex);
		assertEquals(v.guid, app.chatGuid);
		assertEquals(chat.getChatId(), app.chatId);
		assertEquals(0, app.chatType);
	}

	@Test
	public void pendingCallScreenIsBroughtBackOnStart() {
		// The flag is static, so the finally block resets it even when the wait fails, keeping it
		// from reaching later tests.
		ChatAudioActivity.isReturnActivity = true;
		try {
			// Stopping and starting the main screen while the flag is set must start
			// ChatAudioActivity within two seconds.
			main.pause().stop().start();
			awaitStarted(ChatAudioActivity.class, 2000);
		} finally {
			ChatAudioActivity.isReturnActivity = false;
		}
	}

	@Test
	public void serverEndingTheSessionGoesBackToLogin() {
		// After the stub ends alice's session, the app must drop its login state and its token and
		// start the login screen.
		s.endSession("alice@example.com", 5);
		awaitStarted(LoginActivity.class, 20000);
		assertFalse(app.isLogin);
		assertEquals("", app.getToken());
		// the logout answer's thread starts the login screen, then finishes the main screen
		assertTrue(until(5000, () -> main.get().isFinishing()));
	}

	@Test
	public void chatListShowsChatsAndUnfinishedWrapups() {
		VisitorSide v1 = s.visitor("v1"), v2 = s.visitor("v2");
		// v2 starts and ends first so it becomes a wrap-up, while v1 stays live with one unread
		// line.
		startChat(v2, "Hi");
		v2.endChat();
		startChat(v1, "Hello");
		v1.say("Shoes?");
		main.pause().resume(); // the main screen loads unfinished wrap-ups on resume
		ChatsActivity chats = open(ChatsActivity.class, null);
		ListView list = chats.findViewById(R.id.chats_listview);
		// Two rows and an unread badge of 1 on the first must both appear; the live chat is listed
		// before the wrap-up.
		assertTrue(until(20000, () -> list.getAdapter().getCount() == 2 && "1".equals(
				((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.chat_item_msgnum)).getText().toString())));
		View live = list.getAdapter().getView(0, null, list), wrap = list.getAdapter().getView(1, null, list);
		assertEquals(v1.name, ((TextView) live.findViewById(R.id.chat_item_title)).getText().toString());
		assertEquals("Shoes?", ((TextView) live.findViewById(R.id.chat_item_msg)).getText().toString());
		// The wrap-up marker is hidden on the live row and shown on the ended one, and the header
		// counts both rows.
		assertEquals(View.GONE, live.findViewById(R.id.chat_item_wrapup).getVisibility());
		assertEquals(View.VISIBLE, wrap.findViewById(R.id.chat_item_wrapup).getVisibility());
		assertEquals("(2)", text(chats, R.id.chats_num));
	}

	@Test
	public void chatTranscriptIsReadLive() {
		VisitorSide v = s.visitor("v1");
		startChat(v, "Hello");
		ChatUIActivity ui = openChat(v);
		ListView rows = ui.findViewById(R.id.chat_content_list);
		assertEquals(v.name, text(ui, R.id.chat_chat_name_txt));
		v.say("A question about shoes");
		assertTrue(until(20000, () -> lastRowText(rows).contains("A question about shoes")));
		// A post with code 93 must show as an "is typing:" row carrying the partial text.
		v.post(93, "I am typ", v.name);
		assertTrue(until(20000, () -> lastRowText(rows).contains("is typing: I am typ")));
		// The bot answer nests its messages as an escaped JSON string inside the Answer field; the
		// row must show the inner text.
		v.post(361, "{\"AnswerContentType\":1,\"RelatedQuestion\":[],\"Answer\":\"{\\\"messages\\\":[{\\\"text\\\":\\\"Opening hours: 9-5\\\"}]}\"}", "Bot");
		// A width above 0 shows that the bot text was laid out with room in the row, not merely
		// set.
		assertTrue(until(20000, () -> botTextWidth(rows, "Opening hours: 9-5") > 0));
	}

	/** The width a bot row's text gets in a 480 px wide list (0 until a row shows this text). */
	private static int botTextWidth(ListView rows, String text) {
		// Each row is built fresh through the adapter rather than read from the ListView's
		// children.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			TextView t = row.findViewById(R.id.chat_text);
			// Rows without a chat_text view, or holding other text, are skipped.
			if (t == null || !t.getText().toString().equals(text)) continue;
			// Width is fixed at exactly 480 px and height left unspecified, so the measured width
			// shows how much of the 480 px the text gets.
			row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			return t.getMeasuredWidth();
		}
		return 0;
	}

	/**
	 * Text of the newest row, read from chat_text_content or, for rows laid out otherwise, from
	 * chat_content; empty when there are no rows or neither view exists.
	 */
	private static String lastRowText(ListView rows) {
		int n = rows.getAdapter().getCount();
		if (n == 0) return "";
		View row = rows.getAdapter().getView(n - 1, null, rows);
		TextView t = row.findViewById(R.id.chat_text_content);
		if (t == null) t = row.findViewById(R.id.chat_content);
		return t == null ? "" : t.getText().toString();
	}

	@Test
	public void sendingAMessageReachesTheVisitor() {
		VisitorSide v = s.visitor("v1");
		startChat(v, "Hello");
		v.say("Are you there?");
		ChatUIActivity ui = openChat(v);
		ListView rows = ui.findViewById(R.id.chat_content_list);
		assertTrue(until(20000, () -> lastRowText(rows).contains("Are you there?")));
		ui.findViewById(R.id.chat_content_layout).performClick(); // a tap on the transcript marks it read
		assertTrue(until(20000, () -> count(s, 170) > 0));
		TextView input = ui.findViewById(R.id.chatinfo_send_txt);
		// The trailing newline is part of the input but not of what is sent, as the args check
		// below shows.
		input.setText("Yes, how can I help?\n");
		assertTrue(until(20000, () -> count(s, 139) > 0)); // typing is reported
		ui.findViewById(R.id.chatinfo_send_btn).performClick();
		assertTrue(until(20000, () -> s.lastCommand(102) != null));
		assertEquals("Yes, how can I help?", s.lastCommand(102).args);
		// Sending clears the input.
		assertEquals("", input.getText().toString());
		assertTrue(until(5000, () -> v.operatorTexts().contains("Yes, how can I help?")));

		// The encoding lives on the shared system config, so this switch applies to every later
		// send; the args are trimmed before they are compared.
		DataCache.getInstance().getSystemConfig().encoding = "base64";
		input.setText("Ok");
		ui.findViewById(R.id.chatinfo_send_btn).performClick();
		assertTrue(until(20000, () -> "T2s=".equals(s.lastCommand(102).args.trim())));
	}

	@Test
	public void copyAMessageAndOpenAFileLink() {
		VisitorSide v = s.visitor("v1");
		startChat(v, "Hello");
		v.say("Copy me");
		// In a code-61 post the third argument joins the file URL, the file name and the sender
		// with the U+2299 character.
		v.post(61, "manual.pdf", "https://shop.example/files/manual.pdf\u2299manual.pdf\u2299" + v.name);
		ChatUIActivity ui = openChat(v);
		ListView rows = ui.findViewById(R.id.chat_content_list);
		// At least three rows are expected: the question, Copy me and the file; the last two are
		// read by position from the end.
		assertTrue(until(20000, () -> rows.getAdapter().getCount() >= 3));
		int n = rows.getAdapter().getCount();
		View text = rows.getAdapter().getView(n - 2, null, rows).findViewById(R.id.chat_text_content);
		// Long-pressing the text opens a menu whose first item must copy that text to the
		// clipboard.
		text.performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(menu).clickOnItem(0);
		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Copy me", cm.getPrimaryClip().getItemAt(0).getText().toString());

		TextView file = rows.getAdapter().getView(n - 1, null, rows).findViewById(R.id.chat_text_file);
		// The file row's text carries a URLSpan; clicking it must start an ACTION_VIEW for the
		// file's URL.
		android.text.style.URLSpan[] links = ((android.text.Spanned) file.getText()).getSpans(0, file.length(), android.text.style.URLSpan.class);
		links[0].onClick(file);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://shop.example/files/manual.pdf", view.getData().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void zoomAnImageAndSaveIt() throws Exception {
		VisitorSide v = s.visitor("v1");
		startChat(v, "Hello");
		File photo = new File(app.getCacheDir(), "photo.png"); // 32x24, each column another colour, half transparent
		Bitmap png = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
		// By operator precedence this is 0x80000000 | ((x*8) << 16) | (y*10): alpha 0x80, red x*8
		// and blue y*10, so x 3 and y 2 give red 24 and blue 20.
		for (int x = 0; x < 32; x++) for (int y = 0; y < 24; y++) png.setPixel(x, y, 0x80000000 | (x * 8) << 16 | y * 10);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// As with the file post, the third argument joins URL, name and sender with U+2299, here a
		// file URL pointing at the PNG.
		v.post(62, "", "file://" + photo.getAbsolutePath() + "\u2299photo.png\u2299" + v.name);
		ChatUIActivity ui = openChat(v);
		ListView rows = ui.findViewById(R.id.chat_content_list);
		View[] image = new View[1];
		assertTrue(until(20000, () -> {
			int n = rows.getAdapter().getCount();
			image[0] = n == 0 ? null : rows.getAdapter().getView(n - 1, null, rows).findViewById(R.id.chat_image);
			// The inner until waits for the image view to get its click listener, and the outer
			// loop re-reads the newest row each round until that happens.
			return image[0] != null && until(3000, () -> image[0].hasOnClickListeners());
		}));
		image[0].performClick();
		Dialog preview = ShadowDialog.getLatestDialog();
		ZoomImageView zoom = preview.findViewById(R.id.zoom_image_view);
		assertTrue(until(10000, () -> zoom.hasOnClickListeners()));
		// (18 - 16) / 2 leaves a 1 px margin on each side, so pixel (0, 6) must be fully
		// transparent.
		zoom.layout(0, 0, 18, 12); // fitted by height: 16 px wide and centred, so column 0 stays clear
		assertEquals(0, android.graphics.Color.alpha(render(zoom).getPixel(0, 6)));
		zoom.layout(0, 0, 20, 20); // smaller than the photo, so it is fitted and can be dragged once zoomed
		Bitmap fitted = render(zoom);
		// Alpha 0x80 within 1 means the half-transparent photo was composited once; drawing it
		// twice over itself would push alpha near 0xC0.
		assertEquals(0x80, android.graphics.Color.alpha(fitted.getPixel(10, 10)), 1); // drawn once
		long t = SystemClock.uptimeMillis();
		// This is a pinch: two pointers 4 px apart (x 8 and 12) move to x 2 and 18, 16 px apart, a
		// fourfold spread that must change the drawing.
		zoom.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 8, 10));
		// The pointer index is shifted into the action so that the second pointer, index 1, is the
		// one going down.
		zoom.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 8, 10, 12, 10));
		zoom.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 2, 10, 18, 10));
		Bitmap pinched = render(zoom);
		assertFalse(fitted.sameAs(pinched));
		// Lifting the second pointer leaves one, whose moves from x 6 to 12 then drag the zoomed
		// photo.
		zoom.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 10, 18, 10));
		zoom.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 6, 10));
		zoom.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 12, 10));
		assertFalse(pinched.sameAs(render(zoom)));
		zoom.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 12, 10));

		// A fresh down with no up and a 600 ms wait come before the long press, whose menu's first
		// item saves the photo.
		zoom.dispatchTouchEvent(touch(SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10));
		Thread.sleep(600);
		zoom.performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		// Saving must leave exactly one non-empty file in the app's folder under external storage.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Comm100").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].length() > 0);
	}

	/**
	 * Draws the view into a fresh 20x20 bitmap, the size of the largest layout used, so pixels can
	 * be read back and compared.
	 */
	private static Bitmap render(View v) {
		Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/**
	 * Builds a MotionEvent from x,y pairs: pointer i gets id i and the i-th pair, so touch(t, a,
	 * 8, 10, 12, 10) has two pointers at (8,10) and (12,10). The remaining arguments to obtain are
	 * zero flags and a precision of 1.
	 */
	private static MotionEvent touch(long down, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void endedChatIsKeptForAutoWrapup() {
		open(ChatsActivity.class, null);
		VisitorSide v3 = s.visitor("v3"), v1 = s.visitor("v1");
		startChat(v3, "Help!");
		v3.say("Thanks");
		v3.post(0, "The chat has ended.", "System"); // the server's end line, then the visitor leaves
		v3.endChat();
		// v3 spoke after its question and got the server's end line before leaving, and such a
		// chat must be kept for wrap-up while staying findable in the cache.
		assertTrue(until(20000, () -> app.getUWrapupChat(v3.chatGuid()) != null));
		assertTrue(DataCache.getInstance().findChatByGuid(v3.chatGuid()) != null);

		startChat(v1, "Hi");
		v1.post(0, "The chat has ended.", "System");
		v1.endChat();
		// v1 ended without speaking after its question; for it the test checks only that its guid
		// is among the ended chats.
		assertTrue(until(20000, () -> app.endedChatGuids.contains(v1.chatGuid())));
	}
}
