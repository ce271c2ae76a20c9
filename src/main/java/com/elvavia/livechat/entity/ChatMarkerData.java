/*
 * Plain holder of one chat read marker's fields, with no logic.
 */
package com.elvavia.livechat.entity;

/**
 * One read marker of a chat, as PendingMessageCache builds it and EntityConverter turns it into a
 * PelsaNia.ChatMarker (same fields).
 */
public class ChatMarkerData {
	public long visitorId;
	public String visitorGuid;
	public int lastSequence;
	public String latestChatMessageGuid;
}
