// Stand-in for org.webrtc.DefaultVideoEncoderFactory (WebRTC ships only as an Android AAR with native code): a plain in-process device and
// renderer with only the members the app calls.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
	/**
	 * All three arguments are ignored here.
	 */
	public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
	}
}
