package com.elvavia.livechat.entity;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.DebugLog;

public class VisitorWrapper {
	private static final String TAG = "OoO0O\u018cOoO0O\u048f\u018c";
	
	public Visitor visitor;
	public Vector<ChatMessage> items = new Vector<ChatMessage>();		
	
	public VisitorWrapper(){
	}
	
	/**
	 * Builds the visitor from "a" and one ChatMessage per element of "b", keeping the array order.
	 */
	public static VisitorWrapper fromJson(JSONObject jObj) throws JSONException{
		if(null == jObj){
			DebugLog.logError(TAG, "job = null");
			return null;
		}
        VisitorWrapper vw = new VisitorWrapper();
		JSONObject jVisitor = jObj.optJSONObject("a");
        DebugLog.logDebug(TAG, "visitor info: " + jVisitor);
		vw.visitor = new Visitor(jVisitor);
		JSONArray ja = jObj.optJSONArray("b");
		// Each element must be an object: getJSONObject throws JSONException otherwise, abandoning
		// the whole wrapper. Without "b" the wrapper has no items.
		if(ja != null){
			for(int i=0; i<ja.length(); i++){			
				ChatMessage msgItem = ChatMessage.fromJson(ja.getJSONObject(i));
				vw.items.addElement(msgItem);			
			}
		}
		return vw;
	}
}
