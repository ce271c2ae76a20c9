// Stand-in for the org.webrtc class the app names this way (calls-libs.md 3.1): it stands for the root EGL context's
// factory, so its one static method returns EglBase.create(). The names are kept as the app gives them.
package org.webrtc;

public class OoooOu19fOoooOu2e1u19f_2 {

	public static EglBase oOoooĚoOoooюĚ() {
		return EglBase.create();
	}
}
