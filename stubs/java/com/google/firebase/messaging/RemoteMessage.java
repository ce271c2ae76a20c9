// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging is served only as an AAR).
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    /**
     * Takes a map; the library's constructor takes a Bundle.
     */
    public RemoteMessage(Map<String, String> data) {
        this.data = data != null ? data : new HashMap<String, String>();
    }

    public Map<String, String> getData() {
        return data;
    }
}
