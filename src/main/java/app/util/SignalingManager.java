/*
 * Keeps one signaling WebSocket per call and a text log of the session, which is uploaded when the
 * connection closes. init stores the chat id, PeerConnection and ICE list, and starts the log with
 * device and session lines. It then opens the socket on a background thread and schedules a
 * heartbeat every 10 seconds on the Handler. SignalingSocket reads the shared fields and replies
 * through sendMessage, and both classes append to the same buffer through logMessage. release
 * stops the heartbeat, uploads any buffered log, closes the socket and drops the singleton, so the
 * next getInstance starts fresh.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.elvavia.livechat.network.HttpHeader;
import com.elvavia.livechat.network.MessageListener;
import com.elvavia.livechat.network.NetClientPost;

import app.cache.DataCache;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;

import org.webrtc.PeerConnection;

public class SignalingManager {
    private static SignalingManager instance;
    public BaseSocketClient socketClient;
    /**
     * True from construction until SignalingSocket sees a participant count that is not above 1.
     * While it is true, a count above 1 makes the socket ask the server to start, and only a new
     * instance sets it back to true.
     */
    public boolean awaitingStart;

    private Context context;
    PeerConnection peerConnection;
    LinkedList iceServers;
    private String chatId;
    /**
     * Created in init, and appendLog and logMessage append to it, so init must run before anything
     * is logged.
     */
    private StringBuilder logBuilder;

    /**
     * The no-argument constructor binds the Handler to the looper of the thread that builds the
     * singleton, so heartbeats run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Each run checks the socket: a closed client is reconnected, an open one gets "ping", and a
     * null one is rebuilt through connect. reconnect removes pending heartbeat callbacks, but this
     * run posts itself again afterwards, so the 10-second cycle continues in every branch.
     */
    private Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != socketClient) {
                if (socketClient.isClosed()) {
                    reconnect();
                } else {
                    sendMessage("ping");
                }
            } else {
                Log.e("JWebSocketClientService", "client已为空，重新初始化连接");
                socketClient = null;
                connect();
            }
            //每隔一定的时间，对长连接进行一次心跳检测
            handler.postDelayed(this, 10000);
        }
    };


    /**
     * The chat id goes in the query string of a wss URL built from the cached site host.
     * connectBlocking waits for the handshake, so connecting is handed to a background thread
     * instead of holding the Handler's thread.
     */
    private void connect() {
        URI uri = URI.create("wss://" + DataCache.getInstance().getSiteConfig().host + "/webrtcSignalingService/signaling.ashx?chatid=" + chatId);
        socketClient = new SignalingSocket(this, uri);
        reconnectInThread();
    }

    /**
     * Inner rather than static, so each subclass needs an enclosing SignalingManager, which is why
     * SignalingSocket calls manager.super. It uses the RFC 6455 draft, only logs open, close and
     * error, and leaves onMessage to the subclass.
     */
    abstract class BaseSocketClient extends WebSocketClient {

        public BaseSocketClient(URI serverUri) {
            super(serverUri, new Draft_6455());
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            Log.e("JWebSocketClient", "onOpen()");
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.e("JWebSocketClient", "onClose()");
        }

        @Override
        public void onError(Exception ex) {
            Log.e("JWebSocketClient", "onError()");
        }
    }

    /**
     * Tries an object first and falls back to an array, so either form returns true. It returns
     * false only when both parses throw JSONException.
     */
    public static boolean isValidJson(String str) {
        try {
            JSON.parseObject(str);
        } catch (JSONException e) {
            try {
                JSON.parseArray(str);
            } catch (JSONException e2) {
                return false;
            }
        }
        return true;
    }

    /**
     * reconnectBlocking reopens the same client and waits until it finishes, so it runs on a fresh
     * thread.
     */
    private void reconnect() {
        // 停止心跳检测
        handler.removeCallbacks(heartbeatRunnable);
        new Thread() {
            @Override
            public void run() {
                try {
                    Log.e("JWebSocketClientService", "开启重连");
                    socketClient.reconnectBlocking();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Each entry reads "[UTC timestamp] message" followed by a blank line.
     */
    private void appendLog(String message) {
        logBuilder.append(String.format("[%s] %s\n\n", formatTimestamp(), message));
    }

    /**
     * Buffered log text is uploaded before the socket is closed, and the length check skips the
     * upload when the buffer is empty. The finally block clears socketClient even when close
     * throws, so a later sendMessage only logs that the client is null.
     */
    private void closeConnection() {
        try {
            if (logBuilder != null && logBuilder.length() > 1) {
                sendLogs();
            }

            if (null != socketClient) {
                socketClient.close();
                Log.e("JWebSocketClientService", "closeConnect close client");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.e("JWebSocketClientService", "closeConnect Finally set client to null");
            socketClient = null;
        }
    }

    private void reconnectInThread() {
        // 在后台线程中建立连接
        new Thread() {
            @Override
            public void run() {
                try {
                    socketClient.connectBlocking();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void logDeviceInfo() {
        appendLog(String.format("DeviceBrandName is %s", android.os.Build.MANUFACTURER)); //设备商
        appendLog(String.format("DeviceModel is %s", android.os.Build.MODEL));
        appendLog(String.format("SystemVersion is %s", android.os.Build.VERSION.RELEASE));
    }

    /**
     * Reads from DataCache when init runs; the visitor id and email are recorded under the AgentId
     * and AgentEmail labels.
     */
    private void logSessionInfo() {
        int siteId = DataCache.getInstance().getSiteConfig().siteId;
        String agentId = DataCache.getInstance().getCurrentVisitorId();
        String agentEmail = DataCache.getInstance().getCurrentSession().visitorEmail;
        appendLog(String.format("SiteId is %s", siteId));
        appendLog(String.format("AgentId is %s", agentId));
        appendLog(String.format("AgentEmail is %s", agentEmail));
        appendLog(String.format("ChatId is %s", chatId));
    }

    /**
     * A new formatter is built on each call, and its zone is set to UTC so the literal Z suffix
     * matches the real offset.
     */
    private String formatTimestamp() {
        Date now = new Date();
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(now);
    }

    /**
     * Creates the instance lazily and checks again inside the class lock, so a thread that waited
     * on the lock does not build a second one.
     */
    public static SignalingManager getInstance() {
        if (instance == null) {
            synchronized (SignalingManager.class) {
                if (instance == null) {
                    instance = new SignalingManager();
                }
            }
        }
        return instance;
    }

    private SignalingManager() {
        this.awaitingStart = true;
    }

    /**
     * The heartbeat is removed first so no further run fires during shutdown; then the log is
     * uploaded and the socket closed. Nulling instance lets the next getInstance build a new
     * manager with awaitingStart true, and any exception is only logged.
     */
    public static void release() {
        try {
            if (instance != null) {
                instance.handler.removeCallbacks(instance.heartbeatRunnable);
                instance.closeConnection();

                // 最终将实例置为null
                instance = null;
            }
        } catch (Exception e) {
            Log.e("WebSocketManager", "release : " + e.toString());
        }
    }

    /**
     * Posts the whole buffer to the Statistics endpoint on the site host, UTF-8 encoded and then
     * Base64 with the DEFAULT flag, which breaks lines every 76 characters. The timestamp header
     * holds epoch milliseconds, and the signature is the SHA-256 hex of a fixed string followed by
     * that same timestamp, so both headers must come from one value.
     */
    private void sendLogs() {
        String apiPath = "/webrtcSignalingService/Statistics";
        String baseUrl = "https://" + DataCache.getInstance().getSiteConfig().host;

        String apiUrl = baseUrl + apiPath;
        String encodedLog = Base64.encodeToString(logBuilder.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        String timestamp = String.valueOf(System.currentTimeMillis());

        HttpHeader[] headers = {
                new HttpHeader("siteid", "0"),
                new HttpHeader("chatid", "00000000-0000-0000-0000-000000000000"),
                new HttpHeader("visitorid", "00000000-0000-0000-0000-000000000000"),
                new HttpHeader("timestamp", timestamp),
                new HttpHeader("signature", sha256Hex("00000000-0000-0000-0000-000000000000000000000-0000-0000-0000-000000000000" +
                        timestamp))
        };

        NetClientPost netClientPost = new NetClientPost(apiUrl, encodedLog, true, true, headers, new MessageListener() {

            @Override
            public void onMessage(String msg) {
            }

            // Logs the error string reported with the response; the code and body are not used.
            @Override
            public void onResponse(String error, int code, String msg) {
                Log.e("sendLogs", "Send logs back error, the error message is " + error);
            }

        });

        netClientPost.start();
    }

    /**
     * Writes to logcat and to the upload buffer, so every message passed here ends up in the
     * statistics upload.
     */
    final void logMessage(String name, String message) {
        Log.e(name, message);
        appendLog(String.format("%s: %s", name, message));
    }

    /**
     * Masking with 0xff stops negative bytes from sign-extending, and single digits get a leading
     * zero, so each of the 32 bytes yields exactly two hex characters. For example, byte -1 gives
     * 255, "ff", and byte 10 gives "a", padded to "0a". Any exception returns an empty string.
     */
    private String sha256Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));

            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < hash.length; i++) {
                String hex = Integer.toHexString(0xff & hash[i]);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * logBuilder must exist before the device and session lines are appended. The first heartbeat
     * runs 10 seconds after init, and after that the runnable reschedules itself.
     */
    public void init(Context context, String chatId, PeerConnection peerConnection, LinkedList iceServers) {
        this.context = context;
        this.iceServers = iceServers;
        this.peerConnection = peerConnection;
        this.chatId = chatId;
        this.logBuilder = new StringBuilder();
        logDeviceInfo();
        logSessionInfo();

        // Create Socket
        connect();

        // Heartbeat
        handler.postDelayed(heartbeatRunnable, 10000);
    }

    /**
     * The first checks only log why nothing is sent. The message goes out, and into the upload
     * log, only when the client exists and is open; otherwise it is dropped.
     */
    public void sendMessage(String message) {
        if (null == socketClient) {
            Log.e("JWebSocketClientService", "sendMsg method：client is null");
        } else if (!socketClient.isOpen()) {
            Log.e("JWebSocketClientService", "sendMsg method：client is closed");

        }
        if (socketClient != null && socketClient.isOpen()) {
            logMessage("sendMsg", message);
            socketClient.send(message);
        }

    }
}
