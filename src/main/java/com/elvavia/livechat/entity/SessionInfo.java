/*
 * Holds a session's id, title, label and subtitle, set once in the constructor; getters expose the
 * first three, and no setter exists.
 */
package com.elvavia.livechat.entity;

public class SessionInfo {
	private int id;
	private String title;
	private String label;
	private String subtitle;

	public SessionInfo(int id, String title, String label, String subTitle) {
		this.id = id;
		this.title = (title);
		this.label = (label);
		this.subtitle = subTitle;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getLabel() {
		return label;
	}
}
