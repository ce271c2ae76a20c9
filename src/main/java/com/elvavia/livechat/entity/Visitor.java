/*
 * Extends the chat-detail visitor with session and environment data such as browser, location,
 * referrer and landing page. The JSON constructor lets the superclass read its part first, then
 * reads short keys. updateVisitorWithDiff copies these fields from another Visitor after the
 * superclass update, and clone builds a field-by-field copy.
 */
package com.elvavia.livechat.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.JsonUtil;

/*
 * Represent the visitor in the chat
 */
public class Visitor extends VisitorChatDetail implements Serializable {
	private static final long serialVersionUID = -8478593716083500209L;
	/**
	 * the visit mainly belong to the VisitorChatDetail class, in addition, it has:
	 */
	public long sessionId;
	public String strSessionId;
	public String browser;
	public String operatingSystem;
	public String flashVersion;
	public String screenResolution;
	public String language;
	public String ip;
	public String country;
	public String state;
	public String city;
	public String timeZone;
	public Date timeFirstVisitTime;
	public int totalVisitTimesAllSessions;
	public String referrerPageURL;
	public String searchEngine;
	public String keywords;
	public String landingPageUrl;
	public String landingPageTitle;
	public String countryCode;
	public Date timeSessionBegins;
	public String wrapUpResponsibleAgent;
	
	/**
	 * Leaves every field at its default; clone relies on this before assigning values.
	 */
	public Visitor() {
		super();
	}

	/**
	 * The superclass applies its diff first; the fields declared here are copied only when the
	 * argument is itself a Visitor, so a plain VisitorState updates just the inherited part.
	 */
	@Override
	public void updateVisitorWithDiff(VisitorState vs) {
		if (vs == null) return;
		super.updateVisitorWithDiff(vs);
		if (vs instanceof Visitor) {
			Visitor v = (Visitor) vs;
			sessionId = v.sessionId;
			strSessionId = v.strSessionId;
			browser = v.browser;
			operatingSystem = v.operatingSystem;
			flashVersion = v.flashVersion;
			screenResolution = v.screenResolution;
			language = v.language;
			ip = v.ip;
			country = v.country;
			state = v.state;
			city = v.city;
			timeZone = v.timeZone;
			timeFirstVisitTime = v.timeFirstVisitTime;
			totalVisitTimesAllSessions = v.totalVisitTimesAllSessions;
			referrerPageURL = v.referrerPageURL;
			searchEngine = v.searchEngine;
			keywords = v.keywords;
			landingPageUrl = v.landingPageUrl;
			landingPageTitle = v.landingPageTitle;
			countryCode = v.countryCode;
		}
	}

	/**
	 * super(base) runs before the null check, so the superclass receives base even when it is
	 * null; in that case this constructor returns with its own fields at their defaults.
	 */
	public Visitor(JSONObject base) throws JSONException {
		super(base);
		if (base == null) {
			return;
		}
		// Key b is read twice: if it holds 12345, sessionId is 12345 and strSessionId is "12345";
		// if it is missing, they are 0 and "".
		sessionId = base.optLong("b");
		strSessionId = base.optString("b");
		browser = base.optString("d");
		operatingSystem = base.optString("e");
		flashVersion = base.optString("f");
		screenResolution = base.optString("g");
		language = base.optString("h");
		
		ip = base.optString("i");
		
		country = base.optString("j");
		state = base.optString("k");
		city = base.optString("l");
		timeZone = base.optString("m");
		// opt returns null for a missing key, so parseMsDate receives null when t or s is absent.
		timeFirstVisitTime = JsonUtil.parseMsDate(base.opt("t"));
		totalVisitTimesAllSessions = base.optInt("u");
		referrerPageURL = base.optString("y");
		
		searchEngine = base.optString("ao");
		keywords = base.optString("ap");
		landingPageUrl = base.optString("at");
		landingPageTitle = base.optString("au");
		countryCode=base.optString("bh");
		timeSessionBegins = JsonUtil.parseMsDate(base.opt("s"));
		
		// This key is read by its full name, unlike the short keys above.
		wrapUpResponsibleAgent = base.optString("wrapUpResponsibleAgent");
	}

