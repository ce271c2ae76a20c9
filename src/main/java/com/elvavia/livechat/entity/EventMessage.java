/*
 * Event object that carries an event id, untyped data and payload objects, and a flag that
 * defaults to false. setMsgId, setData and setPayload return this, so calls can be chained, for
 * example new EventMessage().setMsgId(MsgId.enumVisitorEndChat).setData(chat).
 */
package com.elvavia.livechat.entity;

public class EventMessage {
	private boolean flag = false;
	private MsgId msgId;
	private Object data;
	private Object payload;

	/**
	 * Each constant carries a numeric code, for example enumVisitorEndChat is 54, and that code
	 * has nothing to do with the constant's ordinal. Reordering the constants is therefore
	 * harmless for the codes, but ordinal-based use would shift.
	 */
	public enum MsgId {
		enumOperatorGetAllCurrentVisitors(115),
		enumOperatorEndChat(106),
		enumSystemEndChat(0),
		enumVisitorEndChat(54),
		enumAgentVideoChatRequest(320),
		enumAgentVideoChatCancelRequest(321),
		enumAgentVideoChatAccept(322),
		enumAgentVideoChatRefuse(323),
		enumAgentVideoChatStop(324),
		enumVisitorVideoChatRequest(325),
		enumVisitorVideoChatCancelRequest(326),
		enumVisitorVideoChatAccept(327),
		enumVisitorVideoChatRefuse(328),
		enumVisitorVideoChatStop(329),
		enumSystemVideoChatNoAnswer(330),
		enumSystemVideoChatEnd(331),
		enumAgentAudioChatRequest(332),
		enumAgentAudioChatCancelRequest(333),
		enumAgentAudioChatAccept(334),
		enumAgentAudioChatRefuse(335),
		enumAgentAudioChatStop(336),
		enumVisitorAudioChatRequest(337),
		enumVisitorAudioChatCancelRequest(338),
		enumVisitorAudioChatAccept(339),
		enumVisitorAudioChatRefuse(340),
		enumVisitorAudioChatStop(341),
		enumSystemAudioChatNoAnswer(342),
		enumSystemAudioChatEnd(343),
		enumCallStatue(5050),
		enumSystemVideoChatConnected(1110);

		/**
		 * The field has package access only, so code outside this package cannot read a constant's
		 * code.
		 */
		int value;
		MsgId(int value) {
			this.value = value;
		}
	}

	
	public EventMessage setPayload(Object payload) {
		this.payload = payload;
		return this;
	}
	public boolean isFlag() {
		return flag;
	}

	/**
	 * Unlike the other setters, this one returns nothing and cannot be chained.
	 */
	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public MsgId getMsgId() {
		return msgId;
	}

	public EventMessage setMsgId(MsgId msgId) {
		this.msgId = msgId;
		return this;
	}

	public EventMessage setData(Object data) {
		this.data = data;
		return this;
	}

	public Object getData() {
		return data;
	}
	
	public Object getPayload() {
		return payload;
	}
}
