/*
 * Drives the wrap-up form of an ended chat against a stub visitor, using the ActionsTestBase
 * helpers: the visitor ends the chat, the operator opens the form from the "more" menu, fills it
 * in and submits it. field(n) indexes the form's rows in the code-plan order listed in the class
 * comment. type, choose, pick and shown all go through field(n), so the indexes in the tests
 * follow that order. Submission is checked in two places: on the UI through the progress dialog
 * and toasts, and in the JSON the visitor stub recorded. A second test checks that a cleared
 * wrap-up chat is reported as gone when another chat ends later.
 */
package com.elvavia.livechat.activity.chats;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.cache.ChatManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.livehelp100.livechat.R;

import livechat.stub.Generation;
import livechat.stub.VisitorSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Wrap-up of an ended chat (code plan cp-main: 1 Topic (required), 2 Notes, 3 Product, 4 Follow up,
 * 5 Channel, 6 Tags, 301 Category, 302 Memo, in this order on the form).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActionsTestBase.TabHostShadow.class)
public class WrapUpTest extends ActionsTestBase {
	private WrapUpActivity w;

	/** The visitor of the open chat ends it; the operator opens the wrap-up form from the "more" menu. */
	private void wrapUpAfterVisitorEnds(VisitorSide visitor) {
		visitor.endChat();
		// Waits up to 15 s for the stub's end to reach the app as the ENDED status, before waiting
		// for the chat screen to switch back.
		assertTrue(until(15000, () -> app.getVisitor(visitor.guid).enumVisitorStatus == VisitorSide.ENDED));
		// the ended chat leaves the list, and the visitors event after it sends the chat screen back to the list
		assertTrue(until(15000, () -> app.chatMainTabIndex == 0));
		more(R.id.menu_wrap_up);
		// w is replaced by the form now shown; field and its callers always read the latest form.
		w = show(6, WrapUpActivity.class);
	}

	private View field(int n) {
		// Row n of the form's container; the eight rows follow the code plan, so 0 is the topic
		// and 7 the memo.
		return ((LinearLayout) w.findViewById(R.id.lly_wrap_up)).getChildAt(n);
	}

	private void type(int n, String text) {
		((EditText) field(n).findViewById(R.id.txt_single_content)).setText(text);
	}

	private String shown(int n) {
		return texts(field(n));
	}

	/** Opens the drop-down of field n and picks the option with this text. */
	private void choose(int n, String option) {
		field(n).findViewById(R.id.lly_drop_down_select).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = d.findViewById(R.id.status_list);
		// indexOf returns -1 when no row text equals the option, and tap then fails instead of
		// picking a wrong row.
		tap(list, rows(list).indexOf(option));
		// Picking an option closes the drop-down, so a still-open dialog means the pick was not
		// taken.
		assertFalse(d.isShowing());
	}

	/** Opens the checkbox-list picker of field n, taps these options and goes back to the form. */
	private WrapUpCheckBoxActivity pick(int n, String... options) {
		field(n).performClick();
		WrapUpCheckBoxActivity picker = show(7, WrapUpCheckBoxActivity.class);
		ListView list = picker.findViewById(R.id.wrapup_checkbox_list);
		tap(list, 0); // the header row does nothing
		// Options are found by their row's joined text, so each name must match a whole row.
		for (String o : options) tap(list, rows(list).indexOf(o));
		picker.findViewById(R.id.checkbox_back_btn).performClick();
		// The picker returns to the form, so w is looked up again before later field calls.
		w = show(6, WrapUpActivity.class);
		return picker;
	}

