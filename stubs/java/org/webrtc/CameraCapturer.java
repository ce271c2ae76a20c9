// Part of the org.webrtc stand-in (plays Camera1Capturer/Camera2Capturer): while capturing it hands frames to the
// capturer observer at the asked rate, rotated 270 for a front camera and 90 for a back one.
package org.webrtc;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

class CameraCapturer implements CameraVideoCapturer {
	private final CameraEnumerator enumerator;
	private volatile String deviceName;
	private CapturerObserver observer;
	private ScheduledFuture<?> frames;
	private int width;
	private int height;

	CameraCapturer(CameraEnumerator enumerator, String deviceName) {
		this.enumerator = enumerator;
		this.deviceName = deviceName;
	}

	@Override
	public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
		observer = capturerObserver;
	}

	@Override
	public synchronized void startCapture(int width, int height, int framerate) {
		if (observer == null) {
			throw new IllegalStateException("CameraCapturer must be initialized before calling startCapture.");
		}
		this.width = width;
		// Frames use the requested size as given; the library picks the closest size the camera
		// supports.
		this.height = height;
		// Reports success at once on the caller's thread; the library reports it after the camera
		// opens, on its camera thread.
		observer.onCapturerStarted(true);
		frames = FramePump.every(framerate, () -> observer.onFrameCaptured(
				new VideoFrame(this.width, this.height, enumerator.isFrontFacing(deviceName) ? 270 : 90, System.nanoTime())));
	}

	@Override
	public synchronized void stopCapture() throws InterruptedException {
		if (frames != null) {
			frames.cancel(false);
			frames = null;
			observer.onCapturerStopped();
		}
	}

	@Override
	public void dispose() {
	}

	@Override
	public boolean isScreencast() {
		return false;
	}

	@Override
	public void switchCamera(CameraSwitchHandler switchEventsHandler) {
		List<String> names = Arrays.asList(enumerator.getDeviceNames());
		if (names.size() < 2) {
			if (switchEventsHandler != null) {
				switchEventsHandler.onCameraSwitchError("No camera to switch to.");
			}
			return;
		}
		deviceName = names.get((names.indexOf(deviceName) + 1) % names.size());
		if (switchEventsHandler != null) {
			switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(deviceName));
		}
	}
}
