// Stand-in for org.webrtc.CameraEnumerator (WebRTC ships only as an Android AAR with native code): a plain in-process device and
// renderer with only the members the app calls.
package org.webrtc;

public interface CameraEnumerator {
	String[] getDeviceNames();

	boolean isFrontFacing(String deviceName);

	CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
