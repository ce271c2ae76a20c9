// Stand-in for org.webrtc.MediaStreamTrack (WebRTC ships only as an Android AAR with native code): a plain in-process device and
// renderer with only the members the app calls.
package org.webrtc;

public abstract class MediaStreamTrack {
	private final String id;
	private volatile boolean enabled = true;

	MediaStreamTrack(String id) {
		this.id = id;
	}

	public String id() {
		return id;
	}

	public boolean enabled() {
		return enabled;
	}

	public boolean setEnabled(boolean enable) {
		enabled = enable;
		// Always true here; the real track returns the native result.
		return true;
	}
}
