/*
 * Keeps one chat's in-memory state: an ordered list of message entries, one reusable
 * typing-indicator entry kept at the tail, message ids and counters, and a vector of message
 * GUIDs. addChatRecordItem accepts only ids above the last one accepted and inserts the entry
 * before the typing entry. showTypingMessage and hideTypingMessage add or remove that tail entry.
 * Each of these changes sets hasNew, which stays set until setHasNew or clear resets it.
 */
package com.elvavia.livechat.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import message.MessageEntry;

public class Chat implements Serializable {
	private String chatGuid;
	private String name;

	private List<MessageEntry> chatContent = new ArrayList<>();
	private String currentTyping = "";
	private boolean hasNew = false;

	private String lastMsg;
	private int messageId;
	private int msgNum;
	private int updateIndex;
	private long chatId;
	private int chatStatus = 0;
	private String countryCode;
	private String realChatGuid;

	/**
	 * The value -1 means no read id has been recorded yet, and clear sets it back to this.
	 */
	private int agentMaxReadId = -1;
	private long realChatId;

	private int maxMessageId = -1;
	private String email;
	
	private Vector<String> msgGuidVector = new Vector<String>();
	
	public String getChatTranscript(){
		return "";
	}

	public Chat() {

	}

	public Chat(long chatId, String chatGuid, String name, int statue,
			String countryCode, long realChatId, String realChatGuid) {
		this.chatId = chatId;
		this.chatGuid = chatGuid;
		this.name = name;
		this.chatStatus = statue;

		this.realChatGuid = realChatGuid;
		this.realChatId = realChatId;

		msgNum = 0;
		updateIndex = 0;
		lastMsg = "";
		// Starting at -10 lets a first message with id -9 or higher in; with the no-arg
		// constructor the field stays 0, so id 0 is then turned away.
		messageId = -10;
		this.countryCode = countryCode;
		typingItem.setName(name);
		agentMaxReadId = -1;
		maxMessageId = -1;
	}

	public void addChatRecordItem(int newMessageID,
			MessageEntry item) {
		// only newer messages are added; the typing item stays last
		if (messageId < newMessageID) {

			// The typing entry is always last when present, so stepping back one keeps it at the
			// tail. For example, with size 3 and the typing entry present, the new item goes in at
			// index 2.
			int index = chatContent.size();
			if (chatContent.contains(typingItem)) {
				index--;
			}
			chatContent.add(index, item);
			messageId = newMessageID;
			hasNew = true;

		}
	}

	public void addMsgGuidIntoVector(String msgGuid) {
		msgGuidVector.addElement(msgGuid);
	}
	
	public void addMsgNum(int n) {
		this.msgNum += n;
	}

	/**
	 * Only the message state and counters are reset; name, ids, GUIDs, email, currentTyping and
	 * the GUID vector stay as they were.
	 */
	public void clear() {
		hasNew = false;
		msgNum = 0;
		updateIndex = 0;
		chatContent.clear();
		chatStatus = 0;
		lastMsg = "";
		messageId = -10;
		agentMaxReadId = -1;
		maxMessageId = -1;
		
	}
	
	public void clearMsgGuidVector() {
		msgGuidVector.clear();
	}

	public int getAgentMaxReadId() {
		return agentMaxReadId;
	}

	public List<MessageEntry> getChatContent() {
		return chatContent;
	}

	public String GetChatGuid(){
		return chatGuid;
	}

	public void SetChatGuid(String chatGuid) {
		this.chatGuid = chatGuid;
	}

	public String getChatGuid() {
		return chatGuid;
	}

	public long getChatId() {
		return chatId;
	}

