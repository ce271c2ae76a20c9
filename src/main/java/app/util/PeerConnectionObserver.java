/*
 * Base PeerConnection.Observer that logs each callback it implements, with its argument, under a
 * tag chosen by the caller. Subclasses override just the events they act on.
 */
package app.util;

import android.util.Log;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * Logs every peer connection callback under the given tag; the call screens override the ones they act on.
 */
public class PeerConnectionObserver implements PeerConnection.Observer {
    /**
     * Log tag given per instance, so logs from different calls or screens can be told apart.
     */
    private final String logTag;

    public PeerConnectionObserver(String logTag) {
        this.logTag = logTag;
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Log.d(logTag, "onIceConnectionChange() called with: iceConnectionState = [" + iceConnectionState + "]");
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        Log.d(logTag, "onIceCandidate() called with: iceCandidate = [" + iceCandidate + "]");
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        Log.d(logTag, "onAddStream() called with: mediaStream = [" + mediaStream + "]");
    }
}
