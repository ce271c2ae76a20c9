// Stand-in for org.webrtc.PeerConnection (WebRTC ships only as an Android AAR with native code): a plain in-process device and
// renderer with only the members the app calls.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

/**
 * Offers and answers are SDP text with one m-line per media kind. Setting the local description gathers one host
 * candidate plus one per configured ICE server (srflx for stun:, relay for turn:). Setting a remote description with
 * media fires onAddStream; once both descriptions are set and a remote candidate was added, the connection reports
 * CHECKING then CONNECTED and the remote video track starts receiving frames.
 */
public class PeerConnection {

	public enum IceConnectionState {
		NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
	}

	public enum BundlePolicy {
		BALANCED, MAXBUNDLE, MAXCOMPAT
	}

	public enum RtcpMuxPolicy {
		NEGOTIATE, REQUIRE
	}

	public enum ContinualGatheringPolicy {
		GATHER_ONCE, GATHER_CONTINUALLY
	}

	public enum KeyType {
		RSA, ECDSA
	}

	public interface Observer {
		void onIceConnectionChange(IceConnectionState newState);

		void onIceCandidate(IceCandidate candidate);

		void onAddStream(MediaStream stream);
	}

	public static class IceServer {
		public final List<String> urls;
		public final String username;
		public final String password;

		private IceServer(String uri, String username, String password) {
			this.urls = Collections.singletonList(uri);
			this.username = username;
			this.password = password;
		}

		public static Builder builder(String uri) {
			return new Builder(uri);
		}

		public static class Builder {
			private final String uri;
			private String username = "";
			private String password = "";

			private Builder(String uri) {
				this.uri = uri;
			}

			public Builder setUsername(String username) {
				this.username = username;
				return this;
			}

			public Builder setPassword(String password) {
				this.password = password;
				return this;
			}

			public IceServer createIceServer() {
				return new IceServer(uri, username, password);
			}
		}
	}

	public static class RTCConfiguration {
		public List<IceServer> iceServers;
		public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
		public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
		public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
		public KeyType keyType = KeyType.ECDSA;

		public RTCConfiguration(List<IceServer> iceServers) {
			this.iceServers = iceServers;
		}
	}

	private final Observer observer;
	private List<IceServer> iceServers;
	private final List<MediaStream> localStreams = new ArrayList<>();
	private SessionDescription localDescription;
	private SessionDescription remoteDescription;
	private MediaStream remoteStream;
	private int remoteCandidates;
	private IceConnectionState state = IceConnectionState.NEW;
	private ScheduledFuture<?> remoteFrames;

	PeerConnection(RTCConfiguration config, Observer observer) {
		this.observer = observer;
		this.iceServers = new ArrayList<>(config.iceServers);
	}

	public synchronized boolean setConfiguration(RTCConfiguration config) {
		if (state == IceConnectionState.CLOSED) {
			return false;
		}
		// Only the ICE server list is taken; the real call also applies the other fields.
		iceServers = new ArrayList<>(config.iceServers);
		return true;
	}

	public synchronized boolean addStream(MediaStream stream) {
		return localStreams.add(stream);
	}

	public synchronized SessionDescription getLocalDescription() {
		return localDescription;
	}

