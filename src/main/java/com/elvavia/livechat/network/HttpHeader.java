package com.elvavia.livechat.network;

/**
 * One extra request header for NetClientPost.
 */
public class HttpHeader {
	public String name;
	public String value;

	public HttpHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
