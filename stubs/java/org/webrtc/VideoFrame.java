// Stand-in for org.webrtc.VideoFrame (WebRTC ships only as an Android AAR with native code): a plain in-process device and
// renderer with only the members the app calls.
package org.webrtc;

/** A frame without pixels: its size, its rotation (270 from a front camera, 90 from a back one) and its time. */
public class VideoFrame {
	private final int width;
	private final int height;
	private final int rotation;
	private final long timestampNs;

	/**
	 * Takes sizes instead of the pixel buffer that the real constructor wraps.
	 */
	public VideoFrame(int width, int height, int rotation, long timestampNs) {
		this.width = width;
		this.height = height;
		this.rotation = rotation;
		this.timestampNs = timestampNs;
	}

	public int getRotatedWidth() {
		return rotation % 180 == 0 ? width : height;
	}

	public int getRotatedHeight() {
		return rotation % 180 == 0 ? height : width;
	}

	public int getRotation() {
		return rotation;
	}

	public long getTimestampNs() {
		return timestampNs;
	}
}
