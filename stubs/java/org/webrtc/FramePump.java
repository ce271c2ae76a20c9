// Part of the org.webrtc stand-in (not a WebRTC class): one daemon thread that plays the camera and the remote peer,
// handing frames to video sources and remote tracks at a fixed rate.
package org.webrtc;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class FramePump {
	private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "webrtc-stand-in-frames");
		t.setDaemon(true);
		return t;
	});

	private FramePump() {
	}

	static ScheduledFuture<?> every(int fps, Runnable task) {
		long period = 1000L / Math.max(1, fps);
		return EXECUTOR.scheduleAtFixedRate(task, 0, period, TimeUnit.MILLISECONDS);
	}
}
