/*
 * Tab-host counterpart of BaseActivity without event bus, keyboard or tab-bar handling: it caches
 * the GlobalBean application, logs create and destroy, swallows the back key and sets the shared
 * background flag when the user leaves.
 */
package com.elvavia.livechat.activity;

import app.util.DebugLog;

import android.app.TabActivity;
import android.os.Bundle;
import android.view.KeyEvent;

public class BaseTabActivity  extends TabActivity {

	protected GlobalBean application;
	private final String logTag = "LiveChat Activity";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (GlobalBean) getApplicationContext();
		DebugLog.logDebug(logTag, this.getLocalClassName() + " onCreate");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugLog.logDebug(logTag, this.getLocalClassName() + " onDestroy");
	}

	/**
	 * Back skips super.onKeyDown; all other keys pass through to it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Prevent BACK KEY
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			int count = event.getRepeatCount();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		application.isBackground = true;
	}
}
