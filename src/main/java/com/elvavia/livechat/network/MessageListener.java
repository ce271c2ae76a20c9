/*
 * Receives event keys, either alone or with an action and error text.
 */
package com.elvavia.livechat.network;

public interface MessageListener {

	public void onMessage(String eventKey);
	
	public void onResponse(String eventKey ,int action,String errorMsg);
}
