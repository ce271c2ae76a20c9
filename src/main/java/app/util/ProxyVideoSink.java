/*
 * Forwards WebRTC video frames to a target that can be swapped or cleared at any time. Frames
 * arriving while the target is null are dropped.
 */
package app.util;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class ProxyVideoSink implements VideoSink {
    private VideoSink target;

  @Override
  synchronized public void onFrame(VideoFrame frame) {
    if (target == null) {
      return;
    }

    target.onFrame(frame);
  }

  synchronized public void setTarget(VideoSink target) {
    this.target = target;
  }
}
