/*
 * Runs one WebRTC video call, either an outgoing (initiative) or an incoming (passive) call. The
 * call moves through three layouts: the outgoing ringing page, the incoming ringing page and the
 * in-call page. newInstance hands the chat and the call type to onCreate through the KeyValueStore
 * singleton. onCreate starts the ring and vibration, picks the page by type and then calls
 * initViews, which builds the renderers, the float window, the peer connection factory, the local
 * tracks and the peer connection. Event bus messages arrive in getMsg and drive the call from
 * there: an accept starts SignalingManager with that peer connection, ICE CONNECTED hides the
 * loading spinner, and the ending events finish the activity. onDestroy notifies ChatManager and
 * releases every resource, so it is the single place where cleanup happens.
 */
package com.elvavia.livechat.activity.chats;

import PelsaNia.MessageText;

import app.cache.ChatManager;
import app.cache.DataCache;

import app.util.KeyValueStore;
import app.util.PeerConnectionObserver;
import app.util.ProxyVideoSink;
import app.util.SignalingManager;

import app.evronex.FloatChatController;
import app.evronex.FloatTouchListener;
import app.evronex.FloatWindow;

import app.listener.ChatCallback;

import app.eventbus.ChatEventBus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import com.livehelp100.livechat.R;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvavia.livechat.activity.BaseActivity;
import com.elvavia.livechat.entity.Chat;
import com.elvavia.livechat.entity.EventMessage;
import com.elvavia.livechat.entity.ChatMessage;
import com.elvavia.livechat.widgets.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.UUID;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * For video conversation,this Activity Contains a major 3 page controlled by
 *
 * @see ChatVideoActivity#videoChattingLayout
 * @see ChatVideoActivity#initiativeCallingLayout
 * @see ChatVideoActivity#passiveCallingLayout
 */
public class ChatVideoActivity extends BaseActivity {

