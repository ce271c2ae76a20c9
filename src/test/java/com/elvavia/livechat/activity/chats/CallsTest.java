/*
 * Exercises audio and video calls between the logged-in operator and visitor v1 through the real
 * call screens. The visitor side requests and answers calls on the stub chat server, and a
 * Signaling.Peer plays the visitor's browser on the WebRTC relay. The tests wait for the app's
 * command codes to reach the server. Call screens are built from the intents the app starts and
 * kept in screens: close removes a screen the test ends itself, and closeScreens destroys the rest
 * newest first. Every test starts with chatting, which grants camera and microphone, logs in on
 * generation X2 and takes v1's chat.
 */
package com.elvavia.livechat.activity.chats;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.livehelp100.livechat.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import PelsaNia.MessageText;
import app.cache.ChatManager;
import app.evronex.FloatChatController;
import app.util.SignalingManager;
import livechat.stub.Generation;
import livechat.stub.Signaling;
import livechat.stub.VisitorSide;

import android.app.Instrumentation;

import org.java_websocket.client.WebSocketClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.webrtc.SurfaceViewRenderer;

/**
 * The call jobs through the app's screens against the stub server: alice is logged in with visitor v1's chat taken;
 * the visitor asks for and answers calls on the chat server, and its browser talks WebRTC signaling through the relay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActionsTestBase.TabHostShadow.class)
public class CallsTest extends ActionsTestBase {
	/**
	 * The CRLF line ends are written as backslash pairs because the SDP is placed inside a JSON
	 * string; VIDEO is AUDIO plus a video section.
	 */
	private static final String AUDIO = "v=0\\r\\nm=audio 9 UDP/TLS/RTP/SAVPF 111\\r\\n";
	private static final String VIDEO = AUDIO + "m=video 9 UDP/TLS/RTP/SAVPF 96\\r\\n";
	/**
	 * The candidate message the visitor's browser sends after the offer and answer.
	 */
	private static final String CANDIDATE = "{\"candidate\":{\"sdpMid\":\"audio\",\"sdpMLineIndex\":0,"
			+ "\"candidate\":\"candidate:7 1 udp 2122260223 127.0.0.2 40000 typ host\"}}";

	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private ChatsActivity chats;
	/**
	 * Set by incoming, or by joinSignaling in the outgoing tests; it stays null in tests that
	 * never join the relay.
	 */
	private Signaling.Peer peer;

	@After
	public void closeScreens() {
		// JUnit runs this @After before the base class's tearDown, so the peer and the call
		// screens close before the chat screens close and the server stops.
		if (peer != null) peer.close();
		Collections.reverse(screens);
		for (ActivityController<? extends Activity> c : screens) {
			// Screens the test closed itself have already been removed by close, so they are not
			// destroyed again here.
			c.pause().stop().destroy();
		}
	}

	/** The system's part once a call screen finished: it stops and destroys it. */
	private void close(ActivityController<? extends Activity> c) {
		c.pause().stop().destroy();
		screens.remove(c);
	}

	@Test
	public void incomingAudioRingsAndAnswerConnectsThroughSignaling() {
		ChatAudioActivity call = incoming(ChatAudioActivity.class, true).get();
		assertVisible(call, R.id.layout_audio_calling_passive);
		// Waits up to 3 s for the call screen's soundPool to play the incoming ring resource.
		assertTrue("no ring", until(3000, () -> shadowOf(call.soundPool).wasResourcePlayed(R.raw.incoming_audiovideo_chat)));
		assertTrue(shadowOf(vibrator()).isVibrating());

		call.findViewById(R.id.iv_calling_passive_on).performClick();
		// Waits up to 10 s for command 334, which the tap on the answer button should cause.
		sent(334);
		assertVisible(call, R.id.layout_audio_chatting);
		assertTrue(shadowOf(vibrator()).isCancelled());
		// the signaling server hands out a TURN server before the visitor offers
		assertNotNull(peer.await("{\"start\":1}", 15000));
		// Sends the ICE server list in the relay's message format before the offer.
		peer.send("{\"s\":1,\"p\":1,\"d\":{\"iceServers\":[{\"url\":\"turn:turn.example:3478\",\"username\":\"u\",\"credential\":\"c\"}]}}");
		peer.send(offer(AUDIO));
		// The app's answer must carry an audio section.
		assertTrue(peer.await("\"answer\"", 10000).contains("m=audio"));
		// Both the given TURN server and the STUN fallback must appear in what the app sends over
		// the relay.
		assertNotNull("TURN server not used", peer.await("turn:turn.example:3478", 5000));
		assertNotNull("STUN fallback not used", peer.await("stun:stun.l.google.com:19302", 5000));
	}

	@Test
	public void refuseAndRefuseWhenBusy() {
		chatting();
		app.soundMap.remove("sound_chat_audio_video_in"); // no ring setting: the shake setting alone decides
		v.requestAudio();
		// The ringing screen is built from the start the request caused, waiting up to 20 s.
		ChatAudioActivity call = opened(ChatAudioActivity.class).get();
		assertTrue("no vibration", until(3000, () -> shadowOf(vibrator()).isVibrating()));

		// a second visitor asks while this call screen is on top: refused at once, no second screen
		VisitorSide w = take(s.visitor("v2"));
		// Robolectric's ActivityManager is given a task list whose top activity is the call
		// screen, so the app's check for a call on screen finds one.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = top.baseActivity = new ComponentName(app, ChatAudioActivity.class);
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));
		w.requestAudio();
		// A null callKind means the visitor side has no call pending, so w's request counts as
		// refused.
		assertTrue("not refused", until(15000, () -> w.callKind() == null));
		// v1's call must still be pending after the refusal.
		assertEquals("audio", v.callKind());

		call.findViewById(R.id.iv_calling_passive_off).performClick();
		// Declining finishes the screen at once, within the click.
		assertTrue(call.isFinishing());
		assertTrue(until(15000, () -> v.callKind() == null));
		// Two commands 335 in all: one for w's automatic refusal and one for this tap.
		assertEquals(2, count(335));
	}

	@Test
	public void outgoingAudioVisitorAnswersAndHangUpEndsBothSides() {
		ChatUIActivity ui = chatScreen();
		ui.findViewById(R.id.chat_mobile_operate_btn).performClick();
		// Command 332 must follow the tap on the phone button.
		sent(332);
		ActivityController<ChatAudioActivity> c = opened(ChatAudioActivity.class);
		ChatAudioActivity call = c.get();
		assertVisible(call, R.id.layout_audio_calling_initiative);

		v.acceptCall();
		// Acceptance shows as the switch to the in-call layout.
		assertTrue(until(15000, () -> call.findViewById(R.id.layout_audio_chatting).getVisibility() == View.VISIBLE));
		// the app is in the room first; the visitor joins second and asks it to offer
		assertTrue(until(10000, () -> signalingOpen()));
		peer = v.joinSignaling();
		peer.send("{\"start\":1}");
		assertTrue(peer.await("\"offer\"", 10000).contains("m=audio"));
		peer.send("{\"answer\":{\"type\":\"answer\",\"sdp\":\"" + AUDIO + "\"}}");
		// The candidate goes after the answer, as the browser would send it.
		peer.send(CANDIDATE);

		call.findViewById(R.id.iv_audio_chatting_off).performClick();
		assertTrue(call.isFinishing());
		// The screen is destroyed before waiting for commands, as the system would do once it
		// finished.
		close(c);
		sent(336);
		// Both 336 and 343 are expected after the hang-up.
		sent(343);
		assertTrue(until(10000, () -> v.callKind() == null));
	}

	@Test
	public void callScreenClosesWhenTheChatEndsOrAnotherDeviceAnswers() {
		ActivityController<ChatAudioActivity> c = incoming(ChatAudioActivity.class, true);
		c.get().findViewById(R.id.iv_calling_passive_on).performClick();
		sent(334);
		// until returns false on timeout, so this passes only if the screen is still open 4 s
		// after its own answer.
		assertFalse("closed by its own answer", until(4000, () -> c.get().isFinishing()));
		// alice ends the chat on another device: the running call hangs up
		v.post(106, "Alice has ended the chat.", s.operator("alice@example.com").id);
		assertTrue("call not hung up", until(10000, () -> c.get().isFinishing()));
		close(c);
		sent(336);

		// the visitor asks again and another device of alice answers first: the ringing screen closes
		v.requestAudio();
		ActivityController<ChatAudioActivity> again = opened(ChatAudioActivity.class);
		// Command 334 posted with another device as sender.
		v.post(334, "", "other-device");
		assertTrue("still ringing", until(10000, () -> again.get().isFinishing()));
	}

	@Test
	public void incomingVideoConnectsAndSwitchesCamera() {
		CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
		// Camera 0 faces front and camera 1 faces back.
		shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_FRONT));
		shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_BACK));
		// audio false makes the visitor request video.
		ChatVideoActivity call = incoming(ChatVideoActivity.class, false).get();
		assertVisible(call, R.id.layout_video_calling_passive);
		assertVisible(call, R.id.iv_loading_animation);

		call.findViewById(R.id.iv_calling_passive_on).performClick();
		// Command 322 must follow the answer tap on a video call.
		sent(322);
		connect(VIDEO);
		assertTrue("spinner shown", until(10000, () -> call.findViewById(R.id.iv_loading_animation).getVisibility() == View.GONE));
		SurfaceViewRenderer local = call.findViewById(R.id.localVideoView);
		SurfaceViewRenderer remote = call.findViewById(R.id.remoteVideoView);
		// Both renderers must have drawn frames before the rotation is read.
		assertTrue(until(5000, () -> remote.getFramesRendered() > 0 && local.getFramesRendered() > 0));
		assertEquals(270, local.getLastFrame().getRotation()); // front camera first

		// The tap on the screen shows the call controls, which the next check expects.
		tapScreen(call);
		View switchCamera = call.findViewById(R.id.iv_video_chatting_change);
		assertEquals(View.VISIBLE, switchCamera.getVisibility());
		switchCamera.performClick();
		assertTrue("camera not switched", until(5000, () -> local.getLastFrame().getRotation() == 90));
	}

	@Test
	public void outgoingVideoWithoutCameraConnectsAndEnds() {
		// No cameras are added in this test, so the video call runs without one.
		ChatUIActivity ui = chatScreen();
		ui.findViewById(R.id.chat_video_operate_btn).performClick();
		sent(320);
		ActivityController<ChatVideoActivity> c = opened(ChatVideoActivity.class);
		ChatVideoActivity call = c.get();
		assertVisible(call, R.id.layout_video_calling_initiative);

		v.acceptCall();
		assertTrue(until(15000, () -> call.findViewById(R.id.layout_video_chatting).getVisibility() == View.VISIBLE));
		assertTrue(until(10000, () -> signalingOpen()));
		peer = v.joinSignaling();
		peer.send("{\"start\":1}");
		assertNotNull(peer.await("\"offer\"", 10000));
		peer.send("{\"answer\":{\"type\":\"answer\",\"sdp\":\"" + VIDEO + "\"}}");
		peer.send(CANDIDATE);
		assertTrue(until(10000, () -> call.findViewById(R.id.iv_loading_animation).getVisibility() == View.GONE));
		tapScreen(call);
		call.findViewById(R.id.iv_video_chatting_change).performClick(); // nothing to switch

		call.findViewById(R.id.iv_video_chatting_off).performClick();
		close(c);
		sent(324);
		// Both 324 and 331 are expected after hanging up a video call.
		sent(331);
		assertTrue(until(10000, () -> v.callKind() == null));
	}

	@Test
	public void minimiseToFloatRestoreAndReturnToFront() {
		ActivityController<ChatAudioActivity> c = incoming(ChatAudioActivity.class, true);
		ChatAudioActivity call = c.get();
		call.findViewById(R.id.iv_calling_passive_on).performClick();

		// without the overlay permission the screen asks for it
		call.findViewById(R.id.iv_audio_chatting_small).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the posted work that starts the settings screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());

		ShadowSettings.setCanDrawOverlays(true);
		call.findViewById(R.id.iv_audio_chatting_small).performClick();
		assertTrue(FloatChatController.floatShown);
		assertTrue(shadowOf(call).isTaskMovedToBack());
		// The system stops the screen once its task has moved to the back.
		c.pause().stop();
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(call.getWindowManager())).getViews();
		// The float is the last view added to the window manager.
		View flt = windows.get(windows.size() - 1);
		assertEquals(View.VISIBLE, flt.findViewById(R.id.layout_chat_main).getVisibility()); // in-call look
		// Measured against a 1080 by 1920 px limit.
		flt.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
		// At least 96 dp in pixels: 96 px at density 1.0, 192 px at density 2.0.
		assertTrue("float too small", flt.getMeasuredWidth() >= 96 * app.getResources().getDisplayMetrics().density);
		assertEquals("content not as wide as the float", flt.getMeasuredWidth(), flt.findViewById(R.id.layout_chat_main).getMeasuredWidth());
		flt.findViewById(R.id.layout_chat_main).performClick();
		c.restart().resume(); // the system brings the call's task to the front
		assertFalse(FloatChatController.floatShown);
		assertEquals(View.GONE, flt.getVisibility());

		// the user leaves the app (no float); the main screen brings the call back when the app returns
		c.pause().stop();
		// The main screen's controller belongs to the base class, so Instrumentation drives its
		// stop, restart and start directly, as when the app goes to the background and comes back.
		new Instrumentation().callActivityOnStop(main);
		new Instrumentation().callActivityOnRestart(main);
		new Instrumentation().callActivityOnStart(main);
		// The start the main screen makes on returning must name the call screen.
		Intent back = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatAudioActivity.class.getName(), back.getComponent().getClassName());
		c.destroy();
		// Removed so closeScreens does not destroy it a second time.
		screens.remove(c);
		// Destroying the call screen must detach the float window.
		assertFalse("float window still attached",
				((ShadowWindowManagerImpl) Shadow.extract(call.getWindowManager())).getViews().contains(flt));
	}

	@Test
	public void headsetPluggedRoutesToEarpiece() {
		ChatAudioActivity call = incoming(ChatAudioActivity.class, true).get();
		call.findViewById(R.id.iv_calling_passive_on).performClick();
		AudioManager audio = app.getSystemService(AudioManager.class);
		// Headset state 0 must turn the speakerphone on; state 1 must turn it off.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		assertTrue(until(2000, audio::isSpeakerphoneOn));
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		assertTrue(until(2000, () -> !audio.isSpeakerphoneOn()));
	}

	@Test
	public void phoneRingingHangsUpTheCall() {
		ActivityController<ChatAudioActivity> c = incoming(ChatAudioActivity.class, true);
		c.get().findViewById(R.id.iv_calling_passive_on).performClick();
		sent(334);
		// The call state is set before the broadcast, so the receiver reads ringing.
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		assertTrue("call not hung up", until(5000, () -> c.get().isFinishing()));
		close(c);
		sent(336);
	}

	/** alice logged in on the main screen with the chats list, visitor v1's chat taken. */
	private void chatting() {
		// Granted before login, so the screens find camera and microphone allowed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO");
		loggedIn(Generation.X2);
		chats = open(ChatsActivity.class);
		v = take(s.visitor("v1"));
	}

	/** The chat screen of v1's chat, opened from the chat list. */
	private ChatUIActivity chatScreen() {
		chatting();
		ListView list = chats.findViewById(R.id.chats_listview);
		assertTrue(until(20000, () -> list.getAdapter().getCount() > 0));
		// tap reaches the item listener only when the first row is enabled.
		tap(list, 0);
		// ChatUIActivity is in the chats package, so open gives it the host as parent.
		return open(ChatUIActivity.class);
	}

	/** The visitor asks for a call with its browser in the signaling room; the call screen opens ringing. */
	private <T extends Activity> ActivityController<T> incoming(Class<T> screen, boolean audio) {
		chatting();
		// The peer joins before the request, so it is in the room when the app joins.
		peer = v.joinSignaling();
		if (audio) v.requestAudio();
		else v.requestVideo();
		return opened(screen);
	}

	/** The visitor's browser offers once the app asks, then sends a candidate. */
	private void connect(String sdp) {
		assertNotNull(peer.await("{\"start\":1}", 15000));
		peer.send(offer(sdp));
		assertNotNull(peer.await("\"answer\"", 10000));
		peer.send(CANDIDATE);
	}

	private VisitorSide take(VisitorSide w) {
		w.requestChat("Hello");
		assertTrue(until(20000, () -> app.getVisitor(w.guid) != null));
		ChatManager.getInstance().acceptChat(w.id, w.guid, new MessageText());
		// The chat may be stored under either key.
		assertTrue(until(20000, () -> app.getChat(w.chatGuid()) != null || app.getChatByRealChatGuid(w.chatGuid()) != null));
		return w;
	}

	/** Opens the screen of this class the app started (Robolectric only records the start). */
	private <T extends Activity> ActivityController<T> opened(Class<T> cls) {
		Intent[] found = new Intent[1];
		assertTrue(cls.getSimpleName() + " not started", until(20000, () -> {
			for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
				// Drains every start and keeps the last matching one, so an earlier start of the
				// same class is dropped.
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
			}
			return found[0] != null;
		}));
		// Built from the started intent, so its extras reach the screen, and added to screens for
		// closeScreens.
		ActivityController<T> c = Robolectric.buildActivity(cls, found[0]).setup();
		screens.add(c);
		return c;
	}

	private static boolean signalingOpen() {
		WebSocketClient socket = SignalingManager.getInstance().socketClient;
		return socket != null && socket.isOpen();
	}

	private int count(int code) {
		// Counts every command with this code that the stub recorded, not only the last one.
		return (int) s.commands().stream().filter(cmd -> cmd.code == code).count();
	}

	private Vibrator vibrator() {
		return app.getSystemService(Vibrator.class);
	}

	private static void assertVisible(Activity a, int id) {
		assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
	}

	private static void tapScreen(Activity a) {
		// A single down event at (10, 10); the test then expects the switch-camera button to be
		// visible.
		a.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	private static String offer(String sdp) {
		// The sdp is inserted as it is, so it must already be escaped for JSON, as AUDIO and VIDEO
		// are.
		return "{\"offer\":{\"type\":\"offer\",\"sdp\":\"" + sdp + "\"}}";
	}

	private static CameraCharacteristics camera(int facing) {
		// Characteristics with only the lens facing set, which is the only value these tests use
		// to tell the cameras apart.
		CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
		return c;
	}
}
