/*
 * Runs a one-to-one audio call screen: newInstance hands a Chat and a call direction to onCreate
 * through KeyValueStore, and onCreate picks the outgoing or incoming ringing layout and starts the
 * ring and vibration. initViews then wires the buttons and the floating window, and builds a
 * WebRTC PeerConnection that carries one local audio track. Answering, or an accept event from the
 * visitor, starts SignalingManager with that connection and switches to the in-call layout with a
 * running timer. Hangup buttons, EventBus messages and the back key either finish the activity or
 * move it behind the floating window. onDestroy sends the stop and end requests and releases
 * audio, the receiver, the float window and the WebRTC objects.
 */
package com.elvavia.livechat.activity.chats;

import PelsaNia.MessageText;

import app.cache.ChatManager;
import app.cache.DataCache;

import app.util.KeyValueStore;
import app.util.PeerConnectionObserver;
import app.util.SignalingManager;

import app.evronex.FloatChatController;
import app.evronex.FloatWindow;

import app.listener.ChatCallback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvavia.livechat.activity.BaseActivity;
import com.elvavia.livechat.entity.Chat;
import com.elvavia.livechat.entity.EventMessage;
import com.elvavia.livechat.entity.ChatMessage;
import com.elvavia.livechat.widgets.CircleImageView;
import com.livehelp100.livechat.R;

import java.util.LinkedList;
import java.util.UUID;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

//Audio Chat

public class ChatAudioActivity extends BaseActivity {

    //debug
    private static final String TAG = ChatUIActivity.class.getSimpleName();

    //Static
    public static int type = 0;//1-passive, otherwise initiative
    /**
     * Static flag set true in onStop and reset to false by every path that finishes the screen and
     * again in onDestroy, so other code reading it can tell a stopped call screen from an ended
     * one.
     */
    public static boolean isReturnActivity = false;

    //Activities
    private ChatsMainActivity chatsMainActivity;

    /**
     * Owns the floating call window. It is created in initViews, which also keeps its window in
     * floatingWindow for the minimize buttons, the back key, onResume and onDestroy.
     */
    FloatChatController callManager;

    //bean
    private Chat chat;

    //Managers
    protected SoundPool soundPool;
    /**
     * Id returned by SoundPool.load in onCreate, later played in a loop by playRingtone.
     */
    protected int soundId;
    /**
     * Ringing audio manager: set to ringtone mode with speakerphone in onCreate and in
     * playRingtone, and put back to normal mode with the microphone unmuted in onDestroy.
     */
    protected AudioManager audioManager;

    //View
    ConstraintLayout audioChattingLayout;
    ConstraintLayout callingInitiativeLayout;
    ConstraintLayout callingPassiveLayout;
    CircleImageView chattingIcon;
    CircleImageView initiativeIcon;
    TextView initiativeName;
    TextView chattingName;
    CircleImageView passiveIcon;
    TextView passiveName;

    //Permission
    ChatCallback permissionHelper;

    //Monitor
    private Vibrator vibrator;
    /**
     * Same system audio service, obtained in initViews to switch to in-call mode with speakerphone
     * off once the connection is built.
     */
    private AudioManager callAudioManager;

    //API
    ChatManager chatApi;

    //WebRtc
    public PeerConnectionFactory mPeerConnectionFactory;
    public PeerConnection peerConnection;
    public PeerConnectionObserver customPeerConnectionObserver;
    public AudioSource localAudioSource;
    public AudioTrack localAudioTrack;
    public MediaStream mMediaStream;

    //Timer
    Chronometer chronometer;

    //Views
    ImageView chattingMinimizeButton, chattingHangupButton, initiativeMinimizeButton, initiativeHangupButton, passiveMinimizeButton, passiveHangupButton, passiveAnswerButton;

    /**
     * onCreate appends these field trial strings into fieldTrials, and
     * PeerConnectionFactory.initialize reads the result in initViews, so the appending has to
     * happen before initViews runs.
     */
    String flexFecFieldTrial = "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/";

    //Video Codec
    String intelVp8FieldTrial = "WebRTC-IntelVP8/Enabled/";

    //Audio processing
    String minimizeResamplingFieldTrial = "WebRTC-Audio-MinimizeResamplingOnMobile/Enabled/";

