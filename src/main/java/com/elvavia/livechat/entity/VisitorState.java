/*
 * Base visitor record built from a JSON object with short keys, or updated in place from another
 * instance. Both paths move the current status into enumVisitorStatusPrevious before replacing it,
 * keeping a one-step status history.
 */
package com.elvavia.livechat.entity;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.JsonUtil;

public class VisitorState {
	public long visitorId;	
	/**
	 * Starts at -1 only for the no-arg constructor; the JSON constructor sets it to 0 because
	 * enumVisitorStatus is still 0 when it is copied.
	 */
	public int enumVisitorStatusPrevious = -1;
	public int enumVisitorStatus;
	public int pagesVisitInThisSession;
	public String currentPageUrl;
	public String currentPageTitle;
	public Date currentPageEnterTime;
	public Date waitingChatOrChatBegins;
	/**
	 * visitor guid
	 */
	public String visitorGuid;
	
	public VisitorState(){
	}
	
	/**
	 * Example: this status 2 and incoming status 3 leave previous at 2 and current at 3.
	 * References such as the dates are shared, not copied.
	 */
	public void updateVisitorWithDiff(VisitorState visitor){
		if(null != visitor){
			this.enumVisitorStatusPrevious = this.enumVisitorStatus;
			this.enumVisitorStatus = visitor.enumVisitorStatus;
			this.pagesVisitInThisSession = visitor.pagesVisitInThisSession;			
			this.currentPageUrl = visitor.currentPageUrl;
			this.currentPageTitle = visitor.currentPageTitle;
			this.currentPageEnterTime = visitor.currentPageEnterTime;
			this.waitingChatOrChatBegins = visitor.waitingChatOrChatBegins;
			this.visitorGuid = visitor.visitorGuid;
			this.visitorId = visitor.visitorId;
		}
	}

    public VisitorState(JSONObject jObj) throws JSONException {
        if (null == jObj) {
            return;
        }

        // Absent and null "a" both give 0.
        this.visitorId = jObj.isNull("a") ? 0 : jObj.optLong("a");
        // At this point enumVisitorStatus still holds its default 0, so a freshly parsed object
        // always reports 0 as its previous status.
        this.enumVisitorStatusPrevious = this.enumVisitorStatus;
        this.enumVisitorStatus = jObj.optInt("c");
        this.pagesVisitInThisSession = jObj.optInt("w");
        this.currentPageUrl = jObj.optString("x");
        this.currentPageEnterTime = JsonUtil.parseMsDate(jObj.opt("ay"));
        this.currentPageTitle = jObj.optString("az");
        this.waitingChatOrChatBegins = JsonUtil.parseMsDate(jObj.opt("ak"));
        this.visitorGuid = jObj.optString("bj");
    }
}
