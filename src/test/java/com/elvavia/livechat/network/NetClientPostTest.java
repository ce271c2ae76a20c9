/*
 * Starts the stub HTTPS server and posts a wrong current password to its change-expired-password
 * endpoint through NetClientPost. It then waits on a one-slot queue for whichever listener method
 * fires first. The network thread fills the queue and the test thread reads it. The @After method
 * stops the server even when an assertion fails.
 */
package com.elvavia.livechat.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvavia.livechat.NewProcess;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import livechat.stub.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * A refused POST reaches onResponse with the HTTP status and the server's body (the change-password
 * screen reads "message" from it); onMessage is not called.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stub server
public class NetClientPostTest {
    @Rule public final NewProcess newProcess = new NewProcess();
    private StubServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void refusedPostGivesStatusAndBody() throws Exception {
        server = StubServer.start();
        JSONObject body = new JSONObject().put("siteId", 1001).put("email", "alice@example.com")
                .put("currentPassword", "wrong-password").put("password", "Another#2025");
        // Capacity 1: the first callback fills the queue, and a second add would throw
        // IllegalStateException on the network thread instead of blocking.
        final BlockingQueue<Object[]> result = new ArrayBlockingQueue<>(1);
        new NetClientPost(server.base() + "/api/global/CurrentAgent/changeExpiredPassword?siteId=1001",
                body.toString(), true, new MessageListener() {
            @Override
            public void onMessage(String message) {
                // If this path runs, r[1] holds a String, so the status check below fails instead
                // of passing silently.
                result.add(new Object[] {"onMessage", message});
            }

            @Override
            public void onResponse(String text, int status, String errorBody) {
                result.add(new Object[] {text, status, errorBody});
            }
        }).start();
        // With no callback within 10 seconds, poll returns null and r[1] throws
        // NullPointerException, failing the test.
        Object[] r = result.poll(10, TimeUnit.SECONDS);
        assertEquals(400, r[1]);
        // The text given to onResponse must mention the status; passing it as the message shows
        // the text when the check fails.
        assertTrue(String.valueOf(r[0]), String.valueOf(r[0]).contains("400"));
        // errorBody must be the server's raw JSON body, so that its message field can be parsed
        // out.
        assertEquals("The current password is not right.", new JSONObject((String) r[2]).getString("message"));
    }
}