	/**
	 * Inherited fields are assigned one by one, and the two operator-id vectors get new Vector
	 * instances holding the same elements, so adding or removing ids in the copy leaves the
	 * original's lists unchanged. Every other field is assigned directly, so any object it refers
	 * to is shared with the original.
	 */
	@Override
	public Visitor clone() {
		Visitor c = new Visitor();
		c.enumVisitorStatus = this.enumVisitorStatus;
		c.pagesVisitInThisSession = this.pagesVisitInThisSession;
		c.currentPageUrl = this.currentPageUrl;
		c.currentPageTitle = this.currentPageTitle;
		c.currentPageEnterTime = this.currentPageEnterTime;
		c.waitingChatOrChatBegins = this.waitingChatOrChatBegins;
		c.visitorGuid = this.visitorGuid;
		c.visitorId = this.visitorId;
		c.latestName = this.latestName;
		c.latestEmail = this.latestEmail;
		c.totalChatTimesAllSessions = this.totalChatTimesAllSessions;
		c.preChatName = this.preChatName;
		c.preChatEmail = this.preChatEmail;
		c.preChatPhone = this.preChatPhone;
		c.preChatCompany = this.preChatCompany;
		c.preChatProductService = this.preChatProductService;
		c.voiceChatOpId = this.voiceChatOpId;
		c.operatorComment = this.operatorComment;
		c.ticketId = this.ticketId;
		c.departmentId = this.departmentId;
		c.visitorOrUserOrContactId = this.visitorOrUserOrContactId;
		c.chatRequestingUrl = this.chatRequestingUrl;
		c.ifCapture = this.ifCapture;
		c.chatRequestingTitle = this.chatRequestingTitle;
		c.customFields = this.customFields;
		c.chatId = this.chatId;
		c.chatGuid = this.chatGuid;
		c.realVisitorId = this.realVisitorId;
		c.customVariables = this.customVariables;
		c.wrapupCustomeFields = this.wrapupCustomeFields;
		c.categoryId = this.categoryId;
		c.enumChatType = this.enumChatType;
		c.audioVideoChatStatus = this.audioVideoChatStatus;
		c.autoInvitationId = this.autoInvitationId;
		c.codePlanId = this.codePlanId;
		c.enumIdentityType = this.enumIdentityType;
		c.ssoId = this.ssoId;
		c.isSupportWebRtc = this.isSupportWebRtc;

		// here, we have do a deep copy
		c.involvedInChatOpIds = new Vector();
		// A null source list still yields an empty Vector in the copy, never null.
		if (this.involvedInChatOpIds != null) {
			for (int i = 0; i < this.involvedInChatOpIds.size(); i++)
				c.involvedInChatOpIds.addElement(involvedInChatOpIds.get(i));
		}

		c.activeInChatOpIds = new Vector();
		if (this.activeInChatOpIds != null) {
			for (int i = 0; i < this.activeInChatOpIds.size(); i++)
				c.activeInChatOpIds.addElement(activeInChatOpIds.get(i));
		}

		// Date fields are assigned, not duplicated, so the copy shares the same Date objects as
		// the original.
		c.sessionId = sessionId;
		c.strSessionId = strSessionId;
		c.browser = browser;
		c.operatingSystem = operatingSystem;
		c.flashVersion = flashVersion;
		c.screenResolution = screenResolution;
		c.language = language;
		c.ip = ip;
		c.country = country;
		c.state = state;
		c.city = city;
		c.timeZone = timeZone;
		c.timeFirstVisitTime = timeFirstVisitTime;
		c.totalVisitTimesAllSessions = totalVisitTimesAllSessions;
		c.referrerPageURL = referrerPageURL;
		c.searchEngine = searchEngine;
		c.keywords = keywords;
		c.landingPageUrl = landingPageUrl;
		c.landingPageTitle = landingPageTitle;
		c.countryCode = countryCode;
		c.timeSessionBegins = timeSessionBegins;
		c.wrapUpResponsibleAgent = wrapUpResponsibleAgent;

		return c;

	}

}
