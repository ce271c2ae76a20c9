package app.cache;

import static org.junit.Assert.assertEquals;

import com.elvavia.livechat.NewProcess;
import com.elvavia.livechat.activity.GlobalBean;
import com.elvavia.livechat.entity.ChatHistoryPage;
import com.elvavia.livechat.entity.ChatRecord;
import com.elvavia.livechat.entity.LoginInfo;

import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import livechat.stub.StubServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * X2 history search: each ChatHistoryPage becomes one filter {name, operator, value[]}, so only the
 * named visitor's offline messages come back, parsed as offline-message records.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stub server
public class ChatHistoryLoaderTest {
    @Rule public final NewProcess newProcess = new NewProcess();
    private StubServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void offlineSearchReturnsOnlyTheFilteredVisitor() throws Exception {
        server = StubServer.start();
        server.visitor("v1").leaveOfflineMessage("Order", "Where is my parcel?");
        server.visitor("v2").leaveOfflineMessage("Other", "Hallo");
        GlobalBean bean = GlobalBean.getInstance();
        bean.setPortalPath(server.base());

        final BlockingQueue<Object> login = new ArrayBlockingQueue<>(1);
        TokenManager.getInstance().addListener(new TokenListener() {
            @Override
            public void onLoginResult(LoginInfo result) {
                login.add(result);
            }
        });
        TokenManager.getInstance().loginWithPassword("alice@example.com", "Alice#2024", 1001);
        bean.setToken(((LoginInfo) login.poll(10, TimeUnit.SECONDS)).token);

        ChatHistoryPage page = new ChatHistoryPage();
        page.pageToken = "visitorId";
        page.pageCursor = "is";
        page.historyItems = new Vector();
        page.historyItems.add(server.visitor("v1").guid);
        Vector pages = new Vector();
        pages.add(page);
        final BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
        ChatHistoryLoader.getInstance().addListener(new ChatListCallback() {
            @Override
            public void onChatsLoaded(Vector chats, boolean allLoaded) {
                result.add(chats);
            }

            @Override
            public void onError(String error) {
                result.add(error);
            }
        });
        ChatHistoryLoader.getInstance().searchHistory(pages, false);

        Vector list = (Vector) result.poll(10, TimeUnit.SECONDS);
        assertEquals(1, list.size());
        ChatRecord record = (ChatRecord) list.get(0);
        assertEquals(1, record.sessionType);
        assertEquals("Order", record.offlineMessage.subject);
    }
}
