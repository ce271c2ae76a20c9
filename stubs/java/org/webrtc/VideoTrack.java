// Stand-in for org.webrtc.VideoTrack (WebRTC ships only as an Android AAR with native code): a plain in-process device and
// renderer with only the members the app calls.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
	private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

	VideoTrack(String id) {
		super(id);
	}

	public void addSink(VideoSink sink) {
		// A null sink is ignored here; the real addSink throws IllegalArgumentException.
		if (sink != null && !sinks.contains(sink)) {
			sinks.add(sink);
		}
	}

	public void removeSink(VideoSink sink) {
		sinks.remove(sink);
	}

	/** Hands a frame to every sink while the track is enabled. */
	void deliver(VideoFrame frame) {
		if (!enabled()) {
			return;
		}
		for (VideoSink sink : sinks) {
			sink.onFrame(frame);
		}
	}
}
