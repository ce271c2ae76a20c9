// Stand-in for org.webrtc.CapturerObserver (WebRTC ships only as an Android AAR with native code): a plain in-process device and
// renderer with only the members the app calls.
package org.webrtc;

public interface CapturerObserver {
	void onCapturerStarted(boolean success);

	void onCapturerStopped();

	void onFrameCaptured(VideoFrame frame);
}
