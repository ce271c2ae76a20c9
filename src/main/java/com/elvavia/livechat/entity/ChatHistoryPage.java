/*
 * Plain holder for one page of chat history items and two paging strings.
 */
package com.elvavia.livechat.entity;

import java.util.Vector;

public class ChatHistoryPage {
    public String pageToken;
    public String pageCursor;
    public Vector historyItems;
}
