// Stand-in for org.webrtc.SurfaceTextureHelper (WebRTC ships only as an Android AAR with native code): a plain in-process device and
// renderer with only the members the app calls.
package org.webrtc;

public class SurfaceTextureHelper {
	private SurfaceTextureHelper() {
	}

	public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
		// Creates no thread or texture here; the real helper does both.
		return new SurfaceTextureHelper();
	}

	public void dispose() {
	}
}