    private final static String TAG = ChatUIActivity.class.getSimpleName();
    //video Layout
    ConstraintLayout videoChattingLayout;
    //audio calling layout,initiative
    ConstraintLayout initiativeCallingLayout;
    //audio calling layout,passive
    ConstraintLayout passiveCallingLayout;
    //loading animation
    ImageView loadingImage;
    /**
     * Rotating spinner started on loadingImage in onCreate; it is cleared only when the connected
     * event arrives in getMsg.
     */
    Animation loadingAnimation;
    //Icon related
    CircleImageView initiativeIcon;
    CircleImageView passiveIcon;
    //Name related
    TextView chattingNameText;
    TextView passiveNameText;
    TextView initiativeNameText;
    //Chronometer used for record video time
    Chronometer chronometer;
    //Buttons
    ImageView smallButton;
    ImageView hangUpButton;
    ImageView switchCameraButton;
    ImageView initiativeSmallButton;
    ImageView initiativeHangUpButton;
    ImageView passiveSmallButton;
    ImageView passiveHangUpButton;
    ImageView passiveAcceptButton;
    //sound used for ringtone
    protected SoundPool soundPool;
    protected AudioManager audioManager;
    /**
     * Sample id returned by SoundPool.load in onCreate and played in a loop by playIncomingSound.
     */
    protected int soundId;
    //Vibrator for shaking
    private Vibrator vibrator;
    /**
     * Read from KeyValueStore in onCreate. Only 1 selects the passive page; any other value shows
     * the initiative page.
     */
    public int type; // 0 initiative  1 passive
    private ChatsMainActivity chatsMainActivity;
    FloatChatController videoCallManager;
    ChatCallback overlayPermission;
    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;
    private AudioManager callAudioManager;
    public PeerConnectionFactory mPeerConnectionFactory;
    public MediaStream mMediaStream;
    public VideoSource mVideoSource;
    public AudioSource mAudioSource;
    public AudioTrack mAudioTrack;
    public PeerConnectionObserver customPeerConnectionObserver;
    String flexFecFieldTrial = "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/";
    String vp8FieldTrial = "WebRTC-IntelVP8/Enabled/";
    String audioFieldTrial = "WebRTC-Audio-MinimizeResamplingOnMobile/Enabled/";
    /**
     * Starts empty and gets the three trial strings appended in onCreate, in the order flexFec,
     * vp8, audio. This must happen before initViews passes the value to
     * PeerConnectionFactory.initialize.
     */
    String fieldTrials = "";
    /**
     * True between onResume and onPause.
     */
    private boolean isForeground = false;
    /**
     * Id of the looping ring stream; -1 means nothing is playing. Every soundPool.stop call is
     * guarded by this value.
     */
    private int streamId = -1;
    /**
     * Posts the 300 ms delayed ring and vibration start from onCreate.
     */
    private Handler delayHandler = new Handler();
    View.OnClickListener switchCameraListener = view -> onSwitchCameraClick(view);
    /**
     * Message 0 on this handler hides the in-call controls; showControls re-posts it 5 s ahead on
     * every touch.
     */
    private ChatVideoActivity.HideHandler hideHandler = new ChatVideoActivity.HideHandler(this);
    /**
     * Self-rearming loop: each 0x1001 message marks the application as not in background and posts
     * the next one 10 s later. onPause does not stop the loop; only onDestroy removes the pending
     * message.
     */
    Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            application.isBackground = false;
            scheduleTimeout();
        }
    };
    /**
     * Static, so it is shared by every instance. onStop sets it to true, and each finish path and
     * onDestroy set it back to false.
     */
    public static boolean isReturnActivity = false;
    FloatWindow floatWindow = null;
    public PeerConnection peerConnection;
    String uuid = UUID.randomUUID().toString();
    /**
     * The local sink always feeds localRenderer. The remote sink is pointed at the float window
     * renderer by attachRenderer and back at remoteRenderer by onResume.
     */
    private ProxyVideoSink localVideoSink = new ProxyVideoSink();
    private ProxyVideoSink remoteVideoSink = new ProxyVideoSink();
    /**
     * initViews replaces this list. The same list goes into the RTCConfiguration and into
     * SignalingManager.init.
     */
    public LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
    public MediaConstraints audioConstraints = new MediaConstraints();
    /**
     * Set when the connected event arrives; showControls uses it to decide whether the switch
     * camera button appears.
     */
    private boolean isConnected = false;
    VideoCapturer videoCapturer = null;
    /**
     * A single EGL context shared by both renderers, the float window, the codec factories and the
     * capture helper. onDestroy releases it.
     */
    public EglBase mEglBase = EglBase.create();

    ChatManager chatManager;
    private Chat chat;
    private HeadsetPlugReceiver headsetReceiver = null;

    /**
     * Uses Camera2 when the device supports it and Camera1 otherwise. Front cameras are tried
     * first, then back cameras, and the first non-null capturer is returned. For devices [back0,
     * front1] the result is front1's capturer; with no devices, or when every createCapturer
     * fails, the result is null.
     */
    private CameraVideoCapturer createCameraCapturer(Context context) {
        final CameraEnumerator enumerator;
        if (Camera2Enumerator.isSupported(context)) {
            enumerator = new Camera2Enumerator(context);
        } else {
            enumerator = new Camera1Enumerator(true);
        }

        // First, try to find front facing camera
        final String[] deviceNames = enumerator.getDeviceNames();
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                final CameraVideoCapturer capturer = enumerator.createCapturer(deviceName, null);

                if (capturer != null) {
                    return capturer;
                }
            }
        }

        // Second, try to find back facing camera
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                final CameraVideoCapturer capturer = enumerator.createCapturer(deviceName, null);

                if (capturer != null) {
                    return capturer;
                }
            }
        }

        return null;
    }


    /**
     * The chat and type travel through the KeyValueStore singleton rather than Intent extras.
     * clear() first drops stale entries, and onCreate reads the two keys and then removes them;
     * type is stored as a boxed Integer.
     */
    public static void newInstance(Activity activity, Chat chat, int type) {
        Intent intent = new Intent(activity, ChatVideoActivity.class);
        KeyValueStore.getInstance().clear();
        KeyValueStore.getInstance().put("chat", chat);
        KeyValueStore.getInstance().put("type", type);

        activity.startActivity(intent);
    }

    /**
     * Shows the call controls, but the switch camera button only once connected. Pending message 0
     * is removed before a new one is posted 5000 ms ahead, so each call pushes back the auto-hide
     * instead of stacking timers.
     */
    private void showControls() {
        smallButton.setVisibility(View.VISIBLE);
        hangUpButton.setVisibility(View.VISIBLE);
        chattingNameText.setVisibility(View.VISIBLE);
        switchCameraButton.setVisibility(isConnected ? View.VISIBLE : View.GONE);
        hideHandler.removeMessages(0);
        hideHandler.sendEmptyMessageDelayed(0, 5000L);
    }

    /**
     * Called by HideHandler when the 5 s timer expires; hides the same four controls that
     * showControls reveals.
     */
    public void hide() {
        smallButton.setVisibility(View.GONE);
        hangUpButton.setVisibility(View.GONE);
        switchCameraButton.setVisibility(View.GONE);
        chattingNameText.setVisibility(View.GONE);
    }

    /**
     * Every touch event, including each move, passes through showControls before normal dispatch,
     * so the controls stay visible while the user keeps touching.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        showControls();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        return super.moveTaskToBack(nonRoot);
    }

    /**
     * Event bus subscriber run on the main thread, so it may touch views. The message id is
     * compared against each constant in turn. The terminal ids reset isReturnActivity and
     * finish(), and the server-side stop and end calls then happen in onDestroy.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMsg(final EventMessage message) {
        if (EventMessage.MsgId.enumVisitorVideoChatCancelRequest.equals(message.getMsgId())) {
            isReturnActivity = false;
            finish();
        } else if (EventMessage.MsgId.enumVisitorVideoChatAccept.equals(message.getMsgId())) {
            // Needs the peerConnection and iceServers that initViews built. This branch repeats
            // the passive accept button's steps except the acceptVideoChat call, so the two must
            // be changed together.
            SignalingManager.getInstance().init(ChatVideoActivity.this, chat.getRealChatGuid(), peerConnection, iceServers);
            //ui changes
            passiveCallingLayout.setVisibility(View.GONE);
            initiativeCallingLayout.setVisibility(View.GONE);
            videoChattingLayout.setVisibility(View.VISIBLE);
            //release sound
            try {
                if (soundPool != null && streamId != -1) {
                    soundPool.stop(streamId);
                }
            } catch (Exception e) {
            }

            //release vibrator
            if (vibrator != null) {
                vibrator.cancel();
            }
            //paly timing start
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.start();
            //floatwindow
            if (!FloatChatController.callVisible) {
                videoCallManager.restoreCallView();
            }
        } else if (EventMessage.MsgId.enumVisitorVideoChatRefuse.equals(message.getMsgId())) {
            isReturnActivity = false;
            finish();
        } else if (EventMessage.MsgId.enumVisitorVideoChatStop.equals(message.getMsgId())) {
            isReturnActivity = false;
            finish();
        } else if (EventMessage.MsgId.enumSystemVideoChatNoAnswer.equals(message.getMsgId())) {
            isReturnActivity = false;
            finish();
        } else if (EventMessage.MsgId.enumSystemVideoChatEnd.equals(message.getMsgId())) {
            isReturnActivity = false;
            finish();
        } else if (EventMessage.MsgId.enumSystemVideoChatConnected.equals(message.getMsgId())) {
            // Posted from onIceConnectionChange on CONNECTED. The spinner goes away and camera
            // switching becomes available from here on.
            loadingImage.clearAnimation();
            loadingImage.setVisibility(View.GONE);
            isConnected = true;
            switchCameraButton.setVisibility(View.VISIBLE);
        } else if (EventMessage.MsgId.enumAgentVideoChatAccept.equals(message.getMsgId())) {
            // sender carries a session id. The call closes only when that id is non-empty and
            // differs from the current session; an empty id leaves the call running. The data must
            // be a ChatMessage and a current session must exist.
            if (!TextUtils.isEmpty(((ChatMessage) message.getData()).sender)) {
                if (!((ChatMessage) message.getData()).sender.equals(DataCache.getInstance().getCurrentSession().id)) {
                    isReturnActivity = false;
                    finish();
                }
            }
        } else if (EventMessage.MsgId.enumAgentVideoChatRefuse.equals(message.getMsgId())) {
            if (!TextUtils.isEmpty(((ChatMessage) message.getData()).sender)) {
                if (!((ChatMessage) message.getData()).sender.equals(DataCache.getInstance().getCurrentSession().id)) {
                    isReturnActivity = false;
                    finish();
                }
            }
        } else if (EventMessage.MsgId.enumCallStatue.equals(message.getMsgId())) {
            if (initiativeCallingLayout.getVisibility() == View.VISIBLE) {
                initiativeHangUpButton.performClick();
            } else if (passiveCallingLayout.getVisibility() == View.VISIBLE) {
                passiveHangUpButton.performClick();
            } else if (videoChattingLayout.getVisibility() == View.VISIBLE) {
                hangUpButton.performClick();
            }
        } else if (EventMessage.MsgId.enumOperatorEndChat.equals(message.getMsgId())) {
            // The call ends only when sender equals the current session guid and idText is not
            // this visitor's guid. sender and idText are dereferenced, so both must be non-null.
            ChatMessage chatMessage = (ChatMessage) message.getData();
            if (chatMessage.sender.equals(DataCache.getInstance().getCurrentSession().guid)) {
                if (!chatMessage.idText.equals(application.visitorGuid)) {
                    if (initiativeCallingLayout.getVisibility() == View.VISIBLE) {
                        initiativeHangUpButton.performClick();
                    } else if (passiveCallingLayout.getVisibility() == View.VISIBLE) {
                        passiveHangUpButton.performClick();
                    } else if (videoChattingLayout.getVisibility() == View.VISIBLE) {
                        hangUpButton.performClick();
                    }
                }
            }
        }
    }

    private void onSwitchCameraClick(View v) {
        switchCamera();
    }

    /**
     * Must run after onCreate has set chat and inflated the layout. It builds, in order, the
     * renderers, the button handlers, the float window and the WebRTC pipeline, and the accept
     * paths depend on the peerConnection it leaves in the field.
     */
    private void initViews() {
        chronometer = findViewById(R.id.chronometer);
        smallButton = findViewById(com.livehelp100.livechat.R.id.iv_video_chatting_small);
        hangUpButton = findViewById(com.livehelp100.livechat.R.id.iv_video_chatting_off);
        switchCameraButton = findViewById(com.livehelp100.livechat.R.id.iv_video_chatting_change);
        initiativeSmallButton = findViewById(com.livehelp100.livechat.R.id.iv_calling_initiative_small);
        initiativeHangUpButton = findViewById(com.livehelp100.livechat.R.id.iv_calling_initiative_off);
        passiveSmallButton = findViewById(com.livehelp100.livechat.R.id.iv_calling_passive_small);
        passiveHangUpButton = findViewById(com.livehelp100.livechat.R.id.iv_calling_passive_off);
        passiveAcceptButton = findViewById(com.livehelp100.livechat.R.id.iv_calling_passive_on);
        localRenderer = (SurfaceViewRenderer) findViewById(com.livehelp100.livechat.R.id.localVideoView);
        remoteRenderer = (SurfaceViewRenderer) findViewById(com.livehelp100.livechat.R.id.remoteVideoView);

        //local svr
        localRenderer.setMirror(true);
        localRenderer.init(mEglBase.getEglBaseContext(), null);
        localRenderer.setZOrderMediaOverlay(true);
        localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        localRenderer.setEnableHardwareScaler(false /* enabled */);
        //remote svr
        remoteRenderer.setMirror(false);
        remoteRenderer.init(mEglBase.getEglBaseContext(), null);
        remoteRenderer.setZOrderMediaOverlay(true);
        remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT, RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        remoteRenderer.setEnableHardwareScaler(false /* enabled */);

        //buttons initiativ & passive
        {
            // Finishes only. The stopVideoChat and endVideoChat notifications are sent from
            // onDestroy.
            hangUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    isReturnActivity = false;
                    ChatVideoActivity.this.finish();
                }
            });
            // Sends cancelVideoChatRequest before finishing; onDestroy then also sends the stop
            // and end calls.
            initiativeHangUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chatManager.cancelVideoChatRequest(chat.getChatId(), chat.getChatGuid(), "", new MessageText());
                    isReturnActivity = false;
                    ChatVideoActivity.this.finish();
                }
            });
            // Sends refuseVideoChat for the incoming call before finishing.
            passiveHangUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chatManager.refuseVideoChat(chat.getChatId(), chat.getChatGuid(), "", new MessageText());
                    isReturnActivity = false;
                    ChatVideoActivity.this.finish();
                }
            });
            // Accept order: notify the server, start signaling on the existing peer connection,
            // switch to the in-call page, stop the ring and vibration, start the timer.
            passiveAcceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chatManager.acceptVideoChat(chat.getChatId(), chat.getChatGuid(), "", new MessageText());
                    SignalingManager.getInstance().init(ChatVideoActivity.this, chat.getRealChatGuid(), peerConnection, iceServers);
                    //ui changes
                    passiveCallingLayout.setVisibility(View.GONE);
                    initiativeCallingLayout.setVisibility(View.GONE);
                    videoChattingLayout.setVisibility(View.VISIBLE);
                    //release sound
                    try {
                        if (soundPool != null && streamId != -1) {
                            soundPool.stop(streamId);
                        }
                    } catch (Exception e) {
                    }
                    //release vibrator
                    if (vibrator != null) {
                        vibrator.cancel();
                    }
                    //paly timing start
                    chronometer.setBase(SystemClock.elapsedRealtime());
                    chronometer.start();
                    //floatwindow
                    if (!FloatChatController.callVisible) {
                        videoCallManager.restoreCallView();
                    }
                }
            });

            switchCameraButton.setOnClickListener(switchCameraListener);
        }

        //about float window
        {
            // The float window is created up front with the shared EGL base, and getFloatWindow is
            // valid only after showVideoFloat. Its touch listener does nothing.
            videoCallManager = new FloatChatController();
            videoCallManager.showVideoFloat(ChatVideoActivity.this, chat , mEglBase);
            floatWindow = videoCallManager.getFloatWindow();
            overlayPermission = new ChatCallback();
            floatWindow.setTouchListener(new FloatTouchListener() {
                @Override
                public void onTouchEvent(MotionEvent motionEvent) {
                }
            });
            // With overlay permission, the remote sink is re-targeted to the float window, the
            // window is shown and the task goes to the back, while the call keeps running.
            // onResume later hides the window and restores the full-screen renderer. Without
            // permission, the user is only offered the settings request and the page stays as it
            // is.
            smallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View decorView = new View(ChatVideoActivity.this);
                    decorView.setBackgroundColor(Color.LTGRAY);
                    if (overlayPermission.hasOverlayPermission(ChatVideoActivity.this)) {
                        videoCallManager.attachRenderer(remoteVideoSink);
                        floatWindow.show();
                        moveTaskToBack(true);
                    } else {
                        new AlertDialog.Builder(ChatVideoActivity.this)
                                .setTitle("Authorization required")
                                .setMessage("Please grant permission to display the floating window over other apps.")
                                .setPositiveButton("Authorize", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        overlayPermission.requestOverlayPermission(ChatVideoActivity.this);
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
            // Same minimize flow as smallButton, from the outgoing ringing page.
            initiativeSmallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View decorView = new View(ChatVideoActivity.this);
                    decorView.setBackgroundColor(Color.LTGRAY);
                    if (overlayPermission.hasOverlayPermission(ChatVideoActivity.this)) {
                        videoCallManager.attachRenderer(remoteVideoSink);
                        floatWindow.show();
                        moveTaskToBack(true);
                    } else {
                        new AlertDialog.Builder(ChatVideoActivity.this)
                                .setTitle("Authorization required")
                                .setMessage("Please grant permission to display the floating window over other apps.")
                                .setPositiveButton("Authorize", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        overlayPermission.requestOverlayPermission(ChatVideoActivity.this);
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
            // Same minimize flow as smallButton, from the incoming ringing page.
            passiveSmallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View decorView = new View(ChatVideoActivity.this);
                    decorView.setBackgroundColor(Color.LTGRAY);
                    if (overlayPermission.hasOverlayPermission(ChatVideoActivity.this)) {
                        videoCallManager.attachRenderer(remoteVideoSink);
                        floatWindow.show();
                        moveTaskToBack(true);
                    } else {
                        new AlertDialog.Builder(ChatVideoActivity.this)
                                .setTitle("Authorization required")
                                .setMessage("Please grant permission to display the floating window over other apps.")
                                .setPositiveButton("Authorize", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        overlayPermission.requestOverlayPermission(ChatVideoActivity.this);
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
        }

        //webrtc setting
        {
            //begin with create a peerconnectionfactory
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                    .builder(getApplicationContext())
                    .setFieldTrials(fieldTrials)
                    .createInitializationOptions());
            // A networkIgnoreMask of 0 means no network adapter type is excluded from ICE.
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            options.networkIgnoreMask = 0;
            // The encoder factory is created with Intel VP8 and H.264 High Profile enabled; both
            // codec factories use the shared EGL context for texture frames.
            mPeerConnectionFactory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(mEglBase.getEglBaseContext()))
                    .setVideoEncoderFactory(new DefaultVideoEncoderFactory(mEglBase.getEglBaseContext(), true, true))
                    .createPeerConnectionFactory();

            //another configuration
            // add some stun Servers
            iceServers = new LinkedList<>();
            iceServers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());

            // add some constraints
            audioConstraints = new MediaConstraints();
            audioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
            audioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
            audioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
            audioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
            audioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("levelControl", "true"));

            //video media
            SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", mEglBase.getEglBaseContext());
            videoCapturer = createCameraCapturer(this);
            // Create a VideoSource instance
            // A device without a camera gives no capturer; the call then sends no video.
            mVideoSource = mPeerConnectionFactory.createVideoSource(videoCapturer != null && videoCapturer.isScreencast());
            if (videoCapturer != null) {
                videoCapturer.initialize(surfaceTextureHelper, getApplicationContext(), mVideoSource.getCapturerObserver());
                // Requests 540x960 portrait capture at 15 fps; the camera layer picks the nearest
                // format it supports.
                videoCapturer.startCapture(540, 960, 15);
            }
            //create VideoTrack
            localVideoSink.setTarget(localRenderer);
            mVideoTrack = mPeerConnectionFactory.createVideoTrack("videtrack", mVideoSource);
            mVideoTrack.addSink(localVideoSink);
            mVideoTrack.setEnabled(true);

            // Set now so that frames from a remote track attached later in onAddStream have
            // somewhere to go.
            remoteVideoSink.setTarget(remoteRenderer);

            //audio media
            mAudioSource = mPeerConnectionFactory.createAudioSource(new MediaConstraints());
            mAudioTrack = mPeerConnectionFactory.createAudioTrack("audiotrack", mAudioSource);

            //set up connection
            MediaConstraints mConstraints = new MediaConstraints();
            mConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
            mConstraints.optional.add(new MediaConstraints.KeyValuePair("RtpDataChannels", "true"));

            mConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
            // MAXBUNDLE with RTCP mux REQUIRE puts all media on one transport. GATHER_CONTINUALLY
            // keeps producing candidates after network changes, and each one goes through
            // onIceCandidate.
            PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
            rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
            rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
            rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
            // Use ECDSA encryption.
            rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
            // The observer is stored in customPeerConnectionObserver in the same expression that
            // creates the connection.
            peerConnection = mPeerConnectionFactory.createPeerConnection(rtcConfig, mConstraints, customPeerConnectionObserver = new PeerConnectionObserver("localPeerCreation") {
                @Override
                public void onAddStream(MediaStream mediaStream) {
                    super.onAddStream(mediaStream);
                    if (mediaStream.videoTracks.size() > 0) {
                        VideoTrack remoteTrack = mediaStream.videoTracks.get(0);
                        remoteTrack.setEnabled(true);
                        remoteTrack.addSink(remoteVideoSink);
                    }
                }

                @Override
                public void onIceCandidate(IceCandidate iceCandidate) {
                    super.onIceCandidate(iceCandidate);
                    Log.e("GlobalBean", JSON.toJSONString(iceCandidate));
                    // 发送给对方
                    JSONObject signal = new JSONObject();
                    JSONObject candidate = JSON.parseObject(JSON.toJSONString(iceCandidate));
                    candidate.put("candidate", candidate.getString("sdp"));
                    candidate.remove("sdp");
                    signal.put("candidate", candidate);
                    SignalingManager.getInstance().sendMessage(JSON.toJSONString(signal));
                }

                @Override
                public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                    super.onIceConnectionChange(iceConnectionState);
                    if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
                        ChatEventBus.getInstance().post(new EventMessage().setMsgId(EventMessage.MsgId.enumSystemVideoChatConnected));
                    }
                }
            });
            // One local stream carries both the camera track and the microphone track.
            mMediaStream = mPeerConnectionFactory.createLocalMediaStream("localstream");
            mMediaStream.addTrack(mVideoTrack);
            mMediaStream.addTrack(mAudioTrack);
            peerConnection.addStream(mMediaStream);
            // This runs after onCreate has set ringtone mode, so in-call earpiece mode applies
            // next. When ringing is enabled, the 300 ms delayed playIncomingSound switches back to
            // ringtone mode with speakerphone on.
            callAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            callAudioManager.setMode(AudioManager.MODE_IN_CALL);
            callAudioManager.setSpeakerphoneOn(false);
        }
    }

    /**
     * Removing the pending 0x1001 before posting keeps at most one timeout in flight, even though
     * both onResume and the handler itself call this.
     */
    private void scheduleTimeout() {
        timeoutHandler.removeMessages(0x1001);
        timeoutHandler.sendEmptyMessageDelayed(0x1001, 10 * 1000);
    }

    /**
     * headset plug/unplug stuff
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                if (intent.getIntExtra("state", 0) == 0) {
                    am.setSpeakerphoneOn(true);
                } else if (intent.getIntExtra("state", 0) == 1) {
                    am.setSpeakerphoneOn(false);
                }
            }
        }
    }

    /**
     * Called from onCreate; onDestroy unregisters the receiver when this field is non-null.
     */
    private void registerHeadsetReceiver() {
        headsetReceiver = new HeadsetPlugReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);
    }

    /**
     * createCameraCapturer only returns CameraVideoCapturer instances, so any non-null capturer
     * passes the type check. A null capturer fails instanceof and only logs. The null handler
     * means no completion callback.
     */
    private void switchCamera() {
        if (videoCapturer instanceof CameraVideoCapturer) {
            if (videoCapturer == null) {
                return;
            }
            Log.d(TAG, "Switch camera");
            CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) videoCapturer;
            cameraVideoCapturer.switchCamera(null);
        } else {
            Log.d(TAG, "Will not switch camera, video caputurer is not a camera");
        }
    }

    /**
     * Static, with a weak reference, so a pending delayed message does not keep a finished
     * activity alive. If the activity is already collected, the message is dropped.
     */
    private static class HideHandler extends Handler {
        private WeakReference activityRef;

        public HideHandler(ChatVideoActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ChatVideoActivity activity = (ChatVideoActivity) this.activityRef.get();
            if (activity != null) {
                activity.hide();
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Does nothing when the ringer is silent. The vibrator service is fetched lazily and any
     * running pattern is cancelled first. Android treats the first value as the delay before
     * vibrating, so this gives 800 ms off, 50 ms on, 400 ms off, 30 ms on, 1280 ms in total.
     */
    private void vibratePattern() {
        AudioManager audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return;
        }
        if (vibrator == null) {
            vibrator = (Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (vibrator != null) {
            vibrator.cancel();
            long pattern[] = {800, 50, 400, 30}; //  间隔毫秒
            vibrator.vibrate(pattern, -1);        // -1 表示不重复
        }
    }

    //播放语音提醒
    protected int playIncomingSound() {
        int result = -1;
        try {
            audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            audioManager.getStreamVolume(AudioManager.STREAM_RING);
            audioManager.setMode(AudioManager.MODE_RINGTONE);
            audioManager.setSpeakerphoneOn(true);
            float volume = 0.3f;
            result = soundPool.play(soundId, volume, volume, 1, -1, 1f);
        } catch (Exception ex) {
            result = -1;
        }
        return result;
    }

    /**
     * Order matters here. The chat is read and validated before any view is touched, fieldTrials
     * is assembled before initViews, the layouts are found before the page is chosen, and
     * showControls runs last because it uses buttons bound in initViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatsMainActivity = ChatsMainActivity.getInstance();
        setContentView(com.livehelp100.livechat.R.layout.chat_video);
        chatManager = ChatManager.getInstance();
        // get data--
        if (KeyValueStore.getInstance().get("chat") != null) {
            // newInstance stores both keys together. Removing them afterwards means a later launch
            // that skips newInstance finds no chat and finishes.
            this.chat = (Chat) KeyValueStore.getInstance().get("chat");
            this.type = (int) KeyValueStore.getInstance().get("type");
            KeyValueStore.getInstance().remove("chat");
            KeyValueStore.getInstance().remove("type");
        }
        //logical judicement
        if (chat == null) {
            Toast.makeText(this, "Data Error, please retry!", Toast.LENGTH_SHORT).show();
            isReturnActivity = false;
            finish();
            return;
        }
        //ruler setting
        fieldTrials += flexFecFieldTrial;
        fieldTrials += vp8FieldTrial;
        fieldTrials += audioFieldTrial;
        soundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);
        soundId = soundPool.load(this, com.livehelp100.livechat.R.raw.incoming_audiovideo_chat, 1);
        //delay 0.3s then start shake or play music
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (application.soundMap.get("sound_chat_audio_video_in") != null && application.soundMap.get("sound_chat_audio_video_in")) {
                    streamId = playIncomingSound();
                }
                if (application.soundMap.get("shake_chat_audio_video_in") != null && application.soundMap.get("shake_chat_audio_video_in")) {
                    vibratePattern();
                }
            }
        }, 300);
        // Ringtone mode with speakerphone for the ringing phase; initViews switches to in-call
        // mode shortly after.
        audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        audioManager.setSpeakerphoneOn(true);
        //get component
        videoChattingLayout = (ConstraintLayout) findViewById(com.livehelp100.livechat.R.id.layout_video_chatting);
        initiativeCallingLayout = (ConstraintLayout) findViewById(com.livehelp100.livechat.R.id.layout_video_calling_initiative);
        passiveCallingLayout = (ConstraintLayout) findViewById(com.livehelp100.livechat.R.id.layout_video_calling_passive);

        loadingImage = (ImageView) findViewById(com.livehelp100.livechat.R.id.iv_loading_animation);
        loadingAnimation = AnimationUtils.loadAnimation(this, com.livehelp100.livechat.R.anim.loading_rotate_repeat);
        loadingImage.startAnimation(loadingAnimation);
        initiativeIcon = (CircleImageView) findViewById(com.livehelp100.livechat.R.id.iv_calling_initiative_icon);
        passiveIcon = (CircleImageView) findViewById(com.livehelp100.livechat.R.id.iv_calling_passive_icon);
        chattingNameText = (TextView) findViewById(com.livehelp100.livechat.R.id.tv_calling_chatting_name);
        initiativeNameText = (TextView) findViewById(com.livehelp100.livechat.R.id.tv_calling_initiative_name);
        passiveNameText = (TextView) findViewById(com.livehelp100.livechat.R.id.tv_calling_passive_name);
        chattingNameText.setText(chat.getName());
        initiativeNameText.setText(chat.getName());
        passiveNameText.setText(chat.getName());
        //show correct page
        if (this.type == 1) {
            initiativeCallingLayout.setVisibility(View.GONE);
            passiveCallingLayout.setVisibility(View.VISIBLE);
            videoChattingLayout.setVisibility(View.GONE);
        } else {
            initiativeCallingLayout.setVisibility(View.VISIBLE);
            passiveCallingLayout.setVisibility(View.GONE);
            videoChattingLayout.setVisibility(View.GONE);
        }
        //headset changed
        registerHeadsetReceiver();
        initViews();
        showControls();
    }


    /**
     * Teardown order: server stop notice, signaling release, pending handler messages, receiver,
     * server end notice, ring and sound pool, audio mode, float window. WebRTC objects follow from
     * capturer to factory, then the static tracer shutdown.
     */
    @Override
    protected void onDestroy() {
        if (chat != null) {
            chatManager.stopVideoChat(chat.getChatId(), chat.getChatGuid(), "", new MessageText());
        }
        SignalingManager.getInstance();
        SignalingManager.release();
        hideHandler.removeMessages(0);
        timeoutHandler.removeMessages(0x1001);
        isReturnActivity = false;
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        //release custom receiver
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
        }
        //un archive chat
        if (chat != null) {
            chatManager.endVideoChat(chat.getChatId(), chat.getChatGuid(), "", new MessageText());
        }
        //try to stop sound
        try {
            if (soundPool != null && streamId != -1) {
                soundPool.stop(streamId);
            }
        } catch (Exception e) {
        }
        //stop sound

        if (soundPool != null) {
            soundPool.release();
        }
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setMicrophoneMute(false);
        }
        // The float window is hidden and detached, whether it is showing or was hidden by onResume.
        if (floatWindow != null) {
            floatWindow.hide();
            floatWindow.remove();
        }
        // Reset so that the next call's accept path starts from a known flag value.
        FloatChatController.callVisible = false;
        //about webrtc
        if (videoCapturer != null) {
            try {
                // stopCapture is declared to throw InterruptedException; dispose must come after
                // the capture has stopped.
                videoCapturer.stopCapture();
                videoCapturer.dispose();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        videoCapturer = null;
        if (localRenderer != null) {
            localRenderer.release();
        }
        if (remoteRenderer != null) {
            remoteRenderer.release();
        }
        if (mVideoSource != null) {
            mVideoSource.dispose();
        }
        localVideoSink = null;
        remoteVideoSink = null;
        if (mEglBase != null) {
            mEglBase.release();
        }
        if (peerConnection != null) {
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

    /**
     * A back key-down never falls through to the default handling. With overlay permission it
     * minimises to the float window, like smallButton, and the event is consumed. Without
     * permission it shows the authorisation dialog and returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (overlayPermission.hasOverlayPermission(ChatVideoActivity.this)) {
                videoCallManager.attachRenderer(remoteVideoSink);
                floatWindow.show();
                moveTaskToBack(true);
                return true;
            } else {
                new AlertDialog.Builder(ChatVideoActivity.this)
                        .setTitle("Authorization required")
                        .setMessage("Please grant permission to display the floating window over other apps.")
                        .setPositiveButton("Authorize", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                overlayPermission.requestOverlayPermission(ChatVideoActivity.this);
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
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
    }

    /**
     * Coming back from the float window: the window is hidden and the remote sink goes back to the
     * full-screen renderer. Then the 10 s timeout loop is re-armed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
        application.isBackground = false;
        if (floatWindow != null && floatWindow.isShowing()) {
            floatWindow.hide();
            remoteVideoSink.setTarget(remoteRenderer);
        }
        scheduleTimeout();
    }

    //视频轨道
    public VideoTrack mVideoTrack;


    /**
     * Every finish path sets this back to false before the activity goes away.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isReturnActivity = true;
    }
}
