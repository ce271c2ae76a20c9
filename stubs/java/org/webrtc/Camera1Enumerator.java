// Stand-in for org.webrtc.Camera1Enumerator (WebRTC ships only as an Android AAR with native code): a plain in-process device and
// renderer with only the members the app calls.
package org.webrtc;

import android.hardware.Camera;

/** Lists the cameras of the old android.hardware.Camera API, named "Camera <index>". */
public class Camera1Enumerator implements CameraEnumerator {

	public Camera1Enumerator(boolean captureToTexture) {
	}

	@Override
	public String[] getDeviceNames() {
		String[] names = new String[Camera.getNumberOfCameras()];
		for (int i = 0; i < names.length; i++) {
			// The library's names add the facing and orientation after the index.
			names[i] = "Camera " + i;
		}
		return names;
	}

	@Override
	public boolean isFrontFacing(String deviceName) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(Integer.parseInt(deviceName.substring("Camera ".length())), info);
		return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	@Override
	public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
		// Drops eventsHandler, which the library's capturer reports camera events to.
		return new CameraCapturer(this, deviceName);
	}
}
