// Stand-in for org.webrtc.VideoSink (WebRTC ships only as an Android AAR with native code): a plain in-process device and
// renderer with only the members the app calls.
package org.webrtc;

public interface VideoSink {
	void onFrame(VideoFrame frame);
}
