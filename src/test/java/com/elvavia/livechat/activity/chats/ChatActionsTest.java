package com.elvavia.livechat.activity.chats;

import static org.junit.Assert.*;

import android.widget.ListView;

import com.livehelp100.livechat.R;

import livechat.stub.Generation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActionsTestBase.TabHostShadow.class)
public class ChatActionsTest extends ActionsTestBase {

	@Test
	public void cannedMessage() {
		inChat(Generation.X2);
		ui.findViewById(R.id.chat_canned_btn).performClick();
		CannedMsgActivity canned = show(2, CannedMsgActivity.class);
		ListView list = canned.findViewById(R.id.canned_msg_treelist);
		assertTrue(until(10000, () -> list.getAdapter().getCount() > 0));
		System.out.println("ROWS " + rows(list));
	}
}
