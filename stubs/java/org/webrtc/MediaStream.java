// Stand-in for org.webrtc.MediaStream (WebRTC ships only as an Android AAR with native code): a plain in-process device and
// renderer with only the members the app calls.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
	public final List<AudioTrack> audioTracks = new ArrayList<>();
	public final List<VideoTrack> videoTracks = new ArrayList<>();
	private final String id;

	/**
	 * Takes an id here; the real constructor wraps a native stream.
	 */
	MediaStream(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public boolean addTrack(AudioTrack track) {
		return audioTracks.add(track);
	}

	public boolean addTrack(VideoTrack track) {
		return videoTracks.add(track);
	}
}
