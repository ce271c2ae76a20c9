package app.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.elvavia.livechat.NewProcess;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import livechat.stub.Generation;
import livechat.stub.StubServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * The chat server's version answer decides the server generation the login goes on with
 * (X: "8.0..." -> not X2, 9 or later, X).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stub server
public class VersionCheckerTest {
    @Rule public final NewProcess newProcess = new NewProcess();
    private StubServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void xServerAnswersXGeneration() throws Exception {
        server = StubServer.start(Generation.X);
        final BlockingQueue<boolean[]> result = new ArrayBlockingQueue<>(1);
        new VersionChecker(new FlagsCallback() {
            @Override
            public void onFlagsUpdated(boolean isX2, boolean is9OrLater, boolean isX, String version) {
                result.add(new boolean[] {isX2, is9OrLater, isX});
            }
        }).checkVersion(server.base(), server.base(), true);
        boolean[] flags = result.poll(10, TimeUnit.SECONDS);
        assertArrayEquals(new boolean[] {false, true, true}, flags);
        assertTrue(server.requests().toString(), server.requests().toString().toLowerCase()
                .contains("getlivechatproductversion"));
    }
}