    //Aggregate all field trials.
    String fieldTrials = "";

    private boolean isResumed = false;
    private int[] screenSize = new int[2];
    FloatWindow floatingWindow = null;
    /**
     * Stream id of the looping ring, -1 until playRingtone returns. Every stop call checks for -1
     * before stopping.
     */
    private int soundStreamId = -1;
    private Handler handler = new Handler();
    String uuid = UUID.randomUUID().toString();
    /**
     * Repeats itself: each message marks the application as not in background and queues the next
     * one 10 seconds later. onResume starts the loop and onDestroy removes the pending message.
     */
    Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            application.isBackground = false;
            scheduleTimeout();
        }
    };
    private boolean isStarted = false;
    /**
     * initViews replaces this with a new list holding one STUN server, and that list is what
     * SignalingManager.init receives on answer or visitor accept.
     */
    public LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
    int defaultMode = 1;
    /**
     * Created in registerHeadsetReceiver; onDestroy unregisters it only when it is non-null, which
     * covers the early finish in onCreate when no chat was passed.
     */
    private HeadsetReceiver headsetReceiver = null;

    /**
     * Wires the hangup, answer and minimize buttons, creates the floating window, then builds the
     * WebRTC factory, the local audio track and the PeerConnection. It runs last in onCreate,
     * after chat and the three layouts are set, because the click handlers and SignalingManager
     * use chat and peerConnection.
     */
    private void initViews() {
        chronometer = findViewById(R.id.chronometer);
        chattingMinimizeButton = findViewById(R.id.iv_audio_chatting_small);
        chattingHangupButton = findViewById(R.id.iv_audio_chatting_off);

        initiativeMinimizeButton = findViewById(R.id.iv_calling_initiative_small);
        initiativeHangupButton = findViewById(R.id.iv_calling_initiative_off);

        passiveMinimizeButton = findViewById(R.id.iv_calling_passive_small);
        passiveHangupButton = findViewById(R.id.iv_calling_passive_off);
        passiveAnswerButton = findViewById(R.id.iv_calling_passive_on);

        //OnClick
        chattingHangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button sends no request of its own. finish() leads to onDestroy, which
                // sends stopAudioChat and endAudioChat when chat is set.
                isReturnActivity = false;
                ChatAudioActivity.this.finish();
            }
        });

        // Outgoing ring: cancels the pending request on the server before closing. onDestroy still
        // sends stop and end for the same chat afterwards.
        initiativeHangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatApi.cancelAudioChatRequest(
                        chat.getChatId(),
                        chat.getChatGuid(),
                        "",
                        new MessageText()
                );
                isReturnActivity = false;
                ChatAudioActivity.this.finish();
            }
        });

        // Incoming ring: refuses the request, then closes. The stop and end requests from
        // onDestroy follow the refuse.
        passiveHangupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                chatApi.refuseAudioChat(
                        chat.getChatId(),
                        chat.getChatGuid(),
                        "",
                        new MessageText()
                );
                isReturnActivity = false;
                ChatAudioActivity.this.finish();
            }
        });

        // Answering tells the server, then starts signaling over the peerConnection and ICE server
        // list that initViews already built further down in the same call.
        passiveAnswerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatApi.acceptAudioChat(
                        chat.getChatId(),
                        chat.getChatGuid(),
                        "",
                        new MessageText()
                );
                // Both SignalingManager.init calls pass getRealChatGuid, not the getChatGuid used
                // for the server requests.
                SignalingManager.getInstance().init(ChatAudioActivity.this, chat.getRealChatGuid(), peerConnection, iceServers);

                callingPassiveLayout.setVisibility(View.GONE);
                callingInitiativeLayout.setVisibility(View.GONE);
                audioChattingLayout.setVisibility(View.VISIBLE);

                //Stop Sound
                try {
                    // Skips the stop when the ring never started, for example when the ring
                    // setting was off and playRingtone was never called.
                    if (soundPool != null && soundStreamId != -1) {
                        soundPool.stop(soundStreamId);
                    }
                } catch (Exception e) {
                }
                //Stop Vibrate
                if (vibrator != null) {
                    vibrator.cancel();
                }
                //Timer
                chronometer.setBase(SystemClock.elapsedRealtime());
                chronometer.start();
                // Unless the float already shows the call view, it is switched to it on answer.
                if (!FloatChatController.callVisible) {
                    callManager.resumeCallView();
                }
            }
        });

        //Float Window Control
        callManager = new FloatChatController();
        // The float is prepared for this chat at once but stays hidden until a minimize button or
        // the back key calls show.
        callManager.showAudioFloat(this, chat);
        floatingWindow = callManager.getFloatWindow();

        //Float Window Permission
        permissionHelper = new ChatCallback();

        // In-call minimize: with overlay permission it shows the float and sends the task to the
        // back without finishing, so the call keeps running. Without the permission it offers a
        // dialog that leads to the permission request and stays on screen.
        chattingMinimizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permissionHelper.checkOverlayPermission(ChatAudioActivity.this)) {
                    floatingWindow.show();
                    // Only the in-call minimize sets callVisible. The two ringing-state minimize
                    // buttons leave it as it is.
                    FloatChatController.callVisible = true;
                    ChatAudioActivity.this.moveTaskToBack(true);
                } else {
                    new AlertDialog.Builder(ChatAudioActivity.this)
                            .setTitle("Authorization required")
                            .setMessage("Please grant permission to display the floating window over other apps.")
                            .setPositiveButton("Authorize", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    permissionHelper.requestOverlayPermission(ChatAudioActivity.this);
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();

                }
            }
        });

        // Same flow as the in-call minimize, used while the outgoing call is ringing.
        initiativeMinimizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permissionHelper.checkOverlayPermission(ChatAudioActivity.this)) {
                    floatingWindow.show();
                    ChatAudioActivity.this.moveTaskToBack(true);
                } else {
                    new AlertDialog.Builder(ChatAudioActivity.this)
                            .setTitle("Authorization required")
                            .setMessage("Please grant permission to display the floating window over other apps.")
                            .setPositiveButton("Authorize", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    permissionHelper.requestOverlayPermission(ChatAudioActivity.this);
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();

                }
            }
        });

        // Same flow as the in-call minimize, used while an incoming call is ringing.
        passiveMinimizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permissionHelper.checkOverlayPermission(ChatAudioActivity.this)) {
                    floatingWindow.show();
                    ChatAudioActivity.this.moveTaskToBack(true);
                } else {
                    new AlertDialog.Builder(ChatAudioActivity.this)
                            .setTitle("Authorization required")
                            .setMessage("Please grant permission to display the floating window over other apps.")
                            .setPositiveButton("Authorize", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    permissionHelper.requestOverlayPermission(ChatAudioActivity.this);
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();

                }
            }
        });


        //WebRtc
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions
                        .builder(getApplicationContext())
                        .setFieldTrials(fieldTrials)
                        .createInitializationOptions()
        );
        // A mask of 0 ignores no network adapter type, so every interface may be used for
        // candidates.
        PeerConnectionFactory.Options rtcOptions = new PeerConnectionFactory.Options();
        rtcOptions.networkIgnoreMask = 0;
        // The factory is built only after the static initialize above, which WebRTC requires
        // before any factory is created.
        mPeerConnectionFactory = PeerConnectionFactory
                .builder()
                .setOptions(rtcOptions)
                .createPeerConnectionFactory();

        //ICE servers
        iceServers = new LinkedList<>();
        // Only one STUN server and no TURN server are listed, so no relayed candidates can come
        // from this list.
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());

        //AudioSource
        localAudioSource = mPeerConnectionFactory.createAudioSource(new MediaConstraints());
        // The only local media: one audio track from a source with default constraints, enabled
        // before it is added to the stream.
        localAudioTrack = mPeerConnectionFactory.createAudioTrack("localaudio", localAudioSource);
        localAudioTrack.setEnabled(true);

        MediaConstraints pcConstraints = new MediaConstraints();
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("RtpDataChannels", "true"));
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        // All media is bundled on one transport with RTCP multiplexing required. Continual
        // gathering keeps producing candidates after the connection is up, and each one passes
        // through onIceCandidate to the signaling channel.
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;

        // Use ECDSA encryption.
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;

        // The observer is also kept in customPeerConnectionObserver. Its two overrides enable
        // remote audio and forward local ICE candidates.
        peerConnection = mPeerConnectionFactory.createPeerConnection(
                rtcConfig,
                pcConstraints,
                customPeerConnectionObserver = new PeerConnectionObserver("localPeerCreation") {
                    @Override
                    public void onAddStream(MediaStream stream) {
                        super.onAddStream(stream);
                        // Assumes the remote stream carries at least one audio track and enables
                        // the first.
                        stream.audioTracks.get(0).setEnabled(true);
                    }

                    @Override
                    public void onIceCandidate(IceCandidate iceCandidate) {
                        super.onIceCandidate(iceCandidate);
                        Log.e("GlobalBean", JSON.toJSONString(iceCandidate));

                        // Fastjson turns the candidate's fields into a map, the sdp value is moved
                        // under a candidate key, and the map is wrapped once more. For example
                        // {sdpMid:"0", sdpMLineIndex:0, sdp:"candidate:1 ..."} is sent as
                        // {candidate:{sdpMid:"0", sdpMLineIndex:0, candidate:"candidate:1 ..."}},
                        // with any other serialized keys kept.
                        JSONObject obj = new JSONObject();
                        JSONObject sdp = JSON.parseObject(JSON.toJSONString(iceCandidate));
                        sdp.put("candidate", sdp.getString("sdp"));
                        sdp.remove("sdp");
                        obj.put("candidate", sdp);
                        SignalingManager.getInstance().sendMessage(JSON.toJSONString(obj));
                    }
                }
        );

        // The track is wrapped in one stream and added with addStream, so the remote side receives
        // it as that stream.
        mMediaStream = mPeerConnectionFactory.createLocalMediaStream("localstream");
        mMediaStream.addTrack(localAudioTrack);

        peerConnection.addStream(mMediaStream);

        // This switch to in-call mode with the earpiece happens at the end of onCreate, while the
        // ringing layout is still shown. The delayed playRingtone call 300 ms later sets ringtone
        // mode and speakerphone again.
        callAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        callAudioManager.setMode(AudioManager.MODE_IN_CALL);
        callAudioManager.setSpeakerphoneOn(false);
    }

    /**
     * Keeps at most one pending 0x1001 message: any earlier one is removed before a new one is
     * queued 10 seconds ahead.
     */
    private void scheduleTimeout() {
        timeoutHandler.removeMessages(0x1001);
        timeoutHandler.sendEmptyMessageDelayed(0x1001, 10 * 1000);
    }

    /**
     * Only headset plug broadcasts reach HeadsetReceiver. It is stored in the field so onDestroy
     * can tell from the null check whether to unregister.
     */
    private void registerHeadsetReceiver() {
        headsetReceiver = new HeadsetReceiver();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, iFilter);
    }

    /**
     * Start Vibrator
     */
    private void startVibrate() {
        // Vibration is skipped entirely in silent ringer mode. Vibrate and normal ringer modes
        // both vibrate.
        AudioManager audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            if (vibrator == null) {
                vibrator = (Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (vibrator != null) {
                // Cancelling first stops any vibration still running from an earlier call.
                vibrator.cancel();
                // Android reads the pattern as: wait 800 ms, vibrate 50 ms, pause 400 ms, vibrate
                // 30 ms.
                long[] pattern = {800, 50, 400, 30};
                vibrator.vibrate(pattern, -1);// 表示不重复
            }
        }
    }

    /**
     * Transfer Data
     */
    public static void newInstance(Activity activity, Chat chat, int typeFrom) {
        // No extras go on the intent. The chat and direction travel through the KeyValueStore
        // singleton, which is cleared first so stale entries cannot be picked up, and onCreate
        // reads and removes both keys.
        Intent audioIntent = new Intent(activity, ChatAudioActivity.class);
        KeyValueStore.getInstance().clear();
        KeyValueStore.getInstance().put("chat", chat);
        KeyValueStore.getInstance().put("type", typeFrom);
        activity.startActivity(audioIntent);
    }

    /**
     * Play Ring Tone
     */
    protected int playRingtone() {
        // Called from the delayed runnable in onCreate. Puts the audio manager in ringtone mode
        // with speakerphone, then plays the loaded sound in an endless loop (-1) at 0.3 volume on
        // both channels, priority 1, normal rate. Returns the SoundPool stream id, or -1 when any
        // call throws, which the stop code treats as nothing playing.
        try {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            audioManager.setMode(AudioManager.MODE_RINGTONE);
            audioManager.setSpeakerphoneOn(true);
            return soundPool.play(soundId, 0.3f, 0.3f, 1, -1, 1);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * EventBus
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMsg(EventMessage event) {
        // Runs on the main thread and branches on the message id. Visitor cancel, visitor refuse,
        // visitor stop, no answer and system end all just finish the activity, leaving the server
        // requests to onDestroy.
        if (EventMessage.MsgId.enumVisitorAudioChatCancelRequest.equals(event.getMsgId())) {
            //Visitor cancels the audio chat request
            isReturnActivity = false;
            finish();
        } else if (EventMessage.MsgId.enumVisitorAudioChatAccept.equals(event.getMsgId())) {
            //Visitor accepts the audio chat request
            SignalingManager.getInstance().init(this, chat.getRealChatGuid(), peerConnection, iceServers);
            // Repeats the answer button's steps (layout switch, stop ring and vibrate, start
            // timer), but without the acceptAudioChat request.
            callingPassiveLayout.setVisibility(View.GONE);
            callingInitiativeLayout.setVisibility(View.GONE);
            audioChattingLayout.setVisibility(View.VISIBLE);

            //Stop Sound
            try {
                if (soundPool != null && soundStreamId != -1) {
                    soundPool.stop(soundStreamId);
                }
            } catch (Exception e) {
            }
            //Stop Vibrate
            if (vibrator != null) {
                vibrator.cancel();
            }
            //Timer
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.start();
            if (!FloatChatController.callVisible) {
                callManager.resumeCallView();
            }
        } else if (EventMessage.MsgId.enumVisitorAudioChatRefuse.equals(event.getMsgId())) {
            //Visitor refuses the audio chat request
            isReturnActivity = false;
            finish();
        } else if (EventMessage.MsgId.enumVisitorAudioChatStop.equals(event.getMsgId())) {
            //Visitor stops the audio chat
            isReturnActivity = false;
            finish();
        } else if (EventMessage.MsgId.enumSystemAudioChatNoAnswer.equals(event.getMsgId())) {
            //No answer within the time period
            isReturnActivity = false;
            finish();
        } else if (EventMessage.MsgId.enumSystemAudioChatEnd.equals(event.getMsgId())) {
            //Audio chat ended by the system
            isReturnActivity = false;
            finish();
        } else if (EventMessage.MsgId.enumAgentAudioChatAccept.equals(event.getMsgId())) {
            //Agent accepts the audio chat request
            if (!TextUtils.isEmpty(((ChatMessage) event.getData()).sender)) {
                // An accept or refuse carrying a different session id closes this screen. Empty
                // sender is ignored, and this compares against the session id, not the guid.
                if (!((ChatMessage) event.getData()).sender.equals(DataCache.getInstance().getCurrentSession().id)) {
                    isReturnActivity = false;
                    finish();
                }
            }
        } else if (EventMessage.MsgId.enumAgentAudioChatRefuse.equals(event.getMsgId())) {
            //Agent refuses the audio chat request
            if (!TextUtils.isEmpty(((ChatMessage) event.getData()).sender)) {
                // Same session id check as for the agent accept, applied to a refuse.
                if (!((ChatMessage) event.getData()).sender.equals(DataCache.getInstance().getCurrentSession().id)) {
                    isReturnActivity = false;
                    finish();
                }
            }
        } else if (EventMessage.MsgId.enumCallStatue.equals(event.getMsgId())) {
            //Hangup
            if (callingInitiativeLayout.getVisibility() == View.VISIBLE) {
                // Hangup is routed through the visible layout's button, so the same request as a
                // user tap is sent: cancel while calling out, refuse while ringing in, none of its
                // own while in a call. If no layout is visible, nothing happens.
                initiativeHangupButton.performClick();
            } else if (callingPassiveLayout.getVisibility() == View.VISIBLE) {
                passiveHangupButton.performClick();
            } else if (audioChattingLayout.getVisibility() == View.VISIBLE) {
                chattingHangupButton.performClick();
            }
        } else if (EventMessage.MsgId.enumOperatorEndChat.equals(event.getMsgId())) {
            //Agent ends the chat
            ChatMessage chatMessage = (ChatMessage) event.getData();
            // Acts only when the end-chat message comes from the current session guid and its
            // idText is not this visitor's own guid. It then hangs up exactly as for
            // enumCallStatue.
            if (chatMessage.sender.equals(DataCache.getInstance().getCurrentSession().guid)) {
                //Check if not self
                if (!chatMessage.idText.equals(this.application.visitorGuid)) {
                    //Hangup
                    if (callingInitiativeLayout.getVisibility() == View.VISIBLE) {
                        initiativeHangupButton.performClick();
                    } else if (callingPassiveLayout.getVisibility() == View.VISIBLE) {
                        passiveHangupButton.performClick();
                    } else if (audioChattingLayout.getVisibility() == View.VISIBLE) {
                        chattingHangupButton.performClick();
                    }
                }
            }
        }
    }

    /**
     * Get Screen Size
     *
     * @param size: array of size
     */
    public void getScreenSize(int[] size) {
        // Fills size[0] with the width and size[1] with the height in pixels, taken from the
        // display's real metrics, which include the areas under system bars. The array needs at
        // least two slots.
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);
        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;
        size[0] = width;
        size[1] = height;
    }

    /**
     * Move Task
     */
    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        // Delegates unchanged. The minimize buttons and the back key pass true, so the task moves
        // back even when this activity is not its root.
        return super.moveTaskToBack(nonRoot);
    }

    /**
     * OnCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: chat and direction are taken from KeyValueStore, the ring is scheduled,
        // views are found and a layout chosen, the headset receiver is registered, and initViews
        // builds the buttons and WebRTC last.
        super.onCreate(savedInstanceState);
        chatsMainActivity = ChatsMainActivity.getInstance();
        setContentView(R.layout.chat_audio);

        //API
        chatApi = ChatManager.getInstance();

        //Check from a valid intent
        if (KeyValueStore.getInstance().get("chat") != null) {
            // Reads only when a chat was stored. Otherwise chat stays null and the screen closes
            // just below.
            chat = (Chat) KeyValueStore.getInstance().get("chat");
            type = (int) KeyValueStore.getInstance().get("type");
            KeyValueStore.getInstance().remove("chat");
            KeyValueStore.getInstance().remove("type");
        }

        //Check chat value
        if (chat == null) {
            // With no chat, the activity finishes before any sound, receiver or WebRTC object is
            // set up, and onDestroy then skips both server requests because chat is null.
            Toast.makeText(this, "数据异常,请推出后重试!", Toast.LENGTH_SHORT).show();
            isReturnActivity = false;
            finish();
            return;
        }

        //WebRtc
        fieldTrials += flexFecFieldTrial;
        fieldTrials += intelVp8FieldTrial;
        fieldTrials += minimizeResamplingFieldTrial;

        //Ring Tone: Init
        soundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
        // One stream at most, on the ring stream type. SoundPool.load works asynchronously, and
        // the sound is played from a runnable posted 300 ms later.
        soundId = soundPool.load(this, R.raw.incoming_audiovideo_chat, 1);
        // Each setting is a Boolean in the application's soundMap; the null checks guard the
        // unboxing when a key is missing, and a missing or false key means no ring or no
        // vibration.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //Ring Tone: Ring
                if (application.soundMap.get("sound_chat_audio_video_in") != null
                        && application.soundMap.get("sound_chat_audio_video_in")) {
                    soundStreamId = playRingtone();
                }
                //Vibrator
                if (application.soundMap.get("shake_chat_audio_video_in") != null &&
                        application.soundMap.get("shake_chat_audio_video_in")) {
                    startVibrate();
                }

            }
        }, 300);
        //Ring Tone: Init Audio Manager
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Ringing goes through the loudspeaker.
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        audioManager.setSpeakerphoneOn(true);


        //Find Views
        audioChattingLayout = findViewById(R.id.layout_audio_chatting);
        callingInitiativeLayout = findViewById(R.id.layout_audio_calling_initiative);
        callingPassiveLayout = findViewById(R.id.layout_audio_calling_passive);
        chattingIcon = findViewById(R.id.iv_calling_chatting_icon);
        initiativeIcon = findViewById(R.id.iv_calling_initiative_icon);
        passiveIcon = findViewById(R.id.iv_calling_passive_icon);
        chattingName = findViewById(R.id.tv_calling_chatting_name);
        initiativeName = findViewById(R.id.tv_calling_initiative_name);
        passiveName = findViewById(R.id.tv_calling_passive_name);

        //Operator name
        chattingName.setText(chat.getName());
        initiativeName.setText(chat.getName());
        passiveName.setText(chat.getName());

        //View Control by Type
        if (type == 1) {
            //Passive Calling
            callingInitiativeLayout.setVisibility(View.GONE);
            callingPassiveLayout.setVisibility(View.VISIBLE);
            audioChattingLayout.setVisibility(View.GONE);
        } else {
            //Initiative Calling
            callingInitiativeLayout.setVisibility(View.VISIBLE);
            callingPassiveLayout.setVisibility(View.GONE);
            audioChattingLayout.setVisibility(View.GONE);
        }

        //Receiver listening
        registerHeadsetReceiver();

        //Init
        initViews();
    }

    /**
     * OnDestroy
     */
    @Override
    protected void onDestroy() {
        //API
        if (chat != null) {
            // stopAudioChat here and endAudioChat further down are sent on every close that has a
            // chat, including after a button has already sent cancel or refuse.
            chatApi.stopAudioChat(
                    chat.getChatId(),
                    chat.getChatGuid(),
                    "",
                    new MessageText()
            );
        }

        // Signaling is released before the peer connection is disposed further down.
        SignalingManager.getInstance().release();
        timeoutHandler.removeMessages(0x1001);
        isReturnActivity = false;
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
        }
        //API
        if (chat != null) {
            chatApi.endAudioChat(chat.getChatId(), chat.getChatGuid(), "", new MessageText());
        }
        try {
            if (soundPool != null && soundStreamId != -1) {
                soundPool.stop(soundStreamId);
            }
        } catch (Exception e) {
        }
        // The looping stream is stopped above before the pool and its loaded ring are released
        // here.
        if (soundPool != null) {
            soundPool.release();
        }
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setMicrophoneMute(false);
        }

        //Remove Float View
        if (floatingWindow != null) {
            floatingWindow.hide();
            floatingWindow.remove();
        }
        // Cleared so the next call starts with the float not marked as showing the call view.
        FloatChatController.callVisible = false;
        //Webrtc
        if (peerConnection != null) {
            // The connection is disposed before its factory, and the static tracing calls run
            // after both.
            peerConnection.dispose();
        }
        if (mPeerConnectionFactory != null) {
            mPeerConnectionFactory.stopAecDump();
        }
        if (mPeerConnectionFactory != null) {
            mPeerConnectionFactory.dispose();
        }
        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never finishes the call. With overlay permission it shows the float, moves the task
        // back and consumes the key. Without it, it shows the permission dialog and returns false
        // without calling super, so the default back handling there is skipped. Other keys go to
        // super.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    //Float View
                    if (permissionHelper.checkOverlayPermission(ChatAudioActivity.this)) {
                        floatingWindow.show();
                        ChatAudioActivity.this.moveTaskToBack(true);
                        return true;
                    } else {
                        new AlertDialog.Builder(ChatAudioActivity.this)
                                .setTitle("Authorization required")
                                .setMessage("Please grant permission to display the floating window over other apps.")
                                .setPositiveButton("Authorize", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        permissionHelper.requestOverlayPermission(ChatAudioActivity.this);
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                    return false;
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the screen hides the float if it is showing and clears callVisible, so a
        // later answer switches the float to the call view. It also restarts the 10 second timeout
        // loop.
        isResumed = true;
        application.isBackground = false;
        if (floatingWindow != null && floatingWindow.isShowing()) {
            floatingWindow.hide();
        }
        FloatChatController.callVisible = false;
        scheduleTimeout();
    }

    /**
     * Receiver for headset plug events
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state extra defaults to 0, so a missing extra is treated like a disconnect.
            // Values other than 0 and 1 change nothing.
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                if (intent.getIntExtra("state", 0) == 0) {
                    // 0 means disconnected
                    audioManager.setSpeakerphoneOn(true);
                } else if (intent.getIntExtra("state", 0) == 1) {
                    // 1 means connected
                    audioManager.setSpeakerphoneOn(false);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Set on every stop, including when a minimize sends the task back. onDestroy, which runs
        // after onStop, sets it back to false.
        isReturnActivity = true;
    }
}
