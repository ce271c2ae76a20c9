// Stand-in for org.webrtc.VideoDecoderFactory (WebRTC ships only as an Android AAR with native code): a plain in-process device and
// renderer with only the members the app calls.
package org.webrtc;

/**
 * Empty here; the real interface declares decoder methods.
 */
public interface VideoDecoderFactory {
}
