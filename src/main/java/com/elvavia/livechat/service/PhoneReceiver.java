/*
 * Turns phone activity into one chat event: it posts an EventMessage with id enumCallStatue to
 * ChatEventBus when an outgoing call is placed or when the phone is ringing. Both cases post the
 * same id, so subscribers cannot tell an outgoing call from an incoming one.
 */
package com.elvavia.livechat.service;

import app.eventbus.ChatEventBus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.elvavia.livechat.entity.EventMessage;

public class PhoneReceiver extends BroadcastReceiver {
    private boolean callInProgress = false;

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
            // outgoing call
            ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumCallStatue));
        }
        else {
            // Every other action falls through to a query of the current call state; only
            // CALL_STATE_RINGING posts, so broadcasts that find the phone idle or off hook post
            // nothing.
            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (tManager.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumCallStatue));
                    break;
            }
        }
    }

    public void setOnCallStateChangedListener(CallStateListener callStateListener) {
    }

    public interface CallStateListener {

    }
}