	/**
	 * Answers at once on the caller's thread, while the real PeerConnection calls the SdpObserver
	 * later on its signaling thread; createAnswer and both set-description calls differ in the
	 * same way.
	 */
	public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
		boolean audio = hasLocal(true) || wants(constraints, "OfferToReceiveAudio");
		boolean video = hasLocal(false) || wants(constraints, "OfferToReceiveVideo");
		sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(audio, video)));
	}

	public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
		SessionDescription remote;
		synchronized (this) {
			remote = remoteDescription;
		}
		if (remote == null || remote.type != SessionDescription.Type.OFFER) {
			sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
			return;
		}
		sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
				sdp(remote.description.contains("m=audio"), remote.description.contains("m=video"))));
	}

	public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
		List<IceServer> servers;
		synchronized (this) {
			if (state == IceConnectionState.CLOSED) {
				sdpObserver.onSetFailure("PeerConnection is closed");
				return;
			}
			localDescription = sdp;
			servers = new ArrayList<>(iceServers);
		}
		sdpObserver.onSetSuccess();
		String mid = sdp.description.contains("m=audio") ? "audio" : "video";
		observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host", ""));
		int port = 50001;
		for (IceServer server : servers) {
			String url = server.urls.get(0);
			String type = url.startsWith("turn") ? "relay" : "srflx";
			observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:" + port + " 1 udp 1686052607 127.0.0.1 " + port
					+ " typ " + type + " raddr 127.0.0.1 rport 50000", url));
			port++;
		}
		checkConnected();
	}

	public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
		MediaStream added = null;
		synchronized (this) {
			if (state == IceConnectionState.CLOSED) {
				sdpObserver.onSetFailure("PeerConnection is closed");
				return;
			}
			remoteDescription = sdp;
			if (remoteStream == null && sdp.description != null && sdp.description.contains("m=")) {
				remoteStream = new MediaStream("remotestream");
				if (sdp.description.contains("m=audio")) {
					remoteStream.addTrack(new AudioTrack("remoteaudio"));
				}
				if (sdp.description.contains("m=video")) {
					remoteStream.addTrack(new VideoTrack("remotevideo"));
				}
				added = remoteStream;
			}
		}
		sdpObserver.onSetSuccess();
		if (added != null) {
			observer.onAddStream(added);
		}
		checkConnected();
	}

	public boolean addIceCandidate(IceCandidate candidate) {
		synchronized (this) {
			if (remoteDescription == null || state == IceConnectionState.CLOSED) {
				return false;
			}
			remoteCandidates++;
		}
		checkConnected();
		return true;
	}

	public void dispose() {
		synchronized (this) {
			state = IceConnectionState.CLOSED;
			if (remoteFrames != null) {
				remoteFrames.cancel(false);
			}
		}
	}

	private void checkConnected() {
		final MediaStream remote;
		synchronized (this) {
			if (state != IceConnectionState.NEW || localDescription == null || remoteDescription == null
					|| remoteCandidates == 0) {
				return;
			}
			// Connects with no connectivity check once the three conditions hold, and never
			// reports FAILED or DISCONNECTED, unlike the real ICE agent.
			state = IceConnectionState.CONNECTED;
			remote = remoteStream;
		}
		observer.onIceConnectionChange(IceConnectionState.CHECKING);
		observer.onIceConnectionChange(IceConnectionState.CONNECTED);
		if (remote != null && !remote.videoTracks.isEmpty()) {
			final VideoTrack track = remote.videoTracks.get(0);
			synchronized (this) {
				if (state == IceConnectionState.CONNECTED) {
					// Remote video here is a made-up stream of pixelless 540x960 frames, not
					// decoded media.
					remoteFrames = FramePump.every(15, () -> track.deliver(new VideoFrame(540, 960, 0, System.nanoTime())));
				}
			}
		}
	}

	private synchronized boolean hasLocal(boolean audio) {
		for (MediaStream stream : localStreams) {
			if (audio ? !stream.audioTracks.isEmpty() : !stream.videoTracks.isEmpty()) {
				return true;
			}
		}
		return false;
	}

	private static boolean wants(MediaConstraints constraints, String key) {
		if (constraints != null) {
			for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
				if (key.equals(pair.getKey()) && "true".equals(pair.getValue())) {
					return true;
				}
			}
		}
		return false;
	}

	private String sdp(boolean audio, boolean video) {
		// The SDP built here lacks the ICE credential and DTLS fingerprint lines of real offers
		// and answers.
		StringBuilder sb = new StringBuilder("v=0\r\no=- ").append(System.identityHashCode(this))
				.append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
		if (audio) {
			sb.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\na=rtpmap:111 opus/48000/2\r\n");
		}
		if (video) {
			sb.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:video\r\na=rtpmap:96 VP8/90000\r\n");
		}
		return sb.toString();
	}
}
