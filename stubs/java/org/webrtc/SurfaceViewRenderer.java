// Stand-in for org.webrtc.SurfaceViewRenderer (WebRTC ships only as an Android AAR with native code): a plain in-process device and
// renderer with only the members the app calls.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** Inflates from layouts; a frame it receives after init and before release counts as rendered. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
	private volatile boolean initialized;
	private volatile int framesRendered;
	private volatile VideoFrame lastFrame;
	private RendererCommon.RendererEvents events;
	private boolean mirror;

	public SurfaceViewRenderer(Context context) {
		super(context);
	}

	public SurfaceViewRenderer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
		if (initialized) {
			throw new IllegalStateException("Already initialized");
		}
		events = rendererEvents;
		initialized = true;
	}

	public void setMirror(boolean mirror) {
		this.mirror = mirror;
	}

	/**
	 * Scaling settings are ignored here.
	 */
	public void setScalingType(RendererCommon.ScalingType scalingType) {
	}

	public void setScalingType(RendererCommon.ScalingType matchOrientation, RendererCommon.ScalingType mismatchOrientation) {
	}

	public void setEnableHardwareScaler(boolean enabled) {
	}

	public void release() {
		initialized = false;
	}

	@Override
	public void onFrame(VideoFrame frame) {
		if (!initialized) {
			return;
		}
		lastFrame = frame;
		// Only the first-frame event fires here; onFrameResolutionChanged is never called, unlike
		// the real renderer, which reports size and rotation changes.
		if (framesRendered++ == 0 && events != null) {
			events.onFirstFrameRendered();
		}
	}

	/** Stand-in only (what a screen would show): frames drawn since init, and the last one. */
	public int getFramesRendered() {
		return framesRendered;
	}

	public VideoFrame getLastFrame() {
		return lastFrame;
	}
}
