/*
 * Parses hand-written JSON through VisitorWrapper, ChatRecord and Visitor under Robolectric, then
 * asserts on the public fields the parse fills. Each test builds its own objects, so no state
 * passes between tests.
 */
package com.elvavia.livechat.entity;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Server parts the stub always fills (a wrap-up's lines, a chat's agents, a field result's value) may be
 * left out; the parse goes on with them empty. Copies of a visitor keep its ids.
 */
@RunWith(RobolectricTestRunner.class)
public class EntityJsonTest {
	/**
	 * %s takes the formType, so one template serves both a wrap-up and an offline-message result.
	 * The single result has a fieldName but no value, and messages is the string "[]", not an
	 * array.
	 */
	private static final String NO_VALUE = "{\"messages\":\"[]\",\"fieldResults\":[{\"formType\":\"%s\",\"fieldName\":\"Topic\"}]}";

	@Test
	public void wrapupWithoutLines() throws Exception {
		// The inner object holds only "a":7 and no lines, so items must come out empty rather than
		// the parse throwing.
		assertEquals(0, VisitorWrapper.fromJson(new JSONObject("{\"a\":{\"a\":7}}")).items.size());
	}

	@Test
	public void compactChatWithoutAgents() throws Exception {
		// With no agent list given, the transcript must still hold an empty chatAgents list, not
		// null.
		ChatRecord r = ChatRecord.fromJson(new JSONObject("{\"c\":0,\"g\":{\"a\":\"Tom\",\"k\":\"[]\"}}"));
		assertEquals("Tom", r.name);
		assertEquals(0, r.transcript.chatAgents.size());
	}

	@Test
	public void fieldResultsWithoutValue() throws Exception {
		ChatRecord chat = ChatRecord.parse(new JSONObject(String.format(NO_VALUE, "wrapup")), true);
		assertEquals("Topic", ((FormField) chat.transcript.wrapupFields.get(0)).fieldName);
		// With formType offlineMessage the same result lands in offlineMessage.formFields instead
		// of wrapupFields.
		ChatRecord offline = ChatRecord.parse(new JSONObject(String.format(NO_VALUE, "offlineMessage")), false);
		assertEquals("Topic", ((FormField) offline.offlineMessage.formFields.get(0)).fieldName);
	}

	@Test
	public void visitorCopiesKeepIds() throws Exception {
		Visitor v = new Visitor(new JSONObject("{\"a\":7,\"b\":\"s-1\",\"av\":2}"));
		Visitor c = v.clone();
		assertEquals(7, c.visitorId);
		assertEquals("s-1", c.strSessionId);
		assertEquals(2, c.enumIdentityType);
		Visitor old = new Visitor(new JSONObject("{\"a\":7,\"b\":\"s-0\",\"av\":1}"));
		// Diffing the old visitor (s-0, type 1) against v must overwrite both values with v's s-1
		// and 2.
		old.updateVisitorWithDiff(v);
		assertEquals("s-1", old.strSessionId);
		assertEquals(2, old.enumIdentityType);
	}
}
