/*
 * Base SdpObserver that logs each success and failure callback under a tag chosen by the caller.
 * Subclasses override the steps they chain, such as setting a description after it is created.
 */
package app.util;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Logs every SDP callback under the given tag; SignalingSocket overrides the steps it chains.
 */
public class SdpObserverAdapter implements SdpObserver {
    private final String tag;

    public SdpObserverAdapter(String tag) {
        this.tag = tag;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Log.d(tag, "onCreateSuccess() called");
    }

    @Override
    public void onSetSuccess() {
        Log.d(tag, "onSetSuccess() called");
    }

    @Override
    public void onCreateFailure(String s) {
        // Failures are only logged at debug level here; a subclass that needs to react must
        // override this method.
        Log.d(tag, "onCreateFailure() called with: s = [" + s + "]");
    }

    @Override
    public void onSetFailure(String s) {
        Log.d(tag, "onSetFailure() called with: s = [" + s + "]");
    }
}