	public int getChatStatus() {
		return chatStatus;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getCurrentTyping() {
		return currentTyping;
	}
	
	public String getEmail() {
		return email;
	}

	/**
	 * Returns the first entry of type 3001 or 12 whose GUID equals the argument, or null if none
	 * does. A null argument throws when the list has entries.
	 */
	public MessageEntry getImageHolder(
			String photoMessageGuid) {
		Iterator<MessageEntry> items = chatContent
				.iterator();
		while (items.hasNext()) {
			MessageEntry temp = items.next();
			int type = temp.getType();
			if (type == 3001
					&& photoMessageGuid.equals(temp.getGuid())) {
				return temp;
			} else if (type == 12
					&& photoMessageGuid.equals(temp.getGuid())) {
				return temp;
			}

		}
		return null;
	}

	/**
	 * Skips a trailing entry of type 7, which is the typing entry. For example, [msg, typing]
	 * returns msg and [typing] alone returns null.
	 */
	public MessageEntry getLastChatItem() {
		int length = chatContent.size();
		if (length > 0) {
			MessageEntry data = null;
			data = chatContent.get(length - 1);
			if (data.getType() == 7) {
				if (length > 1) {
					data = chatContent.get(length - 2);
				} else {
					data = null;
				}
			}
			return data;
		}

		return null;

	}

	public String getLastMsg() {
		return lastMsg;
	}
	
	/**
	 * Returns null when no GUID has been added, otherwise the most recently added one.
	 */
	public String getLatestMsgGuid() {
		if(msgGuidVector.size() == 0){
			return null;
		}
		return msgGuidVector.lastElement();
	}
	
	public int getMaxMessageId() {
		return maxMessageId;
	}

	public int getMessageId() {
		return messageId;
	}

	public int getMsgNum() {
		return msgNum;
	}

	public String getName() {
		return name;
	}

	public String getRealChatGuid() {
		return realChatGuid;
	}

	public long getRealChatId() {
		return realChatId;
	}

	// used for the typing indicator
	private MessageEntry typingItem = new MessageEntry(
			"", "", "", 7, 93);

	public int getUpdateIndex() {
		return updateIndex;
	}

	/**
	 * True as soon as any entry has system message id 0; an empty list gives false.
	 */
	public boolean hasSystemEndChatMessage() {
		Iterator<MessageEntry> items = chatContent
				.iterator();
		while (items.hasNext()) {
			MessageEntry temp = (MessageEntry) items
					.next();
			int systemMsgId = temp.getSystemMessageId();
			if (systemMsgId == 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * hasNew is set even when the typing entry was not present, so the UI still refreshes.
	 */
	public void hideTypingMessage() {
		if (chatContent.contains(typingItem)) {
			chatContent.remove(typingItem);
		}

		hasNew = true;
	}

	public boolean isHasNew() {
		return hasNew;
	}

	public void setAgentMaxReadId(int agentMaxReadId) {
		this.agentMaxReadId = agentMaxReadId;
	}

	public void setChatContent(List<MessageEntry> chatContent) {
		this.chatContent = chatContent;
	}

	public void setChatGuid(String chatGuid) {
		this.chatGuid = chatGuid;
	}

	public void setChatId(long chatId) {
		this.chatId = chatId;
	}

	public void setChatStatus(int chatStatus) {
		this.chatStatus = chatStatus;
	}

	public void setCurrentTyping(String currentTyping) {
		this.currentTyping = currentTyping;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setHasNew(boolean hasNew) {
		this.hasNew = hasNew;
	}

	public void setLastMsg(String lastMsg) {
		this.lastMsg = lastMsg;
	}

	public void setMaxMessageId(int maxMessageId) {
		this.maxMessageId = maxMessageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public void setMsgNum(int msgNum) {
		this.msgNum = msgNum;
	}

	public void setName(String name) {
		this.name = name;
		// Keeps the typing entry's name in step with the chat name.
		typingItem.setName(name);
	}

	public void setRealChatGuid(String realChatGuid) {
		this.realChatGuid = realChatGuid;
	}

	public void setRealChatId(long realChatId) {
		this.realChatId = realChatId;
	}

	public void setUpdateIndex(int updateIndex) {
		this.updateIndex = updateIndex;
	}

	public void showTypingMessage(String str) {
		// Only the empty string hides the indicator. A null string takes the else branch and shows
		// the entry with null content.
		if ("".equals(str)) {
			hideTypingMessage();
		} else {
			if (!chatContent.contains(typingItem)) {
				chatContent.add(typingItem);
			}
			typingItem.setContent(str);
			hasNew = true;
		}
	}

}
