/*
 * Serializable row that describes one visitor: ids, name, assigned operators, status codes,
 * current page, country, OS, chat type, invitation id and audio/video status. Most fields are
 * filled only by the full constructor. Name, operators, status, enum status, GUID and numeric id
 * also have setters, so they can change later.
 */
package com.elvavia.livechat.adapter.model;

import java.io.Serializable;

public class VisitorsItem implements Serializable {

	/**
	 * A fixed serialVersionUID lets stored or passed instances still deserialize after rebuilds,
	 * as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 3231209163029799702L;

	private String autoInvitationId;

	public String getAutoInvitationId() {
		return autoInvitationId;
	}

	private String countryCode;

	public String getCountryCode() {
		return countryCode;
	}

	private int audioVideoStatus;

	public int getAudioVideoStatus() {
		return audioVideoStatus;
	}

	private int status;

	public String getOperators() {
		return operators;
	}

	public void setOperators(String operators) {
		this.operators = operators;
	}

	private String operators;

	private String visitorName;

	public String getVisitorName() {
		return visitorName;
	}

	public void setVisitorName(String visitorName) {
		this.visitorName = visitorName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	private int enumStatus;


	public int getEnumStatus() {
		return enumStatus;
	}

	public void setEnumStatus(int enumStatus) {
		this.enumStatus = enumStatus;
	}
	private String visitorGuid;

	public String getVisitorGuid() {
		return visitorGuid;
	}

	public void setVisitorGuid(String guid) {
		this.visitorGuid = guid;
	}

	private long visitorId;

	public long getVisitorId() {
		return visitorId;
	}

	public void setVisitorId(long visitorId) {
		this.visitorId = visitorId;
	}

	private String pageUrl;
	private String pageTitle;

	/**
	 * Chooses a display label. A title with text wins; otherwise the URL is returned. For example,
	 * title "" and url "/pricing" gives "/pricing", and title null with url null gives null.
	 */
	public String getCurrentPage() {
		if(pageTitle != null && (!pageTitle.isEmpty())){
			return pageTitle;
		} else {
			return pageUrl;
		}
	}

	private String os;
	private int enumChatType;

	public int getEnumChatType() {
		return enumChatType;
	}

	public String getOs() {
		return os;
	}

	/**
	 * Leaves every string null and every number zero until the setters are called.
	 */
	public VisitorsItem() {

	}

	/**
	 * The single operator argument is stored in the operators field. Parameter order is not field
	 * order, so pageUrl comes before pageTitle and countryCode comes after them; keep call sites
	 * in this exact order.
	 */
	public VisitorsItem(long visitorId, String visitorGuid, String visitorName,
			String operator, int status, int enumStatus, String pageUrl, String pageTitle, String countryCode, String os,
						int enumChatType, String autoInvitationId, int audioVideoStatus) {
		super();
		this.visitorId = visitorId;
		this.visitorGuid = visitorGuid;
		this.visitorName = visitorName;
		this.operators = operator;
		this.status = status;
		this.enumStatus = enumStatus;
		this.countryCode = countryCode;
		this.pageTitle = pageTitle;
		this.os = os;
		this.pageUrl = pageUrl;
		this.enumChatType = enumChatType;
		this.autoInvitationId = autoInvitationId;
		this.audioVideoStatus = audioVideoStatus;
	}
}
