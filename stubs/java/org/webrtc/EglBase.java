// Stand-in for org.webrtc.EglBase (WebRTC ships only as an Android AAR with native code); only the members the app calls.
package org.webrtc;

public interface EglBase {

	interface Context {
	}

	static EglBase create() {
		// Creates no real EGL context, unlike the library.
		final Context context = new Context() {
		};
		return new EglBase() {
			@Override
			public Context getEglBaseContext() {
				return context;
			}

			@Override
			public void release() {
			}
		};
	}

	Context getEglBaseContext();

	void release();
}
