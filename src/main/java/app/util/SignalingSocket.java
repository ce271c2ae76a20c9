/*
 * Turns each text frame from the signaling server into WebRTC actions on the PeerConnection held
 * by SignalingManager. Every frame is logged and frames that are not JSON are dropped. The parsed
 * object is then checked for independent keys in a fixed order (count, s/p/d, offer, start,
 * answer, candidate), so one frame can trigger several steps. The offer and start steps run nested
 * observer chains that end by sending an answer or an offer back through manager.sendMessage. The
 * manager's peerConnection and iceServers must be set by init before frames arrive.
 */
package app.util;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.HashMap;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

class SignalingSocket extends SignalingManager.BaseSocketClient {
    final SignalingManager manager;

    SignalingSocket(SignalingManager manager, URI serverUri) {
        // BaseSocketClient is an inner class of SignalingManager, so the enclosing instance is
        // supplied through manager.super before the field is stored.
        manager.super(serverUri);
        this.manager = manager;
    }

    @Override
    public void onMessage(String message) {
        Log.e("JWebSocketClientService", "收到的消息： -------  " + message + "  ------- ");

        // These receive-audio and receive-video constraints are built for every frame, but only
        // the start branch passes them to createOffer; the answer path uses empty constraints.
        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

        manager.logMessage("onMessage", message);

        // Frames that fail to parse stop here, after being logged above.
        if (!SignalingManager.isValidJson(message)) return;

        JSONObject payload = JSON.parseObject(message);
        // While awaitingStart is true, a count above 1 sends {"start":1}. For example, count 2
        // sends it and leaves the flag set, so another count of 2 sends it again. A count of 1 or
        // less, or any count once the flag is false, clears the flag, after which this branch
        // never sends start again.
        if (payload.containsKey("count")) {
            int count = payload.getIntValue("count");
            if (count > 1 && manager.awaitingStart) {
                HashMap result = new HashMap<>();
                result.put("start", 1);
                manager.sendMessage(JSON.toJSONString(result));
            } else manager.awaitingStart = false;
        }

        // All three keys must be present, and the server list in d replaces the manager's list
        // rather than adding to it. A missing or empty username or credential becomes an empty
        // string. Every element must be a JSON object, or the cast in the loop throws.
        if (payload.containsKey("s") && payload.containsKey("p") && payload.containsKey("d")) {
            JSONObject data = payload.getJSONObject("d");
            JSONArray iceServers = data.getJSONArray("iceServers");
            manager.iceServers.clear();
            for (JSONObject iceServer : (Iterable<JSONObject>) (Iterable) iceServers) {
                manager.iceServers.add(PeerConnection.IceServer.builder(iceServer.getString("url")).setUsername(TextUtils.isEmpty(iceServer.getString("username")) ? "" : iceServer.getString("username")).setPassword(TextUtils.isEmpty(iceServer.getString("credential")) ? "" : iceServer.getString("credential")).createIceServer());
            }
            // This STUN entry is appended after the entries from d, so the list holds at least one
            // server even when d's list is empty.
            manager.iceServers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
            // The peer connection was built with the activity's first list, so the new one is applied to it here.
            PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(manager.iceServers);
            // RTCConfiguration starts from library defaults each time it is built, so these
            // policies are set again on every rebuild.
            rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
            rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
            rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
            rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
            manager.peerConnection.setConfiguration(rtcConfig);
        }

        // Set remote offer, create answer with empty constraints, then set that answer locally:
        // each step starts only in the previous step's success callback. A failure is logged and
        // ends the chain with nothing sent.
        if (payload.containsKey("offer")) {
            JSONObject offer = payload.getJSONObject("offer");
            SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.OFFER, offer.getString("sdp"));

            manager.peerConnection.setRemoteDescription(new SdpObserverAdapter("remoteSetRemoteDesc") {
                @Override
                public void onSetFailure(String s) {
                    super.onSetFailure(s);
                    manager.logMessage("setRemoteDescription", "onSetFailure() called with: s = [" + s + "]");

                }

                @Override
                public void onSetSuccess() {
                    super.onSetSuccess();
                    manager.logMessage("setRemoteDescription", "onSetSuccess() called");

                    manager.peerConnection.createAnswer(new SdpObserverAdapter("remoteCreateOffer") {
                        @Override
                        public void onCreateFailure(String s) {
                            super.onCreateFailure(s);
                            manager.logMessage("createAnswer", "onCreateFailure() called with: s = [" + s + "]");

                        }

                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {
                            super.onCreateSuccess(sessionDescription);
                            manager.logMessage("createAnswer", "onCreateSuccess() called with: sessionDescription = [" + sessionDescription + "]");

                            //remotePeer_SetLocalDesc
                            manager.peerConnection.setLocalDescription(new SdpObserverAdapter("remoteSetLocalDesc") {
                                @Override
                                public void onSetFailure(String s) {
                                    super.onSetFailure(s);
                                    manager.logMessage("setLocalDescription", "onSetFailure() called with: s = [" + s + "]");

                                }

                                @Override
                                public void onSetSuccess() {
                                    super.onSetSuccess();
                                    manager.logMessage("setLocalDescription", "onSetSuccess() called");

                                    // Do the send answer logic
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("type", sessionDescription.type);
                                    jsonObject.put("sdp", sessionDescription.description);

                                    HashMap hashMap = new HashMap();
                                    // The reply comes from fastjson's serialization of
                                    // getLocalDescription: description is renamed to sdp and type
                                    // is overwritten with "answer", giving
                                    // {"answer":{"type":"answer","sdp":...}}.
                                    JSONObject json = JSON.parseObject(JSON.toJSONString(manager.peerConnection.getLocalDescription()));
                                    json.put("type", "answer");
                                    json.put("sdp", json.getString("description"));
                                    json.remove("description");
                                    hashMap.put("answer", json);
                                    manager.sendMessage(JSON.toJSONString(hashMap));
                                    manager.logMessage("WebSocketManager", JSON.toJSONString(hashMap));


                                }
                            }, sessionDescription);
                        }
                    }, new MediaConstraints());
                }
            }, sessionDescription);

        }