	@Test
	public void requiredFieldIsCheckedThenEveryKindIsSubmitted() {
		inChat(Generation.X2);
		wrapUpAfterVisitorEnds(v);
		// One row per code-plan field: eight in all.
		assertEquals(8, ((LinearLayout) w.findViewById(R.id.lly_wrap_up)).getChildCount());

		w.findViewById(R.id.wrapup_submit_button).performClick();
		// The condition never holds, so this only runs the main looper for about 300 ms, long
		// enough for the warning toast.
		until(300, () -> false);
		assertEquals(w.getString(R.string.wrap_up_submit_warning), ShadowToast.getTextOfLatestToast());

		type(0, "Sizes");
		type(1, "Wants size 42");
		choose(2, "Hats");
		field(3).findViewById(R.id.tog_checkbox).performClick();
		choose(4, "Phone");
		pick(5, "Billing", "Returns");
		// shown joins the visible texts of the row with "|": the label, then the picked options
		// joined by commas.
		assertEquals("Tags|Billing,Returns", shown(5));
		choose(6, "Sale");
		type(7, "VIP customer");
		w.findViewById(R.id.wrapup_submit_button).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The second submit, with the required topic filled in, gets past the check and shows a
		// progress dialog instead of the warning.
		assertTrue(progress.isShowing());

		sent(215);
		show(1, ChatUIActivity.class);
		// The progress dialog is closed only once the submit round trip has finished and the chat
		// screen is back.
		assertFalse(progress.isShowing());
		assertTrue(ShadowToast.showedToast(w.getString(R.string.wrap_up_submit_succ)));

		JSONObject sent = JSONObject.parseObject(v.wrapups.get(0));
		assertEquals(v.chatGuid(), sent.getString("chatGuid"));
		// Category and memo (codes 301 and 302) go to top-level keys; the other six fields go to
		// "fields" in form order.
		assertEquals("f-category-3", sent.getString("category"));
		assertEquals("VIP customer", sent.getString("memo"));
		JSONArray fields = sent.getJSONArray("fields");
		String[][] expected = {{"f-topic", "Sizes"}, {"f-notes", "Wants size 42"}, {"f-product", "Hats"},
				{"f-follow", "true"}, {"f-channel", "Phone"}, {"f-tags", "Billing\u2299Returns"}};
		assertEquals(expected.length, fields.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i][0], fields.getJSONObject(i).getString("a"));
			assertEquals(expected[i][1], fields.getJSONObject(i).getString("c"));
		}
	}

	@Test
	public void clearedWrapUpChatIsFoundGoneWhenAnotherChatEnds() {
		inChat(Generation.X2);
		v.endChat();
		// Waits both for the chat screen to return to the list and for the ended chat to be held
		// as awaiting wrap-up.
		assertTrue(until(15000, () -> app.chatMainTabIndex == 0 && app.getUWrapupChat(v.chatGuid()) != null));
		ListView chats = show(0, ChatsActivity.class).findViewById(R.id.chats_listview);
		// The list holds only the wrap-up row, so it is tapped at position 0.
		assertTrue(until(10000, () -> chats.getAdapter().getCount() == 1));
		tap(chats, 0); // the wrap-up row
		show(1, ChatUIActivity.class);
		more(R.id.menu_wrap_up);
		w = show(6, WrapUpActivity.class);
		type(0, "Sizes");
		w.findViewById(R.id.wrapup_submit_button).performClick();
		sent(215);
		show(1, ChatUIActivity.class).findViewById(R.id.chat_back_btn).performClick(); // clears the wrapped-up chat
		show(0, ChatsActivity.class);
		VisitorSide lena = s.visitor("v2");
		lena.requestChat("Hi");
		assertTrue(until(20000, () -> app.getVisitor(lena.guid) != null));
		// The second visitor's chat is accepted directly through ChatManager, without the visitors
		// screen, and then polled until it exists with status 1.
		ChatManager.getInstance().acceptChat(lena.id, lena.guid, new PelsaNia.MessageText());
		assertTrue(until(20000, () -> app.getChat(lena.guid) != null && app.getChat(lena.guid).getChatStatus() == 1));
		// Toasts are cleared so that only a toast caused by the second end can match.
		ShadowToast.reset();
		lena.endChat(); // its end refreshes the chat screen, still set to the cleared wrap-up chat
		assertTrue(until(15000, () -> ShadowToast.showedToast(app.getString(R.string.chat_not_exist))));
	}

	@Test
	public void valuesStayWithTheirChat() {
		inChat(Generation.X2);
		wrapUpAfterVisitorEnds(v);
		// The form is left through its back button without submitting, so only the entered values,
		// and no submit, are in play.
		type(0, "Parcel");
		pick(5, "Delivery");
		w.findViewById(R.id.wrap_up_back_btn).performClick();
		show(1, ChatUIActivity.class);

		more(R.id.menu_wrap_up);
		w = show(6, WrapUpActivity.class);
		// Reopening the form for the same chat shows the typed topic and the picked tag again.
		assertEquals("Topic|Parcel", shown(0));
		assertEquals("Tags|Delivery", shown(5));
		field(5).performClick();
		ListView list = show(7, WrapUpCheckBoxActivity.class).findViewById(R.id.wrapup_checkbox_list);
		// Adapter row 0 is the header, so rows 1 and 2 are the first two options: row 2 is checked
		// and row 1 is not.
		assertTrue(((CheckedTextView) list.getAdapter().getView(2, null, list)).isChecked());
		assertFalse(((CheckedTextView) list.getAdapter().getView(1, null, list)).isChecked());
	}
}
