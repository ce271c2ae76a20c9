// Stand-in for org.webrtc.PeerConnectionFactory (WebRTC ships only as an Android AAR with native code): a plain in-process device and
// renderer with only the members the app calls.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
	private static volatile boolean initialized;

	public static class InitializationOptions {
		final Context context;
		final String fieldTrials;

		private InitializationOptions(Context context, String fieldTrials) {
			this.context = context;
			this.fieldTrials = fieldTrials;
		}

		public static Builder builder(Context context) {
			return new Builder(context);
		}

		public static class Builder {
			private final Context context;
			private String fieldTrials = "";

			Builder(Context context) {
				this.context = context;
			}

			public Builder setFieldTrials(String fieldTrials) {
				this.fieldTrials = fieldTrials;
				return this;
			}

			public InitializationOptions createInitializationOptions() {
				return new InitializationOptions(context, fieldTrials);
			}
		}
	}

	public static class Options {
		public int networkIgnoreMask;
	}

	public static class Builder {
		private Options options;

		private Builder() {
		}

		public Builder setOptions(Options options) {
			this.options = options;
			return this;
		}

		/**
		 * Codec factories are ignored here; the real builder uses them to encode and decode video.
		 */
		public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
			return this;
		}

		public Builder setVideoEncoderFactory(VideoEncoderFactory factory) {
			return this;
		}

		public PeerConnectionFactory createPeerConnectionFactory() {
			if (!initialized) {
				throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
			}
			return new PeerConnectionFactory();
		}
	}

	private PeerConnectionFactory() {
	}

	/**
	 * Only marks initialization here; the real call also loads the native library and applies the
	 * field trials.
	 */
	public static void initialize(InitializationOptions options) {
		initialized = true;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static void stopInternalTracingCapture() {
	}

	public static void shutdownInternalTracer() {
	}

	public AudioSource createAudioSource(MediaConstraints constraints) {
		return new AudioSource();
	}

	public AudioTrack createAudioTrack(String id, AudioSource source) {
		return new AudioTrack(id);
	}

	public VideoSource createVideoSource(boolean isScreencast) {
		return new VideoSource(isScreencast);
	}

	public VideoTrack createVideoTrack(String id, VideoSource source) {
		VideoTrack track = new VideoTrack(id);
		source.addTrack(track);
		return track;
	}

	public MediaStream createLocalMediaStream(String label) {
		return new MediaStream(label);
	}

	public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, MediaConstraints constraints,
			PeerConnection.Observer observer) {
		return new PeerConnection(rtcConfig, observer);
	}

	public void stopAecDump() {
	}

	/**
	 * Does nothing here; the real dispose frees the native factory.
	 */
	public void dispose() {
	}
}