        // On success the created offer is set as the local description, and it is sent only after
        // that also succeeds. The peer therefore never receives an offer this side failed to
        // apply.
        if (payload.containsKey("start")) {
            manager.peerConnection.createOffer(new SdpObserverAdapter("localCreateOffer") {
                @Override
                public void onCreateFailure(String s) {
                    super.onCreateFailure(s);
                    manager.logMessage("createOffer", "onCreateFailure() called with: s = [" + s + "]");

                }

                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                    Log.e("WebSocketManager", "ContainsKey start onCreateSuccess | sessionDescription is : " + JSON.toJSONString(sessionDescription));
                    super.onCreateSuccess(sessionDescription);
                    manager.logMessage("createOffer", "onCreateSuccess() called with: sessionDescription = [" + sessionDescription + "]");

                    //localPeer_SetLocalDesc
                    manager.peerConnection.setLocalDescription(new SdpObserverAdapter("localSetLocalDesc") {
                        @Override
                        public void onSetFailure(String s) {
                            super.onSetFailure(s);
                            manager.logMessage("setLocalDescription", "onSetFailure() called with: s = [" + s + "]");

                        }

                        @Override
                        public void onSetSuccess() {
                            super.onSetSuccess();
                            manager.logMessage("setLocalDescription", "onSetSuccess() called");

                            // Do the send offer logic
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("sdp", sessionDescription.description);
                            jsonObject.put("type", sessionDescription.type);

                            HashMap hashMap = new HashMap();
                            // Same reshaping as the answer path: sdp replaces description and type
                            // is fixed to "offer".
                            JSONObject json = JSON.parseObject(JSON.toJSONString(manager.peerConnection.getLocalDescription()));
                            json.put("type", "offer");
                            json.put("sdp", json.getString("description"));
                            json.remove("description");

                            hashMap.put("offer", json);
                            manager.sendMessage(JSON.toJSONString(hashMap));
                            manager.logMessage("setLocalDescription", JSON.toJSONString(hashMap));


                        }
                    }, sessionDescription);
                }
            }, sdpMediaConstraints);
        }

        // Applies the remote answer; nothing further is chained after its observer reports back.
        if (payload.containsKey("answer")) {
            JSONObject answer = payload.getJSONObject("answer");
            SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, answer.getString("sdp"));
            manager.peerConnection.setRemoteDescription(new SdpObserverAdapter("localSetRemoteDesc"), sessionDescription);
        }
        // sdpMLineIndex is read as a string and parsed, so a missing or empty value becomes index
        // 0 and "1" becomes 1; a non-numeric value makes parseInt throw.
        if (payload.containsKey("candidate")) {
            JSONObject candidate = payload.getJSONObject("candidate");
            IceCandidate iceCandidate = new IceCandidate(candidate.getString("sdpMid"), Integer.parseInt(TextUtils.isEmpty(candidate.getString("sdpMLineIndex")) ? "0" : candidate.getString("sdpMLineIndex")), candidate.getString("candidate"));
            manager.peerConnection.addIceCandidate(iceCandidate);
        }
    }

    /**
     * Keeps the base logcat entry, then records the handshake in the upload buffer through
     * logMessage.
     */
    @Override
    public void onOpen(ServerHandshake handshakedata) {
        super.onOpen(handshakedata);
        manager.logMessage("onOpen", handshakedata.toString());
    }

}
