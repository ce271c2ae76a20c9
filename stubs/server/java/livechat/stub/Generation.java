package livechat.stub;

/**
 * Stub server (stand-in of the app's servers for tests and the start): the server generation the
 * version check answers, chosen when the server is created.
 */
public enum Generation {
	/** chat server older than 9: the version check answers "unsupported request" */
	LEGACY("Unsupported request", 90),
	/** chat server 9 or later, not X */
	V9("7.0.12", 90),
	/** X */
	X("8.0.5", 95),
	/** X2, the newest */
	X2("10.2.1", 110);

	final String versionText;
	/** the site version the OneVue router hands out (below 100 makes the app use the OPS router) */
	final int routerVersion;

	Generation(String versionText, int routerVersion) {
		this.versionText = versionText;
		this.routerVersion = routerVersion;
	}

	boolean is9OrLater() {
		return this != LEGACY;
	}
}
