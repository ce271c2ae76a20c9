// Stand-in for org.webrtc.IceCandidate (WebRTC ships only as an Android AAR with native code): a plain in-process device and
// renderer with only the members the app calls.
package org.webrtc;

public class IceCandidate {
	public final String sdpMid;
	public final int sdpMLineIndex;
	public final String sdp;
	public final String serverUrl;

	public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
		this(sdpMid, sdpMLineIndex, sdp, "");
	}

	IceCandidate(String sdpMid, int sdpMLineIndex, String sdp, String serverUrl) {
		this.sdpMid = sdpMid;
		this.sdpMLineIndex = sdpMLineIndex;
		this.sdp = sdp;
		this.serverUrl = serverUrl;
	}
}
