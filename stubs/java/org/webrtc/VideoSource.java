// Stand-in for org.webrtc.VideoSource (WebRTC ships only as an Android AAR with native code): a plain in-process device and
// renderer with only the members the app calls.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
	private final boolean isScreencast;
	private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
	private volatile boolean disposed;

	private final CapturerObserver capturerObserver = new CapturerObserver() {
		// Start and stop reports are ignored here; the real observer passes them to the source.
		@Override
		public void onCapturerStarted(boolean success) {
		}

		@Override
		public void onCapturerStopped() {
		}

		@Override
		public void onFrameCaptured(VideoFrame frame) {
			if (disposed) {
				return;
			}
			for (VideoTrack track : tracks) {
				track.deliver(frame);
			}
		}
	};

	VideoSource(boolean isScreencast) {
		this.isScreencast = isScreencast;
	}

	void addTrack(VideoTrack track) {
		tracks.add(track);
	}

	public CapturerObserver getCapturerObserver() {
		return capturerObserver;
	}

	public void dispose() {
		disposed = true;
		tracks.clear();
	}
}
