// Stand-in for org.webrtc.Camera2Enumerator (WebRTC ships only as an Android AAR with native code): a plain in-process device and
// renderer with only the members the app calls.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

/** Lists the cameras the system CameraManager knows (a Robolectric test adds them through its shadow). */
public class Camera2Enumerator implements CameraEnumerator {
	private final CameraManager cameraManager;

	public Camera2Enumerator(Context context) {
		cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
	}

	public static boolean isSupported(Context context) {
		// Checks only the API level; the library also rejects devices whose cameras report the
		// legacy hardware level.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	@Override
	public String[] getDeviceNames() {
		try {
			return cameraManager.getCameraIdList();
		} catch (CameraAccessException e) {
			return new String[0];
		}
	}

	@Override
	public boolean isFrontFacing(String deviceName) {
		try {
			Integer facing = cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
			return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
		} catch (CameraAccessException | IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
		// Drops eventsHandler, as Camera1Enumerator does.
		return new CameraCapturer(this, deviceName);
	}
}
