// Stand-in for org.webrtc.CameraVideoCapturer (WebRTC ships only as an Android AAR with native code): a plain in-process device and
// renderer with only the members the app calls.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {

	/**
	 * Declares no events, unlike the library's handler.
	 */
	interface CameraEventsHandler {
	}

	interface CameraSwitchHandler {
		void onCameraSwitchDone(boolean isFrontCamera);

		void onCameraSwitchError(String errorDescription);
	}

	void switchCamera(CameraSwitchHandler switchEventsHandler);
}
