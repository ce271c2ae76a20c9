/*
 * Holds application-wide state for the live chat client. On creation the Application subclass
 * publishes itself through a static instance, loads the saved status and last-online settings,
 * takes the ChatManager singleton, and sets up the image loader and crash handler. Other code
 * reads and changes its public lists of chats, visitors and ended or wrapped-up ids directly, and
 * uses the linear lookup helpers to find entries by numeric id or guid. Push registration runs
 * through updateFCMToken and handleFcmToken, which forward a prefixed token to the chat manager
 * only while logged in. clear resets the login-bound state.
 */
package com.elvavia.livechat.activity;

import DorveLix.OptionItem;

import PelsaNia.MessageText;

import app.cache.ChatManager;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import app.util.CrashHandler;

import com.elvavia.livechat.entity.Chat;
import com.elvavia.livechat.entity.ChatConfig;
import com.elvavia.livechat.entity.ChatLink;
import com.elvavia.livechat.entity.FormField;
import com.elvavia.livechat.entity.SessionInfo;
import com.elvavia.livechat.entity.SiteInfo;
import com.elvavia.livechat.entity.Visitor;
import com.elvavia.livechat.widgets.custom.CustomCheckBoxList;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.livehelp100.livechat.R;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class GlobalBean extends Application {
    /**
     * Set in onCreate before init runs; getInstance returns null until the Application has been
     * created.
     */
    private static GlobalBean instance;
    public String uuid;
    public SessionInfo registerOperator;

    /**
     * clear replaces this list with a new one instead of emptying it, so callers that kept the old
     * reference still see its contents.
     */
    public List<Chat> chatList = new ArrayList<>();
    /**
     * Searched by getUWrapupChat and isWrapupExists; clear empties it in place.
     */
    public List<Chat> uWrapupchatList = new ArrayList<>();
    public List<Integer> wrappedUpChatIds = new ArrayList<>();
    public List<String> wrappedUpChatGuids = new ArrayList<>();
    private Visitor currentVisitor;
    public int siteId;

    public ArrayList<Integer> endedChatIds = new ArrayList<>();
    public ArrayList<String> endedChatGuids = new ArrayList<>();

    /**
     * These flags choose the result of getVersionId, where isX2 takes precedence over isXVersion;
     * isXVersion also picks the default status in init.
     */
    public boolean isChatServer9OrLater = false;
    public boolean isXVersion = false;
    public boolean isX2 = false;

    public List<Visitor> visitorList = new ArrayList<>();
    /**
     * Keys are sound_, notification_ and shake_ event names filled by initSetting; each value says
     * whether that alert is on.
     */
    public Map<String, Boolean> soundMap = new HashMap<>();

    public Vector<ChatLink> accounts = new Vector<>();

    public Vector<SiteInfo> x2accounts = new Vector<>();
    public ChatManager operatorSideManager;

    public List<OptionItem> statusList = new ArrayList<>();

    public int chatType = 0;

    /**
     * clear resets both ids to -1 and the matching guids to empty strings.
     */
    public long chatId;
    public long visitorId;

    public String chatGuid;
    public String visitorGuid;

    private boolean clearCannedSearchContent = false;

    private String portalPath = "";
    private String apiPath = "";
    /**
     * Read from the LastOnlineId preference in init, and 1800 when that preference is absent.
     */
    public int lastOnlineSeconds;
    /**
     * Loaded in init, with a default that depends on isXVersion.
     */
    public String status;
    public boolean isBackground = false;
    public boolean wasBackground = false;
    public boolean inTheStatusOfRefreshAfterFromBackGround = false;
    public boolean ifRegistered = false;
    public boolean isLogin = false;

    public boolean isFirstGetVisitors = true;
    public int mainTabIndex = 0;
    public int chatMainTabIndex = 0;
    public long historyId = 0;
    public String historyNewId = "";
    public int sessionType = 0;

    public Bitmap bitmap = null;
    public int wrapupUIStatus = 0;
    public String currentWrapupID = "";
    private boolean autoWrapup = true;

    public CustomCheckBoxList currentCustomCheckBoxList;

    public boolean isMainServer;
    /** Máy chủ chính */
    public String mainServerUrl;
    /** máy chủ dự phòng */
    public String standByServerUrl;

    /**
     * Kept in memory and written to the token preference by setToken; clear blanks only the
     * in-memory copy.
     */
    private String token;
    private String fcmDeviceToken;

    /**
     * Raw map from a form key to a Vector of FormField; getFieldValue casts entries back, so
     * values stored here must be Vectors.
     */
    private HashMap fieldValues = new HashMap();

    public static GlobalBean getInstance() {
        return instance;
    }

    /**
     * Completion callback for the Firebase token request. It does nothing if the user logged out
     * in the meantime or the request failed. Otherwise it prefixes the token, so a result abc
     * becomes fcm-notification:abc, caches it, marks the app registered, and sends it to the chat
     * manager even when it matches the cached value.
     */
    private void handleFcmToken(Task<String> task) {
        if (!isLogin) {
            return;
        }
        if (!task.isSuccessful()) {
            Log.w("FCM", "Fetching FCM registration token failed", task.getException());
            return;
        }

        // Get new FCM registration token
        String token = "fcm-notification:" + task.getResult();
        if(!token.equals(getFcmDeviceToken())){
            setFcmDeviceToken(token);
        }
        ifRegistered = true;
        operatorSideManager.setAndroidToken(token, new MessageText());
    }

    private String getFcmDeviceToken() {
        return fcmDeviceToken;
    }

    /**
     * Stores the vector itself under the key and replaces any earlier entry.
     */
    public void addFieldValue(String key, Vector<FormField> formFields) {
        fieldValues.put(key,formFields);
    }

    /**
     * chatList and visitorList get new instances here, while the other collections are emptied in
     * place.
     */
    public void clear() {
        chatList = new ArrayList<>();
        visitorList = new ArrayList<>();
        fieldValues.clear();

        uWrapupchatList.clear();

        endedChatIds.clear();

        accounts.clear();
        registerOperator = null;
        mainTabIndex = 0;
        chatMainTabIndex = 0;
        visitorId = -1;
        visitorGuid = "";
        chatId = -1;
        chatGuid = "";
        siteId = 0;
        isLogin = false;
        isFirstGetVisitors = true;
        ifRegistered = false;
        isBackground = false;
        fcmDeviceToken = "";
        token = "";
    }

    public String get2faSetupConfigsUrl() {
        return getPortalPath() + "/api/global/agent2faConfigs/" + operatorSideManager.getSessionId();
    }

    public String getAPIPath() {
        return apiPath;
    }

    /**
     * Linear scan by numeric id that returns the first match, or null if none matches.
     */
    public Chat getChat(long id) {
        for (Chat chat : chatList) {
            if (chat.getChatId() == id) {
                return chat;
            }
        }
        return null;
    }


    public Chat getUWrapupChat(long id) {
        for (Chat chat : uWrapupchatList) {
            if (chat.getChatId() == id) {
                return chat;
            }
        }
        return null;
    }


    /**
     * Matches on the real chat guid rather than getChatGuid, and returns null if no chat matches.
     */
    public Chat getChatByRealChatGuid(String chatGuid) {
        for (Chat chat : chatList) {
            if (chat.getRealChatGuid().equals(chatGuid)) {
                return chat;
            }
        }
        return null;
    }

    public Visitor getCurrentVisitor() {
        return currentVisitor;
    }

    /**
     * A missing key yields a fresh empty vector that is not stored, so anything added to it is
     * lost.
     */
    public Vector<FormField> getFieldValue(String key) {
        if (fieldValues.containsKey(key)) {
            return (Vector<FormField>) fieldValues.get(key);
        } else {
            return new Vector<>();
        }
    }

    public HashMap<String, Vector<FormField>> getFieldValues() {
        return fieldValues;
    }

    public String getPortalPath() {
        return portalPath;
    }

    /**
     * Rebuilds the two entries on every call, so repeated calls never make the list grow.
     */
    public List<OptionItem> getStatusList() {
        statusList.clear();
        statusList.add(new OptionItem("0", R.string.login_status_online, R.color.online));
        statusList.add(new OptionItem("1", R.string.login_status_away, R.color.away));

        return statusList;
    }

    public String getToken() {
        return token;
    }

    /**
     * Matches on getChatGuid, unlike getChatByRealChatGuid.
     */
    public Chat getChat(String chatGuid) {
        for (Chat chat : chatList) {
            if (chat.getChatGuid().equals(chatGuid)) {
                return chat;
            }
        }
        return null;
    }

    public Chat getUWrapupChat(String chatGuid) {
        for (Chat chat : uWrapupchatList) {
            if (chat.getChatGuid().equals(chatGuid)) {
                return chat;
            }
        }
        return null;
    }

    /**
     * With both flags true the result is 9.0, because isX2 is checked first; with neither flag set
     * it is 7.0.
     */
    public String getVersionId() {
        if (isX2) {
            return "9.0";
        } else if (isXVersion) {
            return "8.0";
        } else {
            return "7.0";
        }
    }

    /**
     * This lookup and the two below scan visitorList by numeric id, visitor guid or chat guid;
     * each returns the first match or null.
     */
    public Visitor getVisitor(long id) {
        for (Visitor visitor : visitorList) {
            if (visitor.visitorId == id) {
                return visitor;
            }
        }
        return null;
    }

    public Visitor getVisitor(String guid) {
        for (Visitor visitor : visitorList) {
            if (visitor.visitorGuid.equals(guid)) {
                return visitor;
            }
        }
        return null;
    }

    public Visitor getVisitorByChatGuid(String chatGuid) {
        for (Visitor visitor : visitorList) {
            if (visitor.chatGuid.equals(chatGuid)) {
                return visitor;
            }
        }
        return null;
    }




    /**
     * LIFO processing loads the most recently requested image first, disk cache files are named by
     * an MD5 hash, and only one decoded size per image is kept in memory.
     */
    public void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

    /**
     * A null config leaves soundMap unchanged. Sound and notification flags come from config
     * fields, while shake flags come from saved preferences and default to on, except for the
     * chat-in-queue event.
     */
    public void initSetting(ChatConfig soundConfig) {
        if (soundConfig == null) {
            return;
        }
        soundMap.put("sound_new_visitor", soundConfig.soundNewVisitor);
        soundMap.put("sound_incoming_chat", soundConfig.enableFileUpload);
        soundMap.put("sound_chat_in_queue", soundConfig.showPoweredBy);
        soundMap.put("sound_new_response", soundConfig.showRating);
        soundMap.put("sound_transffering_chat", soundConfig.soundTransferringChat);
        soundMap.put("sound_chat_end", soundConfig.enableTranscript);
        soundMap.put("sound_chat_audio_video_in", soundConfig.showAvIncoming);
        soundMap.put("sound_chat_audio_video_out", soundConfig.showAvEnded);


        soundMap.put("notification_new_visitor", soundConfig.showEmailField);
        soundMap.put("notification_incoming_chat", soundConfig.showPhoneField);
        soundMap.put("notificaiton_chat_in_queue", soundConfig.enableBanner);
        soundMap.put("notification_new_response", soundConfig.showCompanyField);
        soundMap.put("notification_transffering_chat", soundConfig.showCustomFields);
        soundMap.put("notification_chat_end", soundConfig.showQueueInfo);
        soundMap.put("notification_chat_audio_video_in", soundConfig.notifyIncomingAvChat);
        soundMap.put("notification_chat_audio_video_out", soundConfig.notifyAvChatEnded);

        SharedPreferences sharedPreferences = getSharedPreferences("live_chat_share", MODE_MULTI_PROCESS);

        soundMap.put("shake_new_visitor", sharedPreferences.getBoolean("shake_new_visitor", true));
        soundMap.put("shake_incoming_chat", sharedPreferences.getBoolean("shake_incoming_chat", true));
        soundMap.put("shake_chat_in_queue", sharedPreferences.getBoolean("shake_chat_in_queue", false));
        soundMap.put("shake_new_response", sharedPreferences.getBoolean("shake_new_response", true));
        soundMap.put("shake_transffering_chat", sharedPreferences.getBoolean("shake_transffering_chat", true));
        soundMap.put("shake_chat_end", sharedPreferences.getBoolean("shake_chat_end", true));
        soundMap.put("shake_chat_audio_video_in", sharedPreferences.getBoolean("shake_chat_audio_video_in", true));
        soundMap.put("shake_chat_audio_video_out", sharedPreferences.getBoolean("shake_chat_audio_video_out", true));
    }

    public boolean isAutoWrapup() {
        return autoWrapup;
    }

    public boolean isClearCannedSearchContent() {
        return clearCannedSearchContent;
    }

    /**
     * Checks the real chat guid, the same key getChatByRealChatGuid uses, not the guid that
     * getUWrapupChat(String) matches.
     */
    public boolean isWrapupExists(String id) {
        for (Chat chat : uWrapupchatList) {
            if (chat.getRealChatGuid().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called from onCreate; it must finish before anything uses operatorSideManager or
     * ImageLoader.
     */
    void init() {
        SharedPreferences setting = getSharedPreferences("live_chat_share", MODE_MULTI_PROCESS);

        statusList.add(new OptionItem("0", R.string.login_status_online, R.color.online));
        statusList.add(new OptionItem("1", R.string.login_status_away, R.color.away));

        lastOnlineSeconds = setting.getInt("LastOnlineId", 1800);
        // getString throws ClassCastException when the stored value is not a string; the catch
        // then uses the default and overwrites the stored value so later reads succeed.
        try {
            if (isXVersion) {
                status = setting.getString("status", "00000000-0000-0000-0000-000000000000");
            } else {
                status = setting.getString("status", "0");
            }
        } catch (Exception e) {
            if (isXVersion) {
                status = "00000000-0000-0000-0000-000000000000";
            } else {
                status = "0";
            }
            setting.edit().putString("status", status).apply();
        }

        operatorSideManager = ChatManager.getInstance();

        initImageLoader(getApplicationContext());
        CrashHandler crashHandler = CrashHandler.getInstance();
        // Register the program to initialize the crash handler
        crashHandler.init(this);
    }

    @Override
    public void onCreate() {
        System.out.println("GlobalBean onCreate");
        super.onCreate();
        // Assigned before init, so getInstance already returns this object for any code that init
        // reaches.
        instance = this;
        init();
    }

    /**
     * Keys that are not present are ignored.
     */
    public void removeFieldValue(String key) {
        if (fieldValues.containsKey(key)) {
            fieldValues.remove(key);
        }
    }

    public void setAPIPath(String apiUrl) {
        this.apiPath = apiUrl;
    }

    public void setAutoWrapup(boolean auto) {
        autoWrapup = auto;
    }

    public void setClearCannedSearchContent(boolean isClearCannedSearch) {
        this.clearCannedSearchContent = isClearCannedSearch;
    }

    public void setCurrentVisitor(Visitor visitor) {
        currentVisitor = visitor;
    }

    public void setFcmDeviceToken(String otherDeviceToken) {
        fcmDeviceToken = otherDeviceToken;
    }

    public void setFieldValues(HashMap<String, Vector<FormField>> fieldValues) {
        this.fieldValues = fieldValues;
    }

    public void setPortalPath(String portalUrl) {
        this.portalPath = portalUrl.replace("http://","https://");
    }

    /**
     * Also saved under the token key of the live_chat_share preferences.
     */
    public void setToken(String token) {
        this.token = token;
        SharedPreferences setting = getSharedPreferences("live_chat_share", Context.MODE_PRIVATE);
        setting.edit().putString("token", this.token).apply();
    }

    /**
     * Asks Firebase for the current token; login is checked here and again in handleFcmToken,
     * which covers a clear that happens between the request and its completion.
     */
    public void updateFCMToken() {
        if (!isLogin) {
            return;
        }
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    this.handleFcmToken(task);
                });
    }

}
