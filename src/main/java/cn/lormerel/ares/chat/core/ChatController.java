/*
 * Hub of the chat module: it turns app requests into IM-API posts, MQTT publishes and OSS
 * transfers, and turns what arrives back into rows of each account's ChatLocalStore and events for
 * the listeners. Most public methods queue their work on a four-thread executor, whose tasks call
 * the static targets here with the controller as first argument. HTTP replies land in the
 * ChatController$N handlers, which call back into package methods such as onMessageSent,
 * saveGroup, headerRepealMessage or onGroupJoined. Incoming pushes and broker messages enter at
 * addPushMessage, are dispatched by their server kind and stored per account. The shared state is
 * the static context, the lazily built MqttManager, the listener list and two pairs of transfer
 * maps, each pair behind its own lock. getInstance must have run once before any static target
 * reads mContext.
 */
package cn.lormerel.ares.chat.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.account.http.callback.GetWorkspaceParamsCallback;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.ChatManager;
import cn.lormerel.ares.chat.ChatNotificationManager;
import cn.lormerel.ares.chat.MailHelper;
import cn.lormerel.ares.chat.NoticeMsgManager;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.api.IMJsonCreater;
import cn.lormerel.ares.chat.api.IMJsonParser;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.callback.CheckUserAuthCallback;
import cn.lormerel.ares.chat.callback.CreateChattingCallback;
import cn.lormerel.ares.chat.callback.HandleImageCallback;
import cn.lormerel.ares.chat.callback.ProgressListener;
import cn.lormerel.ares.chat.callback.SearchGroupMemberCallback;
import cn.lormerel.ares.chat.core.mqtt.Connection;
import cn.lormerel.ares.chat.core.mqtt.MqttManager;
import cn.lormerel.ares.chat.core.mqtt.TopicHelper;
import cn.lormerel.ares.chat.core.mqtt.bean.MqttConfig;
import cn.lormerel.ares.chat.core.mqtt.bean.MqttMsg;
import cn.lormerel.ares.chat.core.mqtt.listener.IMqttTopic;
import cn.lormerel.ares.chat.core.mqtt.listener.MQTTCallback;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.http.Command;
import cn.lormerel.ares.chat.http.HttpUrlUtil;
import cn.lormerel.ares.chat.http.parser.ChackUserAuthParser;
import cn.lormerel.ares.chat.http.parser.GroupJsonParser;
import cn.lormerel.ares.chat.model.ChatAttachmentMsg;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.ChatOaMsg;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.model.DeviceInfo;
import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.chat.model.Notice;
import cn.lormerel.ares.chat.model.GroupCmdMsg;
import cn.lormerel.ares.chat.model.GroupMember;
import cn.lormerel.ares.chat.model.SingleChat;
import cn.lormerel.ares.chat.model.SystemMsg;
import cn.lormerel.ares.chat.model.chatenum.ChatAttachmentStateEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatDirectEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatSendStatusEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatStateEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeServerEnum;
import cn.lormerel.ares.chat.model.chatenum.GroupCmdEnum;
import cn.lormerel.ares.chat.model.chatenum.OaTypeEnum;
import cn.lormerel.ares.chat.push.MessageArrivedManager;
import cn.lormerel.ares.chat.push.PushMessage;
import cn.lormerel.ares.framework.http.ServerHost;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.log.MLog;
import cn.lormerel.ares.framework.oss.download.OSSFileDownloadCallback;
import cn.lormerel.ares.framework.oss.upload.OSSFileUploadCallback;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.util.FileUtil;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.callback.StringCallback;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Core of the chat module, one per process. Requests to IM-API go through OkHttpUtils and their
 * replies are handled by the ChatController$N classes; chat messages go out and come in over MQTT
 * through MqttManager; attachments move through OSS; everything is kept in the account's
 * ChatLocalStore, and results reach the registered ChatControllerCallBacks. Blocking work runs on a
 * background executor through the ChatController$$Lambda$N and *Runnable classes, which call back
 * into the static targets below.
 *
 * This class must declare no anonymous class and no lambda: javac would name them
 * ChatController$1..., names the split classes of this package already use. Listeners that have
 * no split class are the named nested classes at the end.
 */
public class ChatController {

    private static final String TAG = "ChatController";

    /**
     * Group chat topic; %1$s and %2$s are filled from the group id by TopicHelper.createTopic.
     */
    static final String GROUP_CHAT_TOPIC = "lormerel/group/%1$s/%2$s/chat";

    /**
     * Chat broker. The client id and the user/password are the device credentials from
     * checkUserAuth.
     */
    private static final String MQTT_HOST = "mqtt.messenger.example";
    /**
     * Joined to the host as "host:port" and passed through ServerHost.broker; getMqttManager then
     * splits the result again at its last colon, so the mapping may change the port as well as the
     * host.
     */
    private static final int MQTT_PORT = 1883;

    /**
     * OSS bucket of chat attachments; object keys are "chat/" plus the file's MD5.
     */
    private static final String OSS_BUCKET_NAME = "mailchatoss";

    /**
     * Domain of the hidden account made for a device that has no mail account yet.
     */
    private static final String HIDE_ACCOUNT_DOMAIN = "@anon.lormerel.cn";

    /**
     * Set once by getInstance under the class lock. The image-resize target reads it directly to
     * find the chat image folder, which works because handleSendImage can only be reached through
     * an existing instance.
     */
    private static ChatController sInstance;

    /**
     * Static so that the static task targets can open stores and read string resources without
     * holding a controller. It holds the application context when one exists, so keeping it does
     * not keep an Activity alive.
     */
    static Context mContext;

    /**
     * Guards mUploaderMap and mUploadTask as a pair: uploadAttachment fills both under it, and the
     * cancel paths read or copy the task handles under it and call cancel only after releasing it.
     */
    final Object mUploadTaskLock = new Object();
    /** Running OSS uploads by attachment id. */
    Map<String, OSSAsyncTask> mUploaderMap = new HashMap<>();
    /** Messages whose attachment is uploading, by attachment id. */
    Map<String, ChatMessage> mUploadTask = new HashMap<>();

    /**
     * Guards mDownloadMap and mDownloadTask. A download is claimed by putting its attachment id
     * into mDownloadTask under this lock; that check-and-put is what keeps a second request for
     * the same attachment from starting another transfer.
     */
    final Object mDownloadTaskLock = new Object();
    /** Running OSS downloads by attachment id. */
    Map<String, OSSAsyncTask> mDownloadMap = new HashMap<>();
    /** Messages whose attachment is downloading, by attachment id. */
    Map<String, ChatMessage> mDownloadTask = new HashMap<>();

    /**
     * Member emails of the last group loaded through a ChatController$25 listener.
     */
    Set<String> localGroupMemberEmails = new HashSet<>();

    /**
     * Percent per OSS object key, written through updateDownLoadTaskProgress from transfer
     * callbacks and read from UI code, hence a concurrent map. A missing key means "not
     * downloading", which getDownLoadTaskProgress reports as -1.
     */
    private final Map<String, Integer> mDownloadProgress = new ConcurrentHashMap<>();
    /**
     * Copy-on-write so a listener may register or unregister while a background task is looping
     * over the list; each loop walks the list as it was when the loop began, and a listener added
     * meanwhile misses that event.
     */
    private final List<ChatControllerCallBack> mCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Four pool threads run every queued task, so tasks may overlap and finish in any order; two
     * requests for the same account are not serialized here. The same pool runs the delayed
     * connect of alarmStartMqttService2Connection.
     */
    private final ScheduledExecutorService mExecutor = Executors.newScheduledThreadPool(4);
    /**
     * Built on first use by getMqttManager, which is synchronized, so concurrent first calls still
     * create a single manager.
     */
    private MqttManager mMqttManager;
    /**
     * Root of the chat file folders once setAppFileDir has run; while null, the app's internal
     * files directory is used instead.
     */
    private String mAppFileDir;

    /**
     * Private, so the only instance is the one getInstance creates.
     */
    private ChatController(Context context) {
        // Falls back to the given context when getApplicationContext returns null, so a non-null
        // argument always leaves mContext non-null.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Lazy singleton; synchronized so two threads racing on first use cannot build two
     * controllers. Later calls ignore their context, and mContext keeps the one from the first
     * call.
     */
    public static synchronized ChatController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ChatController(context);
        }
        return sInstance;
    }

    /**
     * Success/failure of a push setting request; both are called on the main thread.
     */
    public interface SimpleSuccessFailCallback {
        /**
         * Called by SimpleResultCallback when the reply parses and its result field is 1.
         */
        void onSuccess();

        /**
         * Called on a transport error, on a body that is not JSON, or on any result other than 1.
         */
        void onFail();
    }

    // ------------------------------------------------------------------ callbacks

    public void addCallback(ChatControllerCallBack callback) {
        // A listener that is already registered is ignored (by equals), so registering twice still
        // delivers each event once; null is ignored too.
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(ChatControllerCallBack callback) {
        // Removing a listener that was never added, or null, leaves the list unchanged.
        mCallbacks.remove(callback);
    }

    /**
     * Gives the live list, not a copy; loops over it see a consistent snapshot thanks to
     * copy-on-write.
     */
    List<ChatControllerCallBack> getCallbacks() {
        return mCallbacks;
    }

    /**
     * The given callback alone when it is not null, otherwise every registered one.
     */
    List<ChatControllerCallBack> getCallbacks(ChatControllerCallBack callback) {
        // Lets a caller that passed its own listener receive the result alone instead of
        // broadcasting it; with null, every registered listener hears it.
        if (callback != null) {
            List<ChatControllerCallBack> single = new ArrayList<>();
            single.add(callback);
            return single;
        }
        return mCallbacks;
    }

    // ------------------------------------------------------------------ helpers

    private static ChatLocalStore store(ChatAccount account) throws LormeRelException {
        // Asks ChatLocalStore for the account's store on every call; it throws LormeRelException
        // when the store cannot be opened, which each caller turns into a logged error or a
        // failure event.
        return ChatLocalStore.getInstance(account, mContext);
    }

    /**
     * Base form of every IM-API request: d and p are the device id and password from
     * checkUserAuth, sent as empty strings before the device is registered; e names the account
     * and is left out when email is null or empty, which makes the request device-wide.
     */
    private static HashMap<String, String> params(String email) {
        HashMap<String, String> params = new HashMap<>();
        params.put("d", GlobalPreferences.getUserDevice() == null ? "" : GlobalPreferences.getUserDevice());
        params.put("p", GlobalPreferences.getUserDevicePwd() == null ? "" : GlobalPreferences.getUserDevicePwd());
        if (!TextUtils.isEmpty(email)) {
            params.put("e", email);
        }
        return params;
    }

    /**
     * Resolves the Command to its url and delegates; like every post here it returns at once, and
     * the reply reaches the callback later.
     */
    private static void post(Command command, Map<String, String> params, Callback<?> callback) {
        post(HttpUrlUtil.getUrl(command), params, callback);
    }

    private static void post(String url, Map<String, String> params, Callback<?> callback) {
        // OkHttpUtils runs the request asynchronously and hands the reply or the error to the
        // callback, so nothing after this call may rely on the server's answer.
        OkHttpUtils.post().url(url).params(params).build().execute(callback);
    }

    /**
     * Blocking request for the background executor; null on any failure.
     */
    private static JSONObject postForJson(String url, Map<String, String> params) {
        // Runs the request on the calling thread, so it must only be used from the executor. A
        // non-2xx status, a non-JSON body and any thrown exception all end as null, which
        // isResultOk treats as failure.
        try {
            Response response = OkHttpUtils.post().url(url).params(params).build().execute();
            try {
                if (!response.isSuccessful()) {
                    return null;
                }
                return new JSONObject(response.body().string());
            } finally {
                // Closed on every path, including when the JSON parse throws, so the connection is
                // always returned.
                response.close();
            }
        } catch (Exception e) {
            MLog.e(TAG, ">>>request " + url + " failed: " + e);
            return null;
        }
    }

    /**
     * IM-API paths that have no Command constant: the base of HttpUrlUtil plus the path.
     */
    private static String apiUrl(String path) {
        // Relies on the USER_AUTH url ending in "/user/auth": that suffix is cut off and the path
        // appended, e.g. "<base>/user/auth" with "/push/add" gives "<base>/push/add".
        String authUrl = HttpUrlUtil.getUrl(Command.USER_AUTH);
        return authUrl.substring(0, authUrl.length() - "/user/auth".length()) + path;
    }

    private static boolean isResultOk(JSONObject json) {
        // optInt gives 0 for a missing or non-numeric field, so only an explicit result of 1
        // counts as success; null JSON fails too.
        return json != null && json.optInt("result") == 1;
    }

    private static String join(String[] values) {
        // Comma-separated; a null array gives "" rather than "null", and an empty array also gives
        // "".
        return values == null ? "" : TextUtils.join(",", values);
    }

    private static String join(List<GroupMember> members) {
        // Member emails are collected in list order; a null member list sends an empty string.
        List<String> emails = new ArrayList<>();
        if (members != null) {
            for (GroupMember member : members) {
                emails.add(member.getEmail());
            }
        }
        return TextUtils.join(",", emails);
    }

    private static IMqttTopic groupTopic(String groupId) {
        // Every group subscribe, unsubscribe and publish goes through here, so the group topic
        // pattern is filled in one place.
        return TopicHelper.createTopic(GROUP_CHAT_TOPIC, groupId);
    }

    private static IMqttTopic topicOf(ChatMessage message) {
        // A group message goes to the topic of its receiver, which is the group id; any other chat
        // type, null included, goes to the single-chat topic of the sender/receiver pair.
        return message.getChatType() == ChatTypeEnum.CHAT_GROUP
                ? groupTopic(message.getReceiver())
                : TopicHelper.getSingleChatTopic(message.getSender(), message.getReceiver());
    }

    /**
     * Case-insensitive linear scan of the device's chat accounts; a null email or no match gives
     * null, which the arrival handlers use to drop messages for accounts not on this device.
     */
    private ChatAccount findAccountByEmail(String email) {
        if (email == null) {
            return null;
        }
        for (ChatAccount account : ChatAccountManager.getInstance(mContext).getAccountList()) {
            if (email.equalsIgnoreCase(account.getEmail())) {
                return account;
            }
        }
        return null;
    }

    private static OSSClient ossClient() {
        // The OSS client shared through the application; every upload and download here uses it
        // with OSS_BUCKET_NAME.
        return LormeRelApplication.getOSSClient();
    }

    // ------------------------------------------------------------------ connection and topics

    public void setAppFileDir(String appFileDir) {
        // Only affects files created after the call; paths already stored in attachments keep
        // pointing at the old root.
        mAppFileDir = appFileDir;
    }

    private File chatFileDir(String subDir) {
        // Creates "chat/<subDir>" under the root when missing; callers pass "image" or an account
        // uuid, so each account's attachments land in their own folder, e.g. <root>/chat/<uuid>.
        File base = mAppFileDir != null ? new File(mAppFileDir) : mContext.getFilesDir();
        File dir = new File(base, "chat" + File.separator + subDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The manager is made with the device credentials on first use; MqttManager keeps the first
     * configuration it is given.
     */
    public synchronized MqttManager getMqttManager() {
        // The client id is the device id from checkUserAuth, or a random "android-<uuid>" before
        // registration; the broker address is the default host and port unless ServerHost.broker
        // maps it elsewhere.
        if (mMqttManager == null) {
            String device = GlobalPreferences.getUserDevice();
            String clientId = TextUtils.isEmpty(device) ? "android-" + UUID.randomUUID() : device;
            String broker = ServerHost.broker(MQTT_HOST + ":" + MQTT_PORT);
            // Split at the last colon so the port is the text after it, e.g. "h:1883" gives host
            // "h" and port 1883; a mapped address without any colon makes substring throw here.
            int colon = broker.lastIndexOf(':');
            MqttConfig config = new MqttConfig(broker.substring(0, colon), Integer.parseInt(broker.substring(colon + 1)), clientId);
            // Credentials are set only when registered; an unregistered device connects with the
            // random id and no user.
            if (!TextUtils.isEmpty(device)) {
                config.setUser(device, GlobalPreferences.getUserDevicePwd());
            }
            // The config above is read from preferences once per process, since the result is
            // cached and MqttManager keeps its first configuration.
            mMqttManager = MqttManager.getInstance(mContext, config);
        }
        return mMqttManager;
    }

    /**
     * The connection's state and its history line, which the connection-state history page lists.
     */
    void traceConnection(Connection.ConnectionStatus status, String action) {
        // Creates the manager on first use if needed, so tracing before any connect still has a
        // connection to record on.
        Connection connection = getMqttManager().getConnection();
        connection.changeConnectionStatus(status);
        connection.addAction(action);
    }

    public void startMqttService2Connection() {
        MqttManager manager = getMqttManager();
        // Already connected: nothing is replaced, so an earlier arrival callback stays in place.
        if (manager.isConnected()) {
            return;
        }
        // The arrival callback is installed before connect is called, so it is in place when the
        // broker starts delivering.
        manager.setResponMesCallBack(new MqttArrivedCallback(this));
        manager.connect(new ConnectCallback(this));
    }

    /**
     * Connects after the given number of seconds, unless already connected by then.
     */
    public void alarmStartMqttService2Connection(long delaySeconds) {
        // ConnectTask calls startMqttService2Connection, whose connected check makes a late run
        // harmless; a delay of 0 runs as soon as a pool thread is free.
        mExecutor.schedule(new ConnectTask(this), delaySeconds, TimeUnit.SECONDS);
    }

    public void reConnect(long delaySeconds) {
        // Drops the current connection with no quiesce time and no callback, then schedules a
        // fresh connect through the same delayed path.
        getMqttManager().disconnect(0, null);
        alarmStartMqttService2Connection(delaySeconds);
    }

    private void subscripeTopic(IMqttTopic topic) {
        // Subscribing is queued on the executor so the caller never waits on the broker; failures
        // are only logged, with no retry.
        mExecutor.execute(ChatController$$Lambda$4.lambdaFactory$(this, topic));
    }

    /**
     * Static target of the queued subscribe. IllegalArgumentException is caught as well so a
     * malformed topic name is logged like a broker error instead of ending the task with an
     * exception.
     */
    static void _lambda$subscripeTopic$1(ChatController controller, IMqttTopic topic) {
        try {
            controller.getMqttManager().subscribe(topic, new MQTTCallback());
        } catch (MqttException | IllegalArgumentException e) {
            MLog.e(TAG, ">>>subscribe " + topic.getName() + " failed: " + e);
        }
    }

    private void subscripeTopicList(ChatLocalStore chatLocalStore, List<IMqttTopic> topics) {
        // Batched form: one subscribe call for the whole list, which the account's store
        // identifies only in the log line.
        mExecutor.execute(ChatController$$Lambda$5.lambdaFactory$(this, chatLocalStore, topics));
    }

    /**
     * Raw List because the queued task passes it untyped; the cast to List<IMqttTopic> is
     * unchecked.
     */
    static void _lambda$subscripeTopicList$2(ChatController controller, ChatLocalStore chatLocalStore, List topics) {
        try {
            controller.getMqttManager().subscribe((List<IMqttTopic>) topics, new MQTTCallback());
        } catch (MqttException e) {
            MLog.e(TAG, ">>>subscribe topics of " + chatLocalStore.getChatAccount().getEmail() + " failed: " + e);
        }
    }

    void subscripeGroupTopic(ChatLocalStore chatLocalStore, String groupId) {
        // The store is not used to pick the topic; the group id alone does.
        subscripeTopic(groupTopic(groupId));
    }

    /**
     * Each account's own chat topic.
     */
    void subscribUserTopics() {
        // Queues one subscribe task per account, each for the account's own chat topic only.
        for (ChatAccount account : ChatAccountManager.getInstance(mContext).getAccountList()) {
            subscripeTopic(TopicHelper.createTopic(TopicHelper.USER_CHAT_TOPIC, account.getEmail()));
        }
    }

    /**
     * Every account's own topic and the topics of its live local groups.
     */
    void subscribeAllTopic() {
        // Run by ConnectCallback after each successful connect, so all topics are sent again every
        // time; one batched subscribe is queued per account, and a store that cannot be opened
        // skips just that account.
        for (ChatAccount account : ChatAccountManager.getInstance(mContext).getAccountList()) {
            try {
                ChatLocalStore chatLocalStore = store(account);
                List<IMqttTopic> topics = new ArrayList<>();
                topics.add(TopicHelper.createTopic(TopicHelper.USER_CHAT_TOPIC, account.getEmail()));
                // Group topics follow the account's own topic, in the order the store lists the
                // groups.
                for (Group group : chatLocalStore.listLocalGroupList(false)) {
                    topics.add(groupTopic(group.getGid()));
                }
                subscripeTopicList(chatLocalStore, topics);
            } catch (LormeRelException e) {
                MLog.e(TAG, ">>>subscribeAllTopic failed: " + e);
            }
        }
    }

    void subscribeGroupTopicList(ChatAccount account, List<Group> groups) {
        // The account argument does not affect the topics; only the groups' ids do.
        List<IMqttTopic> topics = new ArrayList<>();
        for (Group group : groups) {
            topics.add(groupTopic(group.getGid()));
        }
        mExecutor.execute(SubscribeGroupTopicListRunnable.create(this, topics));
    }

    /**
     * Static target of SubscribeGroupTopicListRunnable; a broker error drops the whole batch with
     * a log line.
     */
    static void lambdaSubscribeGroupTopicList(ChatController controller, List topics) {
        try {
            controller.getMqttManager().subscribe((List<IMqttTopic>) topics, new MQTTCallback());
        } catch (MqttException e) {
            MLog.e(TAG, ">>>subscribe group topics failed: " + e);
        }
    }

    private void unSubscripeTopic(IMqttTopic topic, ChatLocalStore chatLocalStore) {
        // Queued like the subscribes; the store is carried along but not used by the target.
        mExecutor.execute(UnSubscripeTopicRunnable.create(this, topic, chatLocalStore));
    }

    static void lambdaUnSubscripeTopic(ChatController controller, IMqttTopic topic, ChatLocalStore chatLocalStore) {
        try {
            controller.getMqttManager().unsubscribe(topic, new MQTTCallback());
        } catch (MqttException e) {
            MLog.e(TAG, ">>>unsubscribe " + topic.getName() + " failed: " + e);
        }
    }

    private void unSubscripeTopicList(List<IMqttTopic> topics, ChatLocalStore chatLocalStore) {
        mExecutor.execute(UnSubscripeTopicListRunnable.create(this, topics, chatLocalStore));
    }

    /**
     * A null or empty list returns before reaching the broker, unlike the subscribe targets.
     */
    static void lambdaUnSubscripeTopicList(ChatController controller, List topics, ChatLocalStore chatLocalStore) {
        if (topics == null || topics.isEmpty()) {
            return;
        }
        try {
            controller.getMqttManager().unsubscribe((List<IMqttTopic>) topics, new MQTTCallback());
        } catch (MqttException e) {
            MLog.e(TAG, ">>>unsubscribe topics failed: " + e);
        }
    }

    /**
     * The account's own topic and the topics of all its local groups.
     */
    public void unSubscripeAllTopic(ChatAccount account) {
        // A store that cannot be opened skips the whole account, its own topic included, because
        // the topic list is built inside the try.
        try {
            ChatLocalStore chatLocalStore = store(account);
            List<IMqttTopic> topics = new ArrayList<>();
            topics.add(TopicHelper.createTopic(TopicHelper.USER_CHAT_TOPIC, account.getEmail()));
            for (Group group : chatLocalStore.listLocalGroupList(true)) {
                topics.add(groupTopic(group.getGid()));
            }
            unSubscripeTopicList(topics, chatLocalStore);
        } catch (LormeRelException e) {
            MLog.e(TAG, ">>>unSubscripeAllTopic failed: " + e);
        }
    }

    // ------------------------------------------------------------------ push

    public void addPush(String type, String token) {
        // Device-wide (no e): type and token are sent as given with the os fixed to "android"; no
        // listener is passed, so the outcome only reaches the log.
        HashMap<String, String> params = params(null);
        params.put("type", type);
        params.put("token", token);
        params.put("os", "android");
        post(apiUrl("/push/add"), params, new SimpleResultCallback(null));
    }

    public void deletePush(String uid, String type, String token) {
        // Queued on the executor; the reply goes to ChatController$28.
        mExecutor.execute(DeletePushRunnable.create(this, uid, type, token));
    }

    public void deletePush(Account account, String type, String token) {
        // A mail Account is reduced to its email, which becomes the uid sent as e.
        deletePush(account.getEmail(), type, token);
    }

    static void lambdaDeletePush(ChatController controller, String uid, String type, String token) {
        // uid fills the e parameter, so the token is removed for that account only.
        HashMap<String, String> params = params(uid);
        params.put("type", type);
        params.put("token", token);
        post(apiUrl("/push/delete"), params, new ChatController$28(controller));
    }

    /**
     * Push tokens registered by earlier versions are dropped once per install.
     */
    public void clearOldPush() {
        // The flag is set only by ClearOldPushCallback on result 1, so a failed or unanswered
        // attempt is sent again on the next call.
        if (GlobalPreferences.isClearOldPushSuccess()) {
            return;
        }
        HashMap<String, String> params = params(null);
        post(apiUrl("/push/clear"), params, new ClearOldPushCallback());
    }

    /**
     * Sends the global chat/mail push switches stored on this device to the server.
     */
    public void fixGlobalPushSetting() {
        // No callback: nobody hears whether the server took the switches.
        pushConfig(GlobalPreferences.isChatNotify(), GlobalPreferences.isMailNotify(), null);
    }

    public void pushConfig(boolean msgSetting, boolean emailSetting, SimpleSuccessFailCallback callback) {
        // Device-wide, since no e is added; both switches are sent as "1" or "0" on every call.
        HashMap<String, String> params = params(null);
        params.put("msg", msgSetting ? "1" : "0");
        params.put("mail", emailSetting ? "1" : "0");
        post(apiUrl("/push/config"), params, new SimpleResultCallback(callback));
    }

    public void setPushConfig(String email, boolean receivePushWhenPcOnline, boolean pushDetail, boolean msgSetting,
                              boolean emailSetting, SimpleSuccessFailCallback callback) {
        // Per-account form: e carries the email and pc, detail, msg and mail are all sent each
        // time, so callers pass the full current state, not just the switch that changed.
        HashMap<String, String> params = params(email);
        params.put("pc", receivePushWhenPcOnline ? "1" : "0");
        params.put("detail", pushDetail ? "1" : "0");
        params.put("msg", msgSetting ? "1" : "0");
        params.put("mail", emailSetting ? "1" : "0");
        post(apiUrl("/push/account_config"), params, new SimpleResultCallback(callback));
    }

    public void setPushDetailConfig(boolean pushDetail, SimpleSuccessFailCallback callback) {
        // Device-wide detail switch only, sent as "1" or "0".
        HashMap<String, String> params = params(null);
        params.put("detail", pushDetail ? "1" : "0");
        post(apiUrl("/push/detail"), params, new SimpleResultCallback(callback));
    }

    /**
     * Turns off (ignore true) or back on the pushes of one conversation of one account.
     */
    public void pushChatIgnore(boolean ignore, String accountEmail, String ignoreChat, SimpleSuccessFailCallback callback) {
        // The account is named by e; one call sets one conversation, and "ignore" is "1" to mute
        // or "0" to unmute.
        HashMap<String, String> params = params(accountEmail);
        params.put("chat", ignoreChat);
        params.put("ignore", ignore ? "1" : "0");
        post(apiUrl("/push/ignore"), params, new SimpleResultCallback(callback));
    }

    /**
     * Entry of every arrived push or MQTT message (see MessageArrivedManager).
     */
    public void addPushMessage(PushMessage pushMessage) {
        // A push with no JSON body is dropped without a log line.
        if (pushMessage == null || pushMessage.messagejson == null) {
            return;
        }
        // A body the parser cannot read gives null and is dropped, as is one without a server kind
        // below.
        ChatMessage message = IMJsonParser.parseMessage(pushMessage.messagejson);
        if (message == null) {
            return;
        }
        // The arrival channel stays on the message so the notification built later can carry it.
        message.setPushMessageType(pushMessage.getPushMessageType());
        if (message.getChatTypeServerEnum() == null) {
            return;
        }
        try {
            // Store errors and JSON errors are caught per push, so one bad message does not stop
            // later ones.
            switch (message.getChatTypeServerEnum()) {
                case CHAT_MSG:
                    handleArrivedChatMessage(message);
                    break;
                case CHAT_GROUP_CMD_MSG:
                    handleArrivedGroupCmd(message);
                    break;
                case CHAT_SYSTEM_MSG:
                    handleArrivedSystemMessage(message);
                    break;
                case CHAT_APP_PUSH:
                    // A new-mail push: its "b" is the mail (u, d, n, s, f, m, a); the mail code is told the
                    // channel it came on by its PushChannel name (MQTT_PUSH -> MQTT, MI_PUSH -> MI, ...).
                    String channel = pushMessage.getPushMessageType().name().replace("_PUSH", "");
                    // put changes and returns the same JSONObject, so the mail code gets the whole
                    // push body with push_channel added.
                    ChatManager.getInstance().newMailArrived(pushMessage.messagejson.put("push_channel", channel));
                    break;
                default:
                    MLog.i(TAG, ">>>push message ignored: " + message.getChatTypeServerEnum());
                    break;
            }
        } catch (LormeRelException | JSONException e) {
            MLog.e(TAG, ">>>handle push message failed: " + e);
        }
    }

    /**
     * A single-chat message belongs to the local account it was sent to, or to the one that sent
     * it from another device; a group message to every account that has the group.
     */
    private void handleArrivedChatMessage(ChatMessage message) throws LormeRelException {
        // A group message is offered to every local account, and only accounts whose store holds
        // the group keep a copy; accounts without it ignore the message.
        if (message.getChatType() == ChatTypeEnum.CHAT_GROUP) {
            for (ChatAccount account : ChatAccountManager.getInstance(mContext).getAccountList()) {
                ChatLocalStore chatLocalStore = store(account);
                if (chatLocalStore.getChatGroupByGroupUid(message.getReceiver()) != null) {
                    saveArrivedChatMessage(account, chatLocalStore, copyOf(message));
                }
            }
            return;
        }
        // Receiver first: when both sender and receiver are local accounts, the receiver's store
        // gets the message; when neither is local, it is dropped.
        ChatAccount account = findAccountByEmail(message.getReceiver());
        if (account == null) {
            account = findAccountByEmail(message.getSender());
        }
        if (account != null) {
            saveArrivedChatMessage(account, store(account), message);
        }
    }

    /**
     * Each account that has the group stores its own copy, since storing sets account-specific
     * fields.
     */
    private static ChatMessage copyOf(ChatMessage message) {
        // If deepCopy throws, the original object is handed on instead of a copy.
        try {
            return (ChatMessage) message.deepCopy();
        } catch (Exception e) {
            return message;
        }
    }

    private void saveArrivedChatMessage(ChatAccount account, ChatLocalStore chatLocalStore, ChatMessage message)
            throws LormeRelException {
        boolean fromSameAccount = account.getEmail().equalsIgnoreCase(message.getSender());
        message.setFromSameAccount(fromSameAccount);
        message.setDirect(fromSameAccount ? ChatDirectEnum.SEND : ChatDirectEnum.RECEIVE);
        if (message.getChatType() == ChatTypeEnum.CHAT_GROUP) {
            // Group rows are keyed by group id; single rows by the other party, which is the
            // receiver for our own messages and the sender otherwise.
            message.setConversationId(message.getReceiver());
        } else {
            message.setConversationId(fromSameAccount ? message.getReceiver() : message.getSender());
        }
        // Our own messages come back on the group topic; anything already stored is a repeat.
        if (chatLocalStore.isChatMessageExists(message.getMsgId())) {
            return;
        }
        // A recall is never stored as a message of its own: it only rewrites the recalled one, and
        // listeners receive the rewritten message rather than the notice.
        if (message.getMessageType() == ChatMessageTypeEnum.REPEAL) {
            // the open chat puts the recalled message in its row's place
            ChatMessage recalled = headerRepealMessage(account, chatLocalStore, message);
            if (recalled != null) {
                for (ChatControllerCallBack callback : getCallbacks()) {
                    callback.chatMessageArrived(account, recalled);
                }
            }
            return;
        }
        // Our own messages from another device are stored as read; everyone else's start unread.
        message.setRead(fromSameAccount);
        chatLocalStore.saveOrUpdateChatMessage(message);
        // true: arrived pictures and voices start downloading at once, other attachments wait.
        parseChatAttachment(account, chatLocalStore, message, true);
        // A message of a chat not yet in the list starts its conversation, and one of a deleted chat brings it back;
        // one from the peer counts as unread.
        Conversation conversation = chatLocalStore.getChatConversationByPeerId(message.getConversationId());
        // The conversation was read before updateChatConversation changes it, so the unread count
        // below is based on the old row.
        if (conversation == null) {
            chatLocalStore.saveOrUpdateChatConversation(ChatHelper.createLastMessage(message));
        } else {
            chatLocalStore.updateChatConversation(message);
            if (conversation.getDeleteState() == ChatStateEnum.DELETE) {
                chatLocalStore.updateConversationDeleteState(message.getConversationId(), ChatStateEnum.NORMAL.ordinal());
            }
        }
        if (!fromSameAccount) {
            // The new count is the old one plus one, and a brand-new conversation starts at 1;
            // e.g. a row with 3 unread becomes 4.
            chatLocalStore.updateConversationUnreadMsgCount(message.getConversationId(),
                    (conversation == null ? 0 : conversation.getUnreadCount()) + 1);
        }
        // the open chat's row gets the name and avatar that a loaded list gets
        ChatHelper.getChatMessageWithContactAvatarAndName(Arrays.asList(message), account.getEmail());
        // Every listener hears chatMessageArrived; receiveNewMessage is added only for messages
        // from others.
        for (ChatControllerCallBack callback : getCallbacks()) {
            callback.chatMessageArrived(account, message);
            if (!fromSameAccount) {
                callback.receiveNewMessage(account);
            }
        }
        // Notifications come after the listeners have been told, and only for messages from
        // others.
        if (!fromSameAccount) {
            notifyArrivedChatMessage(account, chatLocalStore, message);
        }
    }

    /**
     * The notification of a message from someone else: the single chat's sender, or the group
     * with "sender:text" (ChatNotificationManager decides whether it shows).
     */
    private void notifyArrivedChatMessage(ChatAccount account, ChatLocalStore chatLocalStore, ChatMessage message)
            throws LormeRelException {
        // Read again after saving, so the alert switches come from the stored row; a missing row
        // means no notification at all.
        Conversation conversation = chatLocalStore.getChatConversationByPeerId(message.getConversationId());
        if (conversation == null) {
            return;
        }
        // The sender's display name comes from the receiving account's contacts.
        String sender = ChatHelper.getUserNickName(message.getSender(),
                BaseContactManager.getInstance().getContact(message.getSender(), account.getEmail()));
        Notice notice = new Notice();
        // The id is offset by the account's number, so each account gets its own chat notification
        // id.
        notice.setNotifyId(account.getAccountNumber() + ChatNotificationManager.CHAT_NOTIFICATION_ID);
        notice.setPeerId(message.getConversationId());
        notice.setChatTypeEnum(conversation.getChatType());
        if (conversation.getChatType() == ChatTypeEnum.CHAT_GROUP) {
            Group group = chatLocalStore.getChatGroupByGroupUid(message.getConversationId());
            notice.setTitle(group == null ? "" : group.getName());
            // The group form has no space after the colon; the ticker below always adds one.
            notice.setMsgDescribe(sender + ":" + message.getMessageContent());
        } else {
            notice.setTitle(sender);
            notice.setMsgDescribe(message.getMessageContent());
        }
        notice.setTicker(sender + ": " + message.getMessageContent());
        notice.setSubText(account.getEmail());
        // Shown only when the conversation's bar alert is exactly TRUE (null counts as off) and
        // the account's chat switch is on; sound likewise needs the conversation's voice alert and
        // the global sound switch.
        notice.setShow(Boolean.TRUE.equals(conversation.getNotificationBarAlert()) && account.isChatNotify());
        notice.setSound(Boolean.TRUE.equals(conversation.getVoiceAlert()) && GlobalPreferences.isNotifySound());
        // Vibration and detail display follow the global switches only.
        notice.setVibrate(GlobalPreferences.isNotifyVibrate());
        notice.setDetails(GlobalPreferences.isNotifyDetails());
        notice.setPushMessageType(message.getPushMessageType());
        // Whether the message mentions this account's address.
        notice.setAtNotify(message.atNotifyWith(account.getEmail()));
        ChatOaMsg oaMsg = message.getChatOaMsg();
        if (oaMsg != null) {
            // An OA notice: one notification per OA kind, shown by the OA switches of Settings and of
            // the account; its tap opens the event's OA page (no url: the workspace tab).
            notice.setNotifyId(account.getAccountNumber() + (oaMsg.getOATypeEnum() == OaTypeEnum.OA_NEW_TRANS
                    ? ChatNotificationManager.OA_NEW_TRANS_NOTIFICATION_ID : ChatNotificationManager.OA_ANNOUNCE_NOTIFICATION_ID));
            notice.setChatTypeEnum(ChatTypeEnum.CHAT_OA);
            notice.setTitle(oaMsg.getOASponsor());
            notice.setMsgDescribe(oaMsg.getOATitle());
            notice.setTicker(oaMsg.getOASponsor() + ": " + oaMsg.getOATitle());
            // OA notices need three switches: the conversation's bar alert, the global OA switch
            // and the account's OA switch.
            notice.setShow(Boolean.TRUE.equals(conversation.getNotificationBarAlert()) && GlobalPreferences.isOANotify()
                    && account.isOaNotify());
            notice.setUrl(TextUtils.isEmpty(oaMsg.getURL()) ? null : oaMsg.getURL());
            notice.setOAEventId(oaMsg.getOAEventId());
            // Marks the base account as having an unseen OA notice.
            account.getBaseAccount().setReceiveOaNewNotify(true);
        }
        // The manager is called even when show is false; it reads the flags on the notice.
        ChatNotificationManager.getInstance(mContext).chatMessageReceive(account, notice);
    }

    private void handleArrivedGroupCmd(ChatMessage message) throws LormeRelException {
        GroupCmdMsg cmd = message.getGroupCmdMsg();
        // A command with no body or an unknown kind is ignored.
        if (cmd == null || cmd.getGroupCmdEnum() == null) {
            return;
        }
        for (ChatAccount account : ChatAccountManager.getInstance(mContext).getAccountList()) {
            // The account that sent the command skips it: sendGroupCmdMessage has already applied
            // leave, delete and rename locally for it.
            if (account.getEmail().equalsIgnoreCase(cmd.getCmdSender())) {
                continue;
            }
            ChatLocalStore chatLocalStore = store(account);
            // Case-insensitive, like the sender check above.
            boolean toMe = account.getEmail().equalsIgnoreCase(cmd.getCmdReceiver());
            switch (cmd.getGroupCmdEnum()) {
                case CMD_JOIN_GROUP_INVITE:
                    // An invitation for this account is accepted at once through joinGroup, with
                    // the inviter passed as "by"; invitations for other accounts are ignored.
                    if (toMe) {
                        joinGroup(chatLocalStore, cmd.getGid(), cmd.getCmdSender(), null);
                    }
                    break;
                case CMD_KICKEDOFF_GROUP:
                case CMD_DELETE_GROUP:
                    // A kick acts only for the kicked account; a delete acts for every account.
                    // The group row stays with delete state 1 while its member links go, its topic
                    // is dropped and listeners hear deleteGroupSuccess.
                    if (toMe || cmd.getGroupCmdEnum() == GroupCmdEnum.CMD_DELETE_GROUP) {
                        if (chatLocalStore.getChatGroupByGroupUid(cmd.getGid()) != null) {
                            chatLocalStore.deleteGroupMemberRelationByGroupId(cmd.getGid());
                            chatLocalStore.updateGroupDeleteStateById(cmd.getGid(), 1);
                        }
                        unSubscripeTopic(groupTopic(cmd.getGid()), chatLocalStore);
                        for (ChatControllerCallBack callback : getCallbacks()) {
                            callback.deleteGroupSuccess(account.getUuid(), cmd.getGid());
                        }
                    } else if (chatLocalStore.getChatGroupByGroupUid(cmd.getGid()) != null) {
                        // Someone else was kicked: a stored group is reloaded from the server so
                        // its member list updates.
                        asynloadGroupInfo(account, cmd.getGid(), false, null);
                    }
                    break;
                case CMD_RENAME:
                    // Listeners hear the new name only when the group was stored for this account.
                    if (storeGroupName(chatLocalStore, cmd.getGid(), cmd.getGroupName())) {
                        for (ChatControllerCallBack callback : getCallbacks()) {
                            callback.changeGroupNameSuccess(account, cmd.getGid(), cmd.getGroupName());
                        }
                    }
                    break;
                default:
                    // Notices, bans, transfers, settings and admin changes: the group is reloaded.
                    if (chatLocalStore.getChatGroupByGroupUid(cmd.getGid()) != null) {
                        asynloadGroupInfo(account, cmd.getGid(), false, null);
                    }
                    break;
            }
        }
    }

    private void handleArrivedSystemMessage(ChatMessage message) throws LormeRelException {
        SystemMsg systemMsg = message.getSystemMsg();
        // A system message without a body or with an unknown kind is ignored.
        if (systemMsg == null || systemMsg.getChatSystemMessageEnum() == null) {
            return;
        }
        // Found by the system message's own email first, then by the message receiver; neither
        // local means the message is dropped.
        ChatAccount account = findAccountByEmail(systemMsg.getEmail());
        if (account == null) {
            account = findAccountByEmail(message.getReceiver());
        }
        if (account == null) {
            return;
        }
        switch (systemMsg.getChatSystemMessageEnum()) {
            case CLEAR_CHAT_UNREAD:
                // Read on another client: the local row is cleared and the list is sent to
                // listeners again.
                store(account).markConversationAsRead(systemMsg.getCleanPeerId());
                listLocalConversation(account);
                break;
            case CLEAR_CHAT_NOTICE_UNREAD:
                // Same as above for the group-notice counter.
                store(account).markConversationGroupNoticeAsRead(systemMsg.getCleanPeerId());
                listLocalConversation(account);
                break;
            case CLIENT_STATE:
                // Another client's state changed, so the Windows-client login state is fetched
                // again.
                checkWindowsClientLogined(account);
                break;
            case MAIL_VALIDATION:
                for (ChatControllerCallBack callback : getCallbacks()) {
                    // state is the authorization status, the same value addMailSuccess hands to
                    // accountAuthSuccess.
                    callback.accountAuthSuccess(account, systemMsg.getState());
                }
                break;
            case NOTICE_MSG:
                // A notice-center notice: its row counts one more unread, and its notification opens the notice list.
                Conversation conversation = NoticeMsgManager.getInstance().saveNoticeConversationToDB(mContext, account,
                        systemMsg.getNoticeMsg().getSubject());
                // A null notice means nothing is shown, but the list is still refreshed.
                Notice notice = NoticeMsgManager.getInstance().createNotice(mContext, account, message, conversation);
                if (notice != null) {
                    ChatNotificationManager.getInstance(mContext).chatMessageReceive(account, notice);
                }
                listLocalConversation(account);
                break;
            default:
                MLog.i(TAG, ">>>system message ignored: " + systemMsg.getChatSystemMessageEnum());
                break;
        }
    }

    // ------------------------------------------------------------------ accounts

    public void checkUserAuth(CheckUserAuthCallback checkUserAuthCallback) {
        // Queued so the registration never blocks the caller; the reply reaches
        // checkUserAuthCallback through ChatController$43.
        mExecutor.execute(CheckUserAuthRunnable.create(this, checkUserAuthCallback));
    }

    /**
     * Registers this device; the reply (device id) is stored by ChatController$43. The device
     * password is made here once and kept.
     */
    static void lambdaCheckUserAuth(ChatController controller, CheckUserAuthCallback checkUserAuthCallback) {
        // The password is a UUID with its dashes removed, made only when none is stored; it then
        // goes as p on every request.
        if (TextUtils.isEmpty(GlobalPreferences.getUserDevicePwd())) {
            GlobalPreferences.setUserDevicePwd(UUID.randomUUID().toString().replace("-", ""));
        }
        HashMap<String, String> params = params(null);
        params.put("os", "android");
        // Build.MODEL can be null, so an empty string is sent instead.
        params.put("model", Build.MODEL == null ? "" : Build.MODEL);
        // ov is the API level as a decimal string.
        params.put("ov", String.valueOf(Build.VERSION.SDK_INT));
        // ChatController$42 supplies, through getType, the type the parser reads the device reply
        // as.
        ChackUserAuthParser<DeviceInfo> parser = new ChackUserAuthParser<>(new ChatController$42(controller).getType());
        post(Command.USER_AUTH, params, new ChatController$43(controller, parser, checkUserAuthCallback));
    }

    /**
     * A device with a user id but no mail account gets a hidden account, so chat can run.
     */
    void createHideAccount() {
        // Does nothing when any account is already hidden, so repeated calls do not add more.
        AccountManager accountManager = AccountManager.getInstance(mContext);
        for (Account account : accountManager.getAccounts()) {
            if (account.isHideAccount()) {
                return;
            }
        }
        // The address is the user id followed by HIDE_ACCOUNT_DOMAIN, e.g. user id 42 gives "42" +
        // HIDE_ACCOUNT_DOMAIN.
        Account hideAccount = new Account(mContext, GlobalPreferences.getUserId() + HIDE_ACCOUNT_DOMAIN);
        hideAccount.setHideAccount(true);
        accountManager.addAccount(hideAccount);
        // Made the default only when there is no visible account to be default instead.
        if (accountManager.getShowAccounts().isEmpty()) {
            accountManager.initHideAccount2Default();
        }
    }

    public void getEmailList() {
        // Queued; the target only posts, and ChatController$44 handles the email list.
        mExecutor.execute(GetEmailListRunnable.create(this));
    }

    static void lambdaGetEmailList(ChatController controller) {
        // Device-wide request (no e); the list comes back for the device as a whole.
        post(Command.USER_EMAILS, params(null), new ChatController$44(controller));
    }

    public void getServerSystemTime() {
        // Queued so the timestamp below is taken on the pool thread right before posting.
        mExecutor.execute(GetServerSystemTimeRunnable.create(this));
    }

    static void lambdaGetServerSystemTime(ChatController controller) {
        // The local time just before sending goes to ChatController$50 together with the reply.
        post(Command.GET_SYSTEM_TIME, params(null), new ChatController$50(controller, System.currentTimeMillis()));
    }

    public void addEmail(ChatAccount account) {
        // Queued; listeners hear accountAuthStart from the pool thread.
        mExecutor.execute(AddEmailRunnable.create(this, account));
    }

    static void lambdaAddEmail(ChatController controller, ChatAccount account) {
        // The start event is sent before the request is made, so a listener can show progress even
        // if the call fails at once.
        for (ChatControllerCallBack callback : controller.getCallbacks()) {
            callback.accountAuthStart(account);
        }
        Account baseAccount = account.getBaseAccount();
        // A chat account with no base account sends a null auth code; ChatController$45 gets the
        // reply for this account.
        cn.lormerel.ares.account.http.Protocol.getInstance().addEmail(account.getEmail(), account.getPassword(),
                baseAccount == null ? null : baseAccount.getAuthCode(), true, new ChatController$45(controller, account));
    }

    /**
     * Reply of an add-mail or resend-auth request for the account with the given base uuid:
     * result 1 carries the authorization "status".
     */
    public void addMailSuccess(String accountUuid, String response) {
        // An unknown uuid drops the reply without any event.
        ChatAccount account = ChatAccountManager.getInstance(mContext).getAccountByUuid(accountUuid);
        if (account == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(response);
            // Result 1: the status is stored, the resend flag set and the account saved before
            // listeners hear of it.
            if (json.optInt("result") == 1) {
                int status = json.optInt("status");
                Account baseAccount = account.getBaseAccount();
                baseAccount.setAccountAuthStatus(status);
                baseAccount.setResendAuthMail(true);
                baseAccount.save();
                for (ChatControllerCallBack callback : getCallbacks()) {
                    callback.accountAuthSuccess(account, status);
                }
                return;
            }
            // Any other result: listeners get the server's "error" text, or "" when the field is
            // missing.
            for (ChatControllerCallBack callback : getCallbacks()) {
                callback.accountAuthFailed(account, json.optString("error"));
            }
        } catch (JSONException e) {
            // A body that is not JSON also ends as a failure, with the parser's message.
            for (ChatControllerCallBack callback : getCallbacks()) {
                callback.accountAuthFailed(account, e.getMessage());
            }
        }
    }

    public void resendAuth(ChatAccount account, boolean force) {
        // Queued; ChatController$47 handles the reply.
        mExecutor.execute(ResendAuthRunnable.create(this, account, force));
    }

    static void lambdaResendAuth(ChatController controller, ChatAccount account, boolean force) {
        HashMap<String, String> params = params(account.getEmail());
        // force is sent as "1" or "0".
        params.put("force", force ? "1" : "0");
        post(Command.RESEDN_AUTH, params, new ChatController$47(controller, account));
    }

    /**
     * Tells the server which mail accounts are on this device; the reply handler adds the missing
     * ones.
     */
    public void notifyServerLocalAccountsOnline() {
        // Same request as getEmailList; the handler of that reply does the adding.
        getEmailList();
    }

    public void workSpaceChange(Account account) {
        // Only moves the listener calls off the caller's thread; nothing is sent.
        mExecutor.execute(WorkSpaceChangeRunnable.create(this, account));
    }

    static void lambdaWorkSpaceChange(ChatController controller, Account account) {
        for (ChatControllerCallBack callback : controller.getCallbacks()) {
            callback.workSpaceChanged(account);
        }
    }

    public void adTabVisibleChanged(Account account) {
        // Same pattern: listeners only, run on the executor.
        mExecutor.execute(AdTabVisibleChangedRunnable.create(this, account));
    }

    static void lambdaAdTabVisibleChanged(ChatController controller, Account account) {
        for (ChatControllerCallBack callback : controller.getCallbacks()) {
            callback.adTabVisibleChanged(account);
        }
    }

    public void getWorkspaceParams(Account account, ChatControllerCallBack callBack, boolean loadUrlWithTS) {
        // The result goes to callBack alone when one is given, else to every listener, through
        // WorkspaceParamsCallback.
        AccountManager.getInstance(mContext).getWorkspaceParams(account, new WorkspaceParamsCallback(this, callBack, loadUrlWithTS));
    }

    /**
     * The token is fetched again when it has expired or force is set; otherwise the callback hears
     * success at once.
     */
    public void checkWorkspaceTokenOverdue(Account account, boolean loadUrlWithTS, boolean force, ChatControllerCallBack callBack) {
        // the response time is kept in seconds (AccountManager), like the expiry
        long expireAt = (account.getWorkspaceTokenResponseTime() + account.getWorkspaceExpire()) * 1000L;
        // E.g. response time 1,000 s and expire 7,200 s give 8,200,000 ms; at or after that time
        // by ChatHelper.getRealServerTime, with no token, or when forced, a new token is fetched.
        if (force || TextUtils.isEmpty(account.getWorkspaceToken()) || ChatHelper.getRealServerTime() >= expireAt) {
            getWorkspaceParams(account, callBack, loadUrlWithTS);
        } else if (callBack != null) {
            callBack.getWorkspaceTokenSuccess(account, loadUrlWithTS);
        }
    }

    public void oaStartTrack(Account account, String trackId, double latitude, double longitude, ChatControllerCallBack callBack) {
        // Start carries the position; both directions run the same task on the executor.
        mExecutor.execute(new TrackTask(this, account, trackId, latitude, longitude, true, callBack));
    }

    public void oaStopTrack(Account account, String trackId, ChatControllerCallBack callBack) {
        // The zero coordinates are not sent, since TrackTask adds lat/lon only when starting.
        mExecutor.execute(new TrackTask(this, account, trackId, 0, 0, false, callBack));
    }

    /**
     * The traffic check runs once after the account was added: the flag is cleared.
     */
    void checkTraffic(ChatAccount account) {
        Account baseAccount = account.getBaseAccount();
        // A null base account or a cleared flag leaves the account untouched; the flag is saved
        // once cleared.
        if (baseAccount != null && baseAccount.isNeedCheckTrafficEvent()) {
            baseAccount.setNeedCheckTrafficEvent(false);
            baseAccount.save();
        }
    }

    public void checkUserOnlineInfo(ChatAccount account, String email, ChatControllerCallBack callBack) {
        // Queued; ChatController$54 gets the reply and the listener.
        mExecutor.execute(CheckUserOnlineInfoRunnable.create(this, account, email, callBack));
    }

    static void lambdaCheckUserOnlineInfo(ChatController controller, ChatAccount account, String email, ChatControllerCallBack callBack) {
        HashMap<String, String> params = params(account.getEmail());
        // user is the address looked up; e is the asking account.
        params.put("user", email);
        post(Command.GET_USER_INFO, params, new ChatController$54(controller, callBack, account));
    }

    public void checkWindowsClientLogined(ChatAccount account) {
        mExecutor.execute(CheckWindowsClientLoginedRunnable.create(this, account));
    }

    static void lambdaCheckWindowsClientLogined(ChatController controller, ChatAccount account) {
        HashMap<String, String> params = params(account.getEmail());
        // The account's address is sent twice, as e and as email.
        params.put("email", account.getEmail());
        post(Command.SYNC_USERINFO, params, new ChatController$51(controller, account));
    }

    /**
     * Whether pushes still come while a Windows client is logged in is kept on the account.
     */
    void getNotificationStateWhenWinClientLogined(ChatAccount account) {
        // Only fires the listeners; they read the state from the account.
        for (ChatControllerCallBack callback : getCallbacks()) {
            callback.getNotificationStateWhenWinClientLoginedSuccess(account);
        }
    }

    /**
     * Turns the account's pushes while a Windows client is logged in the other way; the account
     * keeps the new state once the server has it.
     */
    public void setNotificationStateWhenWinClientLogined(ChatAccount account) {
        Account baseAccount = account.getBaseAccount();
        // Sends the opposite of the current flag with the account's chat and mail switches and the
        // global detail switch, since the endpoint takes all of them; the local flag flips only in
        // WinClientNoticeCallback.onSuccess.
        setPushConfig(account.getEmail(), !account.isWindowsClientLoginedTurnOnNotice(), GlobalPreferences.isNotifyDetails(),
                baseAccount.isChatNotify(), baseAccount.isMailNotify(), new WinClientNoticeCallback(this, account));
    }

    public void sendInvitationEmail(String[] emails, ChatAccount account) {
        mExecutor.execute(SendInvitationEmailRunnable.create(this, emails, account));
    }

    static void lambdaSendInvitationEmail(ChatController controller, String[] emails, ChatAccount account) {
        HashMap<String, String> params = params(account.getEmail());
        // m is the comma-joined invitee list; a null array sends "".
        params.put("m", join(emails));
        post(Command.SEND_INVITE_EMAIL, params, new ChatController$49(controller, account));
    }

    static void lambdaShareToWeixin(ChatController controller, ChatControllerCallBack callBack, String content) {
        // The start event goes to the given listener alone, or to all when it is null; c is the
        // content to share.
        for (ChatControllerCallBack callback : controller.getCallbacks(callBack)) {
            callback.weiXinShareStart();
        }
        HashMap<String, String> params = params(null);
        params.put("c", content);
        post(apiUrl("/app/weixin_share"), params, new ChatController$48(controller, callBack));
    }

    // ------------------------------------------------------------------ conversations

    public void syncRemoteConversationList(ChatAccount account, boolean isJsutGetGroupList) {
        try {
            // Invitations are requested first, then the group list since the account's last group
            // sync time; the two requests run at the same time.
            ChatLocalStore chatLocalStore = store(account);
            getInvitationGroupList(account, chatLocalStore);
            // The groups stored before the reply go to ChatController$6 so it can compare them
            // with what the server sends.
            List<Group> localGroups = chatLocalStore.listLocalGroupList(true);
            HashMap<String, String> params = params(account.getEmail());
            params.put("ts", String.valueOf(account.getAsyncGroupLastTime()));
            post(Command.SYNC_GROUP_LIST, params, new ChatController$6(this, account, localGroups, chatLocalStore, isJsutGetGroupList));
        } catch (LormeRelException e) {
            // A store failure reports null as the error text.
            for (ChatControllerCallBack callback : getCallbacks()) {
                callback.listLocalConversationFailed(account, null);
            }
        }
    }

    private void getInvitationGroupList(ChatAccount account, ChatLocalStore chatLocalStore) {
        HashMap<String, String> params = params(account.getEmail());
        // The invitation time comes from preferences, so it is shared by all accounts rather than
        // kept per account.
        params.put("ts", String.valueOf(GlobalPreferences.getLastGetInvitionGroup()));
        post(Command.GET_INVITATIONS_LIST, params, new ChatController$5(this, chatLocalStore));
    }

    void asyncConversationList(ChatAccount account, boolean isJsutGetGroupList) {
        try {
            HashMap<String, String> params = params(account.getEmail());
            // ts is the account's last conversation message time; only newer conversations are
            // asked for.
            params.put("ts", String.valueOf(account.getConversationLastMagTime()));
            post(Command.GET_REMOTE_CHAT_LIST, params, new ChatController$4(this, account, store(account), isJsutGetGroupList));
        } catch (LormeRelException e) {
            for (ChatControllerCallBack callback : getCallbacks()) {
                callback.listLocalConversationFailed(account, null);
            }
        }
    }

    public void listLocalConversation(ChatAccount account) {
        listLocalConversation(account, false);
    }

    /**
     * isShowProgress: listeners hear listLocalConversationStart first.
     */
    public void listLocalConversation(ChatAccount account, boolean isShowProgress) {
        // Queued; listeners hear the result from the pool thread.
        mExecutor.execute(ChatController$$Lambda$41.lambdaFactory$(this, isShowProgress, account));
    }

    static void _lambda$listLocalConversation$38(ChatController controller, boolean isShowProgress, ChatAccount account) {
        // The start event is sent only when asked for; success or failure follows either way.
        if (isShowProgress) {
            for (ChatControllerCallBack callback : controller.getCallbacks()) {
                callback.listLocalConversationStart(account);
            }
        }
        try {
            // false here, while the group list page asks with true.
            List<Conversation> conversations = store(account).listLocalConversation(false);
            // Single chats keep their stored names here (singles false); only group rows and the
            // notices row are filled.
            nameRows(account, conversations, false);
            for (ChatControllerCallBack callback : controller.getCallbacks()) {
                callback.listLocalConversationSuccess(account, conversations);
            }
        } catch (LormeRelException e) {
            for (ChatControllerCallBack callback : controller.getCallbacks()) {
                callback.listLocalConversationFailed(account, e.getMessage());
            }
        }
    }

    /**
     * Rows without a name get the one the chat screens give their peer: a group its stored group's name, or the
     * settings' "no name" when it has none, the notices row the list's "Notices", and (when singles) a single chat its
     * contact's name or the address's name part.
     */
    private static void nameRows(ChatAccount account, List<Conversation> conversations, boolean singles) throws LormeRelException {
        // A row that already has a name is kept as is; the store is opened again for each group
        // row.
        for (Conversation conversation : conversations) {
            if (!TextUtils.isEmpty(conversation.getUserNickName())) {
                continue;
            }
            if (conversation.getChatType() == ChatTypeEnum.CHAT_GROUP) {
                // A group missing from the store gets the "no name" text as well.
                conversation.setUserNickName(groupName(store(account).getChatGroupByGroupUid(conversation.getPeerId())));
            } else if (conversation.getChatType() == ChatTypeEnum.CHAT_NOTICE) {
                conversation.setUserNickName(mContext.getString(R.string.chat_list_notice_message));
            } else if (singles) {
                conversation.setUserNickName(ChatHelper.getUserNickName(conversation.getPeerId(),
                        BaseContactManager.getInstance().getContact(conversation.getPeerId(), account.getEmail())));
            }
        }
    }

    /** A group's name, or the settings' "no name" when it has none. */
    private static String groupName(Group group) {
        // A null group and an empty name both give the "no name" string resource.
        return group == null || TextUtils.isEmpty(group.getName()) ? mContext.getString(R.string.group_no_name) : group.getName();
    }

    public void listLocalGroupConversation(ChatAccount account) {
        mExecutor.execute(ChatController$$Lambda$42.lambdaFactory$(this, account));
    }

    /**
     * The group list page (ConversationGroupListFragment) hears the local groups themselves:
     * listLocalGroupStart, listLocalGroupListListSuccess or listLocalGroupFailed.
     */
    static void _lambda$listLocalGroupConversation$39(ChatController controller, ChatAccount account) {
        // Both start events go out, then both successes or both failures, so either listener
        // method set works.
        for (ChatControllerCallBack callback : controller.getCallbacks()) {
            callback.listLocalGroupConversationListStart(account);
            callback.listLocalGroupStart(account);
        }
        try {
            List<Conversation> conversations = store(account).listLocalConversation(true);
            List<Group> groups = store(account).listLocalGroupList(false);
            for (Group group : groups) {
                // Names are filled before listeners see the groups, so an unnamed group shows the
                // "no name" text.
                group.setName(groupName(group));
            }
            for (ChatControllerCallBack callback : controller.getCallbacks()) {
                callback.listLocalGroupConversationListSuccess(account, conversations);
                callback.listLocalGroupListListSuccess(account, groups);
            }
        } catch (LormeRelException e) {
            for (ChatControllerCallBack callback : controller.getCallbacks()) {
                callback.listLocalGroupConversationListFailed(account, e.getMessage());
                callback.listLocalGroupFailed(account);
            }
        }
    }

    public void listForwardConversation(ChatAccount account) {
        // Queued store task; rows get names, singles included.
        mExecutor.execute(new StoreTask(this, StoreTask.LIST_FORWARD, account, null, null));
    }

    public void searchConversation(ChatAccount account, String keyword) {
        // keyword travels as the task's id.
        mExecutor.execute(new StoreTask(this, StoreTask.SEARCH_CONVERSATION, account, keyword, null));
    }

    public void setStickedState(ChatAccount account, ChatTypeEnum chatType, String peerId, int operation, ChatControllerCallBack callBack) {
        // Queued; the reply goes to ChatController$23.
        mExecutor.execute(ChatController$$Lambda$57.lambdaFactory$(this, account, peerId, chatType, operation, callBack));
    }

    static void _lambda$setStickedState$54(ChatController controller, ChatAccount account, String peerId, ChatTypeEnum chatType,
                                           int operation, ChatControllerCallBack callBack) {
        HashMap<String, String> params = params(account.getEmail());
        params.put("peer_id", peerId);
        // tt is the ordinal of ChatTypeEnum, so reordering that enum changes what the server
        // receives; op is passed as given.
        params.put("tt", String.valueOf(chatType.ordinal()));
        params.put("op", String.valueOf(operation));
        post(Command.SET_CONVERSATION_STICKET, params, new ChatController$23(controller, callBack, account, peerId, operation));
    }

    public void updateConversationStickedState(ChatAccount account, String peerId, int stickedState) {
        // Local only, on the caller's thread; a store failure is only logged.
        try {
            store(account).updateConversationStickedState(peerId, stickedState);
        } catch (LormeRelException e) {
            MLog.e(TAG, ">>>updateConversationStickedState failed: " + e);
        }
    }

    public void setConversationDeleteState(ChatAccount account, ChatTypeEnum chatType, String peerId, int operation,
                                           ChatControllerCallBack callBack) {
        // Queued; ChatController$24 handles the reply.
        mExecutor.execute(ConversationDeleteStateRunnable.create(this, account, peerId, chatType, callBack, operation));
    }

    static void lambdaSetConversationDeleteState(ChatController controller, ChatAccount account, String peerId, ChatTypeEnum chatType,
                                                 ChatControllerCallBack callBack, int operation) {
        HashMap<String, String> params = params(account.getEmail());
        params.put("peer_id", peerId);
        // Same ordinal rule for tt as for the sticky request.
        params.put("tt", String.valueOf(chatType.ordinal()));
        params.put("op", String.valueOf(operation));
        post(Command.SET_CONVERSATION_DELETE, params, new ChatController$24(controller, callBack, account, peerId, operation));
    }

    public void updateConversationDeleteState(ChatAccount account, String peerId, int deleteState) {
        // Local only; deleteState is written as the number given.
        try {
            store(account).updateConversationDeleteState(peerId, deleteState);
        } catch (LormeRelException e) {
            MLog.e(TAG, ">>>updateConversationDeleteState failed: " + e);
        }
    }

    /**
     * A group removed on the server stays readable: its conversation gets the CAN_READ state.
     * When an account is given, listeners then get its refreshed conversation list.
     */
    void setConversationCanRead(ChatLocalStore chatLocalStore, String peerId, ChatAccount account, boolean canRead) {
        // false does nothing at all, not even the refresh below.
        if (!canRead) {
            return;
        }
        try {
            // Only an existing conversation is marked; a missing one is not created.
            if (chatLocalStore.getChatConversationByPeerId(peerId) != null) {
                chatLocalStore.updateConversationDeleteState(peerId, ChatStateEnum.CAN_READ.ordinal());
            }
        } catch (LormeRelException e) {
            MLog.e(TAG, ">>>setConversationCanRead failed: " + e);
        }
        // The refresh runs on the executor even when the store update failed.
        if (account != null) {
            listLocalConversation(account);
        }
    }

    public void updateConversationNotifyState(ChatAccount account, String peerId, int notifyState) {
        // Local only, on the caller's thread.
        try {
            store(account).updateConversationNotifyState(peerId, notifyState);
        } catch (LormeRelException e) {
            MLog.e(TAG, ">>>updateConversationNotifyState failed: " + e);
        }
    }

    public void setConversationAsRead(ChatAccount account, String peerId) {
        try {
            ChatLocalStore chatLocalStore = store(account);
            // Both the row's counter and every message of the chat are cleared, on the caller's
            // thread.
            chatLocalStore.markConversationAsRead(peerId);
            chatLocalStore.markAllMessagesAsRead(peerId);
        } catch (LormeRelException e) {
            MLog.e(TAG, ">>>setConversationAsRead failed: " + e);
        }
    }

    /**
     * One message of the conversation was read elsewhere (a notice): its unread count drops by
     * one.
     */
    public void readConversationOneMessage(ChatAccount account, String peerId) {
        try {
            ChatLocalStore chatLocalStore = store(account);
            Conversation conversation = chatLocalStore.getChatConversationByPeerId(peerId);
            // A count of 0 is left alone so it never goes negative; e.g. 2 becomes 1.
            if (conversation != null && conversation.getUnreadCount() > 0) {
                chatLocalStore.updateConversationUnreadMsgCount(peerId, conversation.getUnreadCount() - 1);
            }
        } catch (LormeRelException e) {
            MLog.e(TAG, ">>>readConversationOneMessage failed: " + e);
        }
    }

    public void getConversationTotalUnreadCount(ChatAccount account) {
        // Queued; the count reaches every listener.
        mExecutor.execute(ChatController$$Lambda$54.lambdaFactory$(this, account));
    }

    static void _lambda$getConversationTotalUnreadCount$51(ChatController controller, ChatAccount account) {
        try {
            // A store failure is only logged; listeners hear nothing.
            int count = store(account).getConversationTotalUnreadCount();
            for (ChatControllerCallBack callback : controller.getCallbacks()) {
                callback.getConversationTotalUnreadCountSuccess(account, count);
            }
        } catch (LormeRelException e) {
            MLog.e(TAG, ">>>getConversationTotalUnreadCount failed: " + e);
        }
    }

    public void cleanConversationAtNotify(ChatAccount account, String peerId) {
        try {
            // Catches any exception, not just store ones.
            store(account).cleanConversationAtNotify(peerId);
        } catch (Exception e) {
            MLog.e(TAG, ">>>cleanConversationAtNotify failed: " + e);
        }
    }

    public void markConversationGroupNoticeAsRead(ChatAccount account, ChatTypeEnum chatType, String peerId, boolean isRefresh) {
        // Only group chats carry group notices; other types also skip the refresh.
        if (chatType != ChatTypeEnum.CHAT_GROUP) {
            return;
        }
        try {
            store(account).markConversationGroupNoticeAsRead(peerId);
        } catch (LormeRelException e) {
            MLog.e(TAG, ">>>markConversationGroupNoticeAsRead failed: " + e);
        }
        // The refresh runs even when the marking failed.
        if (isRefresh) {
            listLocalConversation(account);
        }
    }

    /**
     * One member: the single chat with that member, created locally when missing. Several members:
     * the group given by groupId when it is stored locally, otherwise a new group named title.
     */
    public void createChattingIfExist(ChatAccount account, String groupId, String title, String[] members,
                                      CreateChattingCallback createChattingCallback) {
        if (createChattingCallback != null) {
            // The start event fires on the caller's thread before anything is queued.
            createChattingCallback.createChattingStart();
        }
        mExecutor.execute(CreateChattingIfExistRunnable.create(this, account, groupId, createChattingCallback, members, title));
    }

    static void lambdaCreateChattingIfExist(ChatController controller, ChatAccount account, String groupId,
                                            CreateChattingCallback createChattingCallback, String[] members, String title) {
        try {
            ChatLocalStore chatLocalStore = store(account);
            // No group id and exactly one member means a single chat, e.g. members {"b@x"} opens
            // or creates the conversation with b@x.
            if (TextUtils.isEmpty(groupId) && members != null && members.length == 1) {
                Conversation conversation = chatLocalStore.getChatConversationByPeerId(members[0]);
                if (conversation == null) {
                    conversation = ChatHelper.creataConversationBean(members[0]);
                    // A new row's last-message time is the current server time.
                    conversation.setLastMsgSendTime(ChatHelper.getRealServerTime());
                    chatLocalStore.saveOrUpdateChatConversation(conversation);
                } else if (conversation.getDeleteState() == ChatStateEnum.DELETE) {
                    chatLocalStore.updateConversationDeleteState(members[0], ChatStateEnum.NORMAL.ordinal());
                }
                if (createChattingCallback != null) {
                    createChattingCallback.createChattingSuccess(conversation);
                }
                return;
            }
            if (!TextUtils.isEmpty(groupId)) {
                Group group = chatLocalStore.getChatGroupByGroupUid(groupId);
                // A stored group whose state is 1, the value the receiver-name task treats as
                // deleted, falls through to creating the group again with this id sent as gid.
                if (group != null && group.getState() != 1) {
                    Conversation conversation = chatLocalStore.getChatConversationByPeerId(groupId);
                    if (conversation == null) {
                        // The group name serves as the new conversation's preview text, with a
                        // TIPS type.
                        conversation = ChatHelper.createConversation(groupId, ChatTypeEnum.CHAT_GROUP, group.getName(),
                                ChatMessageTypeEnum.TIPS, ChatHelper.getRealServerTime());
                        chatLocalStore.saveOrUpdateChatConversation(conversation);
                    }
                    if (createChattingCallback != null) {
                        createChattingCallback.createChattingSuccess(conversation);
                    }
                    return;
                }
            }
            List<GroupMember> memberList = new ArrayList<>();
            if (members != null) {
                for (String email : members) {
                    // The creator is dropped, case-insensitively; e.g. members {me, b, c} send
                    // "b,c".
                    if (!email.equalsIgnoreCase(account.getEmail())) {
                        memberList.add(ChatHelper.createGroupMember(email, false, false));
                    }
                }
            }
            HashMap<String, String> params = params(account.getEmail());
            params.put("name", title == null ? "" : title);
            params.put("members", join(memberList));
            if (!TextUtils.isEmpty(groupId)) {
                params.put("gid", groupId);
            }
            // ChatController$3 gets the trimmed member list to store with the new group.
            post(Command.CREATE_GROUP, params, new ChatController$3(controller, createChattingCallback, account, chatLocalStore, memberList));
        } catch (LormeRelException e) {
            // Only store errors reach here; an HTTP failure is the handler's to report.
            MLog.e(TAG, ">>>createChattingIfExist failed: " + e);
            if (createChattingCallback != null) {
                createChattingCallback.createChattingFailed();
            }
        }
    }

    public void updateConversationLastMessage(ChatAccount account, Conversation conversation) {
        mExecutor.execute(ChatController$$Lambda$40.lambdaFactory$(this, account, conversation));
    }

    static void _lambda$updateConversationLastMessage$37(ChatController controller, ChatAccount account, Conversation conversation) {
        // Inserted when the row is missing, otherwise only its last-message fields are updated.
        try {
            ChatLocalStore chatLocalStore = store(account);
            if (chatLocalStore.getChatConversationByPeerId(conversation.getPeerId()) == null) {
                chatLocalStore.saveOrUpdateChatConversation(conversation);
            } else {
                chatLocalStore.updateConversationLastMessage(conversation);
            }
        } catch (LormeRelException e) {
            MLog.e(TAG, ">>>updateConversationLastMessage failed: " + e);
        }
    }

    // ------------------------------------------------------------------ messages

    public void saveMessageToDbAndSend(ChatAccount account, ChatMessage chatMessage) {
        // No progress listener: uploads report only through the ChatControllerCallBacks.
        saveMessageToDbAndSend(account, chatMessage, null);
    }

    /**
     * Stores the message as in progress on the caller's thread, so that a chat page read from the
     * store afterwards (a history sync's reload) holds it, and sends it on the executor; a message
     * with an attachment not yet on OSS is sent by ChatController$2 once the upload has finished.
     */
    public void saveMessageToDbAndSend(ChatAccount account, ChatMessage chatMessage, ProgressListener progressListener) {
        // Fills what callers may leave out: sender defaults to the account, chat type to single.
        if (TextUtils.isEmpty(chatMessage.getSender())) {
            chatMessage.setSender(account.getEmail());
        }
        if (chatMessage.getChatType() == null) {
            chatMessage.setChatType(ChatTypeEnum.CHAT_SINGLE);
        }
        // The conversation is always the receiver, which for a group message is the group id.
        chatMessage.setConversationId(chatMessage.getReceiver());
        chatMessage.setDirect(ChatDirectEnum.SEND);
        chatMessage.setFromSameAccount(true);
        chatMessage.setRead(true);
        // INPROGRESS until onMessageSent; rows left in it are turned to FAIL by
        // updatChatMessageSending2failSendState.
        chatMessage.setMessageState(ChatSendStatusEnum.INPROGRESS);
        // A non-zero time set by the caller is kept.
        if (chatMessage.getTime() == 0) {
            chatMessage.setTime(ChatHelper.getRealServerTime());
        }
        try {
            ChatLocalStore chatLocalStore = store(account);
            ChatAttachmentMsg attachment = chatMessage.getAttachment();
            if (attachment != null) {
                // The attachment is stored before the message, so the message's attachment id
                // points at a stored row.
                chatMessage.setAttachmentId(attachment.getAttachmentId());
                chatLocalStore.saveOrUpdateAttachment(attachment);
            }
            // a REPEAL notice is only sent: headerRepealMessage has already turned its message into the notice
            if (chatMessage.getMessageType() != ChatMessageTypeEnum.REPEAL) {
                chatLocalStore.saveOrUpdateChatMessage(chatMessage);
                chatLocalStore.updateChatConversation(chatMessage);
            }
            // Sending waits for a pool thread; the message is already in the store by then.
            mExecutor.execute(new SendTask(this, account, chatMessage, progressListener));
        } catch (LormeRelException e) {
            // Store failure: listeners hear sendMessageFail and nothing is queued.
            sendFailed(chatMessage, e);
        }
    }

    void doSendSavedMessage(ChatAccount account, ChatMessage chatMessage, ProgressListener progressListener) {
        ChatAttachmentMsg attachment = chatMessage.getAttachment();
        try {
            // Uploads first when the attachment has a local file and is not UPLOAD_SUCCESSED; one
            // with no local path is sent as it is.
            if (attachment != null && attachment.getAttachmentState() != ChatAttachmentStateEnum.UPLOAD_SUCCESSED
                    && !TextUtils.isEmpty(attachment.getAttachmentLocalPath())) {
                uploadAttachment(account, store(account), chatMessage, progressListener);
            } else {
                // An uploaded or attachment-free message is published straight away.
                sendMessage(account, topicOf(chatMessage), chatMessage);
            }
        } catch (LormeRelException e) {
            sendFailed(chatMessage, e);
        }
    }

    private void sendFailed(ChatMessage chatMessage, LormeRelException e) {
        // Only listeners hear of it; the stored send state is not touched here.
        MLog.e(TAG, ">>>saveMessageToDbAndSend failed: " + e);
        for (ChatControllerCallBack callback : getCallbacks()) {
            callback.sendMessageFail(chatMessage);
        }
    }

    private void uploadAttachment(ChatAccount account, ChatLocalStore chatLocalStore, ChatMessage chatMessage,
                                  ProgressListener progressListener) throws LormeRelException {
        ChatAttachmentMsg attachment = chatMessage.getAttachment();
        File file = new File(attachment.getAttachmentLocalPath());
        // The key is derived from the file's MD5, so the same content maps to the same object,
        // e.g. a file with MD5 m gets key "chat/m".
        String md5 = FileUtil.aliOSSMD5Str(file);
        String objectKey = "chat/" + md5;
        attachment.setAttachmentMd5(md5);
        attachment.setAttachmentOSSObjectKey(objectKey);
        attachment.setAttachmentLength(file.length());
        // UPLOADING is saved before the put starts, so rows read from the store show the transfer.
        attachment.setAttachmentState(ChatAttachmentStateEnum.UPLOADING);
        chatLocalStore.saveOrUpdateAttachment(attachment);
        if (progressListener != null) {
            // Progress is keyed by the message id for this listener.
            progressListener.onStart(chatMessage.getMsgId());
        }
        PutObjectRequest put = new PutObjectRequest(OSS_BUCKET_NAME, objectKey, file.getAbsolutePath());
        // One object serves as both progress and completion callback; ChatController$2 publishes
        // the message when the upload finishes.
        UploadListener listener = new UploadListener(objectKey,
                new ChatController$2(this, progressListener, attachment, account, chatMessage));
        put.setProgressCallback(listener);
        // Both maps are filled under one lock; the task handle is stored only after asyncPutObject
        // returns, so a cancel arriving before that finds nothing to cancel.
        synchronized (mUploadTaskLock) {
            mUploadTask.put(attachment.getAttachmentId(), chatMessage);
            mUploaderMap.put(attachment.getAttachmentId(), ossClient().asyncPutObject(put, listener));
        }
    }

    /**
     * Publishes the message; the send state becomes SUCCESS or FAIL when the broker answers.
     */
    void sendMessage(ChatAccount account, IMqttTopic topic, ChatMessage chatMessage) {
        if (chatMessage.getChatTypeServerEnum() == null) {
            // Messages without a server kind default to CHAT_MSG.
            chatMessage.setChatTypeServerEnum(ChatTypeServerEnum.CHAT_MSG);
        }
        // The same callback object serves the broker's answer and a local throw, so both failures
        // take one path.
        SendMessageCallback callback = new SendMessageCallback(this, account, chatMessage);
        try {
            getMqttManager().publish(topic, new MqttMsg(IMJsonCreater.createChatMessage(chatMessage).toString()), callback);
        } catch (MqttException | RuntimeException e) {
            MLog.e(TAG, ">>>send message failed: " + e);
            // No token exists when publish itself throws, hence null.
            callback.onFailure(null, e);
        }
    }

    void onMessageSent(ChatAccount account, ChatMessage chatMessage, boolean success) {
        // The in-memory message is updated too, so the object held by the screen matches the
        // store.
        ChatSendStatusEnum state = success ? ChatSendStatusEnum.SUCCESS : ChatSendStatusEnum.FAIL;
        chatMessage.setMessageState(state);
        try {
            // A store failure is logged and listeners are still told.
            updataChatMessageSendState(store(account), chatMessage.getConversationId(), chatMessage.getMsgId(), state);
        } catch (LormeRelException e) {
            MLog.e(TAG, ">>>update send state failed: " + e);
        }
        for (ChatControllerCallBack callback : getCallbacks()) {
            if (success) {
                callback.sendMessageSuccess(chatMessage.getMsgId());
            } else {
                callback.sendMessageFail(chatMessage);
            }
        }
    }

    void updataChatMessageSendState(ChatLocalStore chatLocalStore, String conversationId, String msgId, ChatSendStatusEnum state)
            throws LormeRelException {
        // The message row first, then the conversation's last-send state when a conversation id is
        // known.
        chatLocalStore.updateChatMessageSendState(msgId, state);
        if (conversationId != null) {
            chatLocalStore.updateConversationSendState(conversationId, state);
        }
    }

    /**
     * HELLO messages to the helper account are sent without being stored.
     */
    public void sendMessageToHelpAccount(ChatAccount account, ChatMessage chatMessage) {
        // Only the sender is defaulted; nothing here is written to the store.
        if (TextUtils.isEmpty(chatMessage.getSender())) {
            chatMessage.setSender(account.getEmail());
        }
        // Forced to single, whatever chat type the caller set.
        chatMessage.setChatType(ChatTypeEnum.CHAT_SINGLE);
        sendMessage(account, TopicHelper.getSingleChatTopic(chatMessage.getSender(), chatMessage.getReceiver()), chatMessage);
    }

    /**
     * Publishes a tips message to the group; the caller stores it.
     */
    void sendTipsMessage(ChatAccount account, String groupId, ChatMessage tipsMessage) {
        // Plain MQTTCallback: no send state is tracked for tips.
        publish(groupTopic(groupId), IMJsonCreater.createChatMessage(tipsMessage));
    }

    private void publish(IMqttTopic topic, JSONObject json) {
        // A creator that gives null means nothing to send; publish errors are only logged, with no
        // retry.
        if (json == null) {
            return;
        }
        try {
            getMqttManager().publish(topic, new MqttMsg(json.toString()), new MQTTCallback());
        } catch (MqttException | RuntimeException e) {
            MLog.e(TAG, ">>>publish to " + topic.getName() + " failed: " + e);
        }
    }

    /**
     * A fresh random message id and the server time each call; cmdReceiver is left for the caller
     * to set.
     */
    private ChatMessage createGroupCmdMessage(ChatAccount account, String groupId, String groupName, GroupCmdEnum cmdEnum) {
        ChatMessage message = new ChatMessage();
        message.setMsgId(UUID.randomUUID().toString());
        message.setTime(ChatHelper.getRealServerTime());
        message.setChatTypeServerEnum(ChatTypeServerEnum.CHAT_GROUP_CMD_MSG);
        message.setChatType(ChatTypeEnum.CHAT_GROUP);
        message.setSender(account.getEmail());
        message.setReceiver(groupId);
        GroupCmdMsg cmd = new GroupCmdMsg();
        cmd.setGroupCmdEnum(cmdEnum);
        cmd.setCmdSender(account.getEmail());
        cmd.setGid(groupId);
        cmd.setGroupName(groupName);
        message.setGroupCmdMsg(cmd);
        return message;
    }

    /**
     * An invitation goes to each invited member's own topic (they are not in the group topic yet);
     * a kick goes to the group once per removed member; any other command once to the group.
     */
    void sendGroupCmdMessage(ChatAccount account, ChatLocalStore chatLocalStore, String groupId, String groupName,
                             List<GroupMember> members, GroupCmdEnum cmdEnum) throws LormeRelException {
        // Invite and kick are sent once per member; a null member list sends nothing.
        if (cmdEnum == GroupCmdEnum.CMD_JOIN_GROUP_INVITE || cmdEnum == GroupCmdEnum.CMD_KICKEDOFF_GROUP) {
            if (members == null) {
                return;
            }
            for (GroupMember member : members) {
                // Members without an address and the acting account itself are skipped,
                // case-insensitively.
                if (member.getEmail() == null || member.getEmail().equalsIgnoreCase(account.getEmail())) {
                    continue;
                }
                ChatMessage message = createGroupCmdMessage(account, groupId, groupName, cmdEnum);
                message.getGroupCmdMsg().setCmdReceiver(member.getEmail());
                // Invitations go to the member's own topic, kicks to the group topic.
                IMqttTopic topic = cmdEnum == GroupCmdEnum.CMD_JOIN_GROUP_INVITE
                        ? TopicHelper.createTopic(TopicHelper.USER_CHAT_TOPIC, member.getEmail()) : groupTopic(groupId);
                publish(topic, IMJsonCreater.createGroupCmdMsg(message));
            }
            return;
        }
        // Other commands go once to the group topic before being applied locally below.
        publish(groupTopic(groupId), IMJsonCreater.createGroupCmdMsg(createGroupCmdMessage(account, groupId, groupName, cmdEnum)));
        if (cmdEnum == GroupCmdEnum.CMD_LEAVE_GROUP) {
            // A group the user left leaves this device with its conversation.
            chatLocalStore.deleteGroupById(groupId);
            chatLocalStore.deleteConversationByPeerId(groupId);
        } else if (cmdEnum == GroupCmdEnum.CMD_DELETE_GROUP) {
            // Delete keeps the group row with delete state 1 but removes its member links.
            chatLocalStore.deleteGroupMemberRelationByGroupId(groupId);
            chatLocalStore.updateGroupDeleteStateById(groupId, 1);
        } else if (cmdEnum == GroupCmdEnum.CMD_RENAME) {
            // The renamer's own group takes the new name, as the arrived command gives it to the others.
            storeGroupName(chatLocalStore, groupId, groupName);
        }
        // Leave and delete also drop the group topic; rename keeps it.
        if (cmdEnum == GroupCmdEnum.CMD_LEAVE_GROUP || cmdEnum == GroupCmdEnum.CMD_DELETE_GROUP) {
            unSubscripeTopic(groupTopic(groupId), chatLocalStore);
        }
    }

    /** Gives the stored group its new name; false when the group is not stored. */
    private static boolean storeGroupName(ChatLocalStore chatLocalStore, String groupId, String name) throws LormeRelException {
        // A missing group changes nothing and gives false, which the arrival handler uses to stay
        // silent.
        Group group = chatLocalStore.getChatGroupByGroupUid(groupId);
        if (group == null) {
            return false;
        }
        group.setName(name);
        chatLocalStore.updateGroupName(group);
        return true;
    }

    void sendGroupCmdMessage_Ban(ChatAccount account, ChatLocalStore chatLocalStore, String groupId, GroupCmdEnum cmdEnum,
                                 int banFlag, String[] banList, String[] unbanList) throws LormeRelException {
        // The group name is left null for ban commands.
        ChatMessage message = createGroupCmdMessage(account, groupId, null, cmdEnum);
        message.getGroupCmdMsg().setGroupBanFlag(banFlag);
        // Null arrays become null lists rather than empty ones.
        message.getGroupCmdMsg().setBanMembers(banList == null ? null : Arrays.asList(banList));
        message.getGroupCmdMsg().setUnbanMembers(unbanList == null ? null : Arrays.asList(unbanList));
        // Only published; the local group is not changed here.
        publish(groupTopic(groupId), IMJsonCreater.createGroupCmdMsg(message));
    }

    void sendGroupCmdMessage_TransferGroup(ChatAccount account, ChatLocalStore chatLocalStore, String groupId, GroupCmdEnum cmdEnum,
                                           String toAccountEmail) throws LormeRelException {
        ChatMessage message = createGroupCmdMessage(account, groupId, null, cmdEnum);
        // The new owner travels in the command; nothing is stored here.
        message.getGroupCmdMsg().setTransferGroupNewOWner(toAccountEmail);
        publish(groupTopic(groupId), IMJsonCreater.createGroupCmdMsg(message));
    }

    void sendGroupCmdMessage_UpdateAdmin(ChatAccount account, ChatLocalStore chatLocalStore, String groupId, GroupCmdEnum cmdEnum,
                                         String[] adminList) throws LormeRelException {
        ChatMessage message = createGroupCmdMessage(account, groupId, null, cmdEnum);
        // The full admin list, as built by updateAdmin, is sent in the command.
        message.getGroupCmdMsg().setAdminArray(adminList);
        publish(groupTopic(groupId), IMJsonCreater.createGroupCmdMsg(message));
    }

    /**
     * Fetches one page of a conversation's history from the server; ChatController$7 stores what
     * is new and hands the local page to the listener.
     */
    public void syncChatMessage(ChatAccount account, ChatTypeEnum chatType, String peerId, int count, boolean isShowProgress,
                                long maxTime, long syncId, boolean isNewAsyncID, boolean isMustCleanData,
                                ChatControllerCallBack callBack) {
        // The start event fires on the caller's thread, before the store is opened.
        if (callBack != null) {
            callBack.loadChatMessageListStart(isShowProgress);
        }
        try {
            HashMap<String, String> params = params(account.getEmail());
            params.put("peer_id", peerId);
            params.put("tt", String.valueOf(chatType.ordinal()));
            params.put("count", String.valueOf(count));
            // Long.MAX_VALUE means "from the newest": no ts is sent; any other value asks for
            // messages before that time.
            if (maxTime != Long.MAX_VALUE) {
                params.put("ts", String.valueOf(maxTime));
            }
            // tt is the chat type's ordinal; the handler gets every argument it needs to store the
            // page and answer the listener.
            post(Command.SEARCH_REMOTE_CHAT_MESSAGE, params, new ChatController$7(this, syncId, isNewAsyncID, account, store(account),
                    peerId, chatType.ordinal(), callBack, count, maxTime, isMustCleanData));
        } catch (LormeRelException e) {
            // Only a store failure reaches here; network errors are the handler's to report.
            if (callBack != null) {
                callBack.loadChatMessageListFailed();
            }
        }
    }

    /**
     * A page of local messages older than time, read on the caller's thread: the chat screen asks
     * for it before its history sync and so gets it first. When loading more and the store has
     * fewer than count of them, the page is fetched from the server instead.
     */
    public void loadChatMessageWithLastMessage(ChatAccount account, ChatMessage lastMessage, int count, long time, ChatTypeEnum chatType,
                                               long syncId, boolean isLoadMore, ChatControllerCallBack callBack) {
        String peerId = lastMessage.getConversationId();
        try {
            List<ChatMessage> list = store(account).listLocalChatMessage(peerId, count, time);
            // E.g. count 20 with 12 local rows while loading more: the server is asked for 20
            // messages older than time, and the 12 local rows are not delivered here.
            if (isLoadMore && (list == null || list.size() < count)) {
                syncChatMessage(account, chatType, peerId, count, false, time, syncId, false, false, callBack);
                return;
            }
            // Names and avatars are filled only for a non-empty page.
            if (list != null && list.size() > 0) {
                list = ChatHelper.getChatMessageWithContactAvatarAndName(list, account.getEmail());
            }
            if (callBack != null) {
                // The two flags are always opposite: a first load sets the first, loading more
                // sets the second.
                callBack.loadChatMessageListSuccess(list, !isLoadMore, isLoadMore);
            }
        } catch (LormeRelException e) {
            if (callBack != null) {
                callBack.loadChatMessageListFailed();
            }
        }
    }

    void getChatMessageByMid(ChatAccount account, String peerId, int chatType, String mid, ChatLocalStore chatLocalStore,
                             ChatControllerCallBack callBack) {
        HashMap<String, String> params = params(account.getEmail());
        params.put("peer_id", peerId);
        // chatType arrives already numeric here and is sent as it is.
        params.put("tt", String.valueOf(chatType));
        params.put("mid", mid);
        // ChatController$8 stores the fetched message and answers the listener.
        post(Command.GET_CHAT_MESSAGE, params, new ChatController$8(this, chatLocalStore, account, callBack));
    }

    /**
     * The stored message, or null; when it is missing, listeners also hear
     * getChatMessageByMsgIdFailed (or Success, should it have been stored meanwhile).
     */
    public ChatMessage getChatMessageByMsgId(ChatAccount account, String msgId) {
        ChatMessage message = null;
        try {
            message = store(account).getChatMessageByMsgId(msgId);
        } catch (LormeRelException e) {
            MLog.e(TAG, ">>>getChatMessageByMsgId failed: " + e);
        }
        // A missing message also queues a second lookup; the caller still gets null at once.
        if (message == null) {
            mExecutor.execute(ChatController$$Lambda$39.lambdaFactory$(this, account, msgId));
        }
        return message;
    }

    static void _lambda$getChatMessageByMsgId$36(ChatController controller, ChatAccount account, String msgId) {
        ChatMessage message = null;
        try {
            message = store(account).getChatMessageByMsgId(msgId);
        } catch (LormeRelException e) {
            MLog.e(TAG, ">>>getChatMessageByMsgId failed: " + e);
        }
        // Every listener hears the queued lookup's result, not just the caller.
        for (ChatControllerCallBack callback : controller.getCallbacks()) {
            if (message != null) {
                callback.getChatMessageByMsgIdSuccess(message);
            } else {
                callback.getChatMessageByMsgIdFailed();
            }
        }
    }

    public void deleteChatMessageByMsgId(ChatAccount account, String msgId) {
        // Queued; the result reaches every listener.
        mExecutor.execute(ChatController$$Lambda$38.lambdaFactory$(this, account, msgId));
    }

    static void _lambda$deleteChatMessageByMsgId$35(ChatController controller, ChatAccount account, String msgId) {
        try {
            // Success is reported only after the store delete returns.
            store(account).deleteChatMessageByMsgId(msgId);
            for (ChatControllerCallBack callback : controller.getCallbacks()) {
                callback.deleteChatMessageByMsgIdSuccess(msgId);
            }
        } catch (LormeRelException e) {
            for (ChatControllerCallBack callback : controller.getCallbacks()) {
                callback.deleteChatMessageByMsgIdFailed();
            }
        }
    }

    /**
     * Recalls a sent message on the server; ChatController$21 handles the reply.
     */
    public void repealChatMessage(ChatAccount account, ChatMessage chatMessage) {
        // Queued; the reply goes to ChatController$21.
        mExecutor.execute(ChatController$$Lambda$56.lambdaFactory$(this, chatMessage, account));
    }

    static void _lambda$repealChatMessage$53(ChatController controller, ChatMessage chatMessage, ChatAccount account) {
        HashMap<String, String> params = params(account.getEmail());
        params.put("mid", chatMessage.getMsgId());
        params.put("to", chatMessage.getReceiver());
        // tt is 0 when the message has no chat type.
        params.put("tt", String.valueOf(chatMessage.getChatType() == null ? 0 : chatMessage.getChatType().ordinal()));
        post(Command.CHAT_MSG_RECALL, params, new ChatController$21(controller, chatMessage, account, chatMessage.getMsgId()));
    }

    /**
     * Applies a REPEAL message: the recalled message (its repeal id) shows "... recalled a message"
     * and is marked recalled; on one's own recall it keeps its text as repeal content, for Re-edit.
     * Gives the recalled message, or null when there is none or it was recalled before.
     */
    ChatMessage headerRepealMessage(ChatAccount account, ChatLocalStore chatLocalStore, ChatMessage repealMessage) throws LormeRelException {
        // Nothing to do when the recalled message is not stored; an already recalled one is
        // skipped too, unless it is the very object passed in as the notice.
        ChatMessage recalled = chatLocalStore.getChatMessageByMsgId(repealMessage.getRepealId());
        if (recalled == null || (recalled.getRecall() != null && recalled.getRecall() && recalled != repealMessage)) {
            return null;
        }
        // Our own recall is recognized by the flag or by the sender matching the account,
        // case-insensitively.
        boolean own = Boolean.TRUE.equals(repealMessage.getFromSameAccount())
                || account.getEmail().equalsIgnoreCase(repealMessage.getSender());
        String who;
        if (own) {
            // Our own recall names "you" through the string resource; others are named from the
            // account's contacts.
            who = mContext.getString(R.string.you);
        } else {
            who = ChatHelper.getUserNickName(repealMessage.getSender(),
                    BaseContactManager.getInstance().getContact(repealMessage.getSender(), account.getEmail()));
        }
        // The original text is kept only once: a message already of REPEAL type keeps the text
        // saved the first time.
        if (own && recalled.getMessageType() != ChatMessageTypeEnum.REPEAL) {
            recalled.setRepealContent(recalled.getMessageContent());
        }
        // The recall text is the repeal_msg resource filled with who.
        recalled.setMessageContent(mContext.getString(R.string.repeal_msg, who));
        recalled.setMessageType(ChatMessageTypeEnum.REPEAL);
        recalled.setRecall(true);
        chatLocalStore.updateChatMessageWithRecall(recalled);
        // ChatController$21 hands in the shown message itself, which then shows what the store holds
        if (recalled != repealMessage && recalled.getMsgId().equals(repealMessage.getMsgId())) {
            repealMessage.setMessageContent(recalled.getMessageContent());
            repealMessage.setRepealContent(recalled.getRepealContent());
            repealMessage.setRecall(true);
        }
        // The conversation row's preview changes only when the recalled message is still the
        // chat's last one.
        ChatMessage last = chatLocalStore.getLastChatMessageByMsgPeerId(recalled.getConversationId());
        if (last != null && recalled.getMsgId().equals(last.getMsgId())) {
            chatLocalStore.updateConversationLastMessageContent(recalled.getConversationId(), recalled.getMessageContent());
        }
        return recalled;
    }

    public void markAllMessagesAsRead(ChatAccount account, ChatTypeEnum chatType, String peerId, boolean isRefresh) {
        try {
            ChatLocalStore chatLocalStore = store(account);
            // Messages first, then the row's counters; on the caller's thread.
            chatLocalStore.markAllMessagesAsRead(peerId);
            chatLocalStore.markConversationAsRead(peerId);
        } catch (LormeRelException e) {
            MLog.e(TAG, ">>>markAllMessagesAsRead failed: " + e);
        }
        // The refresh runs even if marking failed.
        if (isRefresh) {
            listLocalConversation(account);
        }
    }

    public void markVoiceMessagesAsReadById(ChatAccount account, String attachmentId) {
        // Queued; failures are only logged.
        mExecutor.execute(ChatController$$Lambda$37.lambdaFactory$(account, attachmentId));
    }

    static void _lambda$markVoiceMessagesAsReadById$34(ChatAccount account, String attachmentId) {
        try {
            store(account).markVoiceMessagesAsReadById(attachmentId);
        } catch (LormeRelException e) {
            MLog.e(TAG, ">>>markVoiceMessagesAsReadById failed: " + e);
        }
    }

    /**
     * Messages left "sending" by an earlier run are marked failed.
     */
    public void updatChatMessageSending2failSendState() {
        // Per account; a store that cannot be opened skips only that account.
        for (ChatAccount account : ChatAccountManager.getInstance(mContext).getAccountList()) {
            try {
                ChatLocalStore chatLocalStore = store(account);
                // Both message rows and conversation last-send states move from INPROGRESS to
                // FAIL.
                chatLocalStore.updateAllChatMessageSendState(ChatSendStatusEnum.INPROGRESS, ChatSendStatusEnum.FAIL);
                chatLocalStore.updateAllChatConversationLastSendState(ChatSendStatusEnum.INPROGRESS, ChatSendStatusEnum.FAIL);
            } catch (LormeRelException e) {
                MLog.e(TAG, ">>>updatChatMessageSending2failSendState failed: " + e);
            }
        }
    }

    public void cleanAllChatMessage(ChatAccount account, String peerId) {
        // Queued store task; success or failure reaches every listener.
        mExecutor.execute(new StoreTask(this, StoreTask.CLEAN_MESSAGES, account, peerId, null));
    }

    static void lambdaCleanAllChatDbData(ChatController controller, ChatAccount account) {
        try {
            // Wipes the account's whole store; listeners hear cleanAllChatConversationData only on
            // success.
            store(account).cleanAllData();
            for (ChatControllerCallBack callback : controller.getCallbacks()) {
                callback.cleanAllChatConversationData(account);
            }
        } catch (LormeRelException e) {
            MLog.e(TAG, ">>>cleanAllChatDbData failed: " + e);
        }
    }

    public void getAllMessagesCount(ChatAccount account, String peerId, ChatControllerCallBack callBack) {
        // Queued; only the given listener hears the count.
        mExecutor.execute(ChatController$$Lambda$33.lambdaFactory$(account, peerId, callBack));
    }

    static void _lambda$getAllMessagesCount$30(ChatAccount account, String peerId, ChatControllerCallBack callBack) {
        try {
            int count = store(account).getAllMessagesCount(peerId);
            // A null listener makes the count go nowhere.
            if (callBack != null) {
                callBack.getAllMessagesCount(count);
            }
        } catch (LormeRelException e) {
            MLog.e(TAG, ">>>getAllMessagesCount failed: " + e);
        }
    }

    public void searchLocalChatMessage(ChatAccount account, String peerId, String keyword) {
        // The keyword rides as the task's extra and is handed back with the results.
        mExecutor.execute(new StoreTask(this, StoreTask.SEARCH_MESSAGES, account, peerId, keyword));
    }

    public void updateChatDraft(ChatAccount account, String peerId, String content, boolean isSave) {
        try {
            // isSave is passed to the store as it is.
            store(account).updateChatDraft(peerId, content, isSave);
        } catch (LormeRelException e) {
            MLog.e(TAG, ">>>updateChatDraft failed: " + e);
        }
        // The conversation list shows the draft on the chat's row and opens the chat with it.
        listLocalConversation(account);
    }

    public String getDraftParam(ChatAccount account, String peerId) {
        try {
            // Any failure, not just a store error, gives null.
            return store(account).getDraftParam(peerId);
        } catch (Exception e) {
            MLog.e(TAG, ">>>getDraftParam failed: " + e);
            return null;
        }
    }

    public void updateDraftAtParam(ChatAccount account, String peerId, String atParam) {
        // Any exception is caught and logged.
        try {
            store(account).updateDraftAtParam(peerId, atParam);
        } catch (Exception e) {
            MLog.e(TAG, ">>>updateDraftAtParam failed: " + e);
        }
    }

    /**
     * Makes a server-side history of the given messages for a merged forward; ChatController$55
     * gives the listener the merge message.
     */
    public void createChatHistory(Context context, String peerId, String brief, String msgIds, ChatControllerCallBack callBack) {
        // Queued; ChatController$55 builds the merge message.
        mExecutor.execute(CreateChatHistoryRunnable.create(this, context, peerId, brief, msgIds, callBack));
    }

    static void lambdaCreateChatHistory(ChatController controller, Context context, String peerId, String brief, String msgIds,
                                        ChatControllerCallBack callBack) {
        // Uses the default chat account, whichever account the chat belongs to.
        ChatAccount account = ChatAccountManager.getInstance(context).getDefaultAccount();
        HashMap<String, String> params = params(account.getEmail());
        params.put("peer_id", peerId);
        // brief and mids are sent as given.
        params.put("brief", brief);
        params.put("mids", msgIds);
        post(Command.CREATE_CHAT_HISTORY, params, new ChatController$55(controller, peerId, account.getBaseAccount(), brief, callBack));
    }

    public void getChatHistory(Context context, String historyId, ChatControllerCallBack callBack) {
        // Queued; ChatController$56 parses the history for the listener.
        mExecutor.execute(GetChatHistoryRunnable.create(this, context, historyId, callBack));
    }

    static void lambdaGetChatHistory(ChatController controller, Context context, String historyId, ChatControllerCallBack callBack) {
        // The default chat account makes this request too.
        ChatAccount account = ChatAccountManager.getInstance(context).getDefaultAccount();
        HashMap<String, String> params = params(account.getEmail());
        params.put("history_id", historyId);
        post(Command.GET_CHAT_HISTORY, params, new ChatController$56(controller, callBack, context));
    }

    /**
     * The peer has not used the app yet: the messages sent go to it (or, for a group, to the members
     * stored for the group) as an HTML mail from the account, which the application sends.
     */
    public void sendMailIfUnusedLormerel(ChatAccount account, String peerId, List<ChatMessage> messages) {
        // The list is copied when the task is made, so the caller may keep changing its own.
        mExecutor.execute(new OfflineMailTask(this, account, peerId, messages));
    }

    void doSendMailIfUnusedLormerel(ChatAccount account, String peerId, List<ChatMessage> messages) {
        List<String> receivers = new ArrayList<>();
        try {
            // A stored group: the receivers are its stored members except this account, and the
            // group is reloaded with ChatController$25, which keeps the member emails in
            // localGroupMemberEmails.
            if (store(account).getChatGroupByGroupUid(peerId) != null) {
                for (GroupMember member : store(account).listGroupMembers(peerId)) {
                    receivers.add(member.getEmail());
                }
                receivers.remove(account.getEmail());
                asynloadGroupInfo(account, peerId, false, new ChatController$25(this));
            } else {
                // Not a stored group: the peer id itself is the one receiver.
                receivers.add(peerId);
            }
        } catch (LormeRelException e) {
            // A store error treats the peer as a single address.
            receivers.add(peerId);
        }
        List<ChatMessage> sent = new ArrayList<>();
        for (ChatMessage message : messages) {
            // Only messages this account sent are put into the mail.
            if (message.getDirect() == ChatDirectEnum.SEND) {
                sent.add(message);
            }
        }
        // Nothing of ours to forward: no mail is sent, though the group reload above has already
        // been queued.
        if (sent.isEmpty()) {
            return;
        }
        // One mail per receiver, each body built for that receiver.
        for (String receiver : receivers) {
            ChatManager.getInstance().sendUnusedLormerelMail(account.getBaseAccount(), receiver,
                    MailHelper.createUnUsedLormerelMailHtml(mContext, sent, account, receiver));
        }
    }

    // ------------------------------------------------------------------ attachments

    /**
     * An original image is used as is; otherwise it is scaled to at most 1280 px and saved as JPEG
     * under the chat image folder.
     */
    public void handleSendImage(ChatAccount account, String imagePath, boolean isFullImage, HandleImageCallback callback) {
        // Queued; the callback is called from the pool thread.
        mExecutor.execute(ChatController$$Lambda$55.lambdaFactory$(imagePath, isFullImage, account, callback));
    }

    static void _lambda$handleSendImage$52(String imagePath, boolean isFullImage, ChatAccount account, HandleImageCallback callback) {
        File source = new File(imagePath);
        // A missing file fails with the image_error text.
        if (!source.exists()) {
            callback.fail(mContext.getString(R.string.image_error));
            return;
        }
        // A full image is handed back by its own path, with no copy.
        if (isFullImage) {
            callback.success(imagePath);
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the size first, without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int sample = 1;
        // Doubles until the longer side fits, e.g. 4000x3000: 4000 > 1280, 2000 > 1280, then 1000
        // fits, so sample 4 decodes at 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / sample > 1280) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        // BitmapFactory scales by this power of two.
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        // A file the decoder cannot read fails with the same text as a missing one.
        if (bitmap == null) {
            callback.fail(mContext.getString(R.string.image_error));
            return;
        }
        // A random name keeps repeated sends of one picture from overwriting each other.
        File target = new File(sInstance.chatFileDir("image"), UUID.randomUUID() + ".jpg");
        try (OutputStream out = new FileOutputStream(target)) {
            // JPEG at quality 80.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            callback.success(target.getAbsolutePath());
        } catch (Exception e) {
            callback.fail(e.getMessage());
        } finally {
            // Freed after writing, whatever the outcome.
            bitmap.recycle();
        }
    }

    /**
     * Stores the message's attachment; an arrived picture or voice is downloaded at once when
     * autoDownload is set.
     */
    void parseChatAttachment(ChatAccount account, ChatLocalStore chatLocalStore, ChatMessage chatMessage, boolean autoDownload)
            throws LormeRelException {
        ChatAttachmentMsg attachment = chatMessage.getAttachment();
        // Messages without an attachment store nothing here.
        if (attachment == null) {
            return;
        }
        // A stored attachment with the same checksum that is already downloaded lends its file, so
        // the same content is not fetched twice.
        ChatAttachmentMsg same = TextUtils.isEmpty(attachment.getAttachmentChecksum())
                ? null : chatLocalStore.getChatAttachmentByChecksum(attachment.getAttachmentChecksum());
        if (same != null && same.isDownloaded()) {
            attachment.setAttachmentLocalPath(same.getAttachmentLocalPath());
            attachment.setAttachmentState(ChatAttachmentStateEnum.DOWNLOAD_SUCCESSED);
        }
        // A voice travels inline in the message: its bytes are kept as the local file it plays from.
        byte[] inline = attachment.getFileByteArray();
        // Inline bytes are written only when no local path exists yet, e.g. not after a checksum
        // hit.
        if (inline != null && inline.length > 0 && attachment.getAttachmentLocalPath() == null) {
            // Saved as <chat>/<account uuid>/<attachment id>.amr.
            File voice = new File(chatFileDir(account.getUuid()), attachment.getAttachmentId() + ".amr");
            try (OutputStream out = new FileOutputStream(voice)) {
                out.write(inline);
                attachment.setAttachmentLocalPath(voice.getAbsolutePath());
                attachment.setAttachmentState(ChatAttachmentStateEnum.DOWNLOAD_SUCCESSED);
            } catch (IOException e) {
                MLog.e(TAG, ">>>save voice failed: " + e);
            }
        }
        chatLocalStore.saveOrUpdateAttachment(attachment);
        // Links the message row to the attachment row by id.
        chatLocalStore.updateChatMessageAttachmentId(chatMessage.getMsgId(), attachment.getAttachmentId());
        ChatMessageTypeEnum type = chatMessage.getMessageType();
        // Only NO_DOWNLOAD pictures and voices start; a checksum hit or inline voice is already
        // DOWNLOAD_SUCCESSED and skips this.
        if (autoDownload && attachment.getAttachmentState() == ChatAttachmentStateEnum.NO_DOWNLOAD
                && (type == ChatMessageTypeEnum.IMAGE || type == ChatMessageTypeEnum.SOUND)) {
            downloadChatAttachment(account, chatMessage, null);
        }
    }

    public void downloadChatAttachment(ChatAccount account, ChatMessage chatMessage, ProgressListener progressListener) {
        // Queued; progress goes to the listener and to the ChatControllerCallBacks.
        mExecutor.execute(DownloadChatAttachmentRunnable.create(this, account, chatMessage, progressListener));
    }

    static void lambdaDownloadChatAttachment(ChatController controller, ChatAccount account, ChatMessage chatMessage,
                                             ProgressListener progressListener) {
        try {
            ChatLocalStore chatLocalStore = store(account);
            ChatAttachmentMsg attachment = chatMessage.getAttachment();
            // A message holding only the id gets its attachment from the store.
            if (attachment == null && chatMessage.getAttachmentId() != null) {
                attachment = chatLocalStore.getChatAttachmentById(chatMessage.getAttachmentId());
            }
            // Without an OSS key nothing can be fetched, so the listener hears onError for the
            // message.
            if (attachment == null || TextUtils.isEmpty(attachment.getAttachmentOSSObjectKey())) {
                if (progressListener != null) {
                    progressListener.onError(chatMessage.getMsgId());
                }
                return;
            }
            String attachmentId = attachment.getAttachmentId();
            // The attachment id stands in when there is no name.
            String name = TextUtils.isEmpty(attachment.getAttachmentName()) ? attachmentId : attachment.getAttachmentName();
            // Slashes and backslashes become "_" so the file stays in the account folder, e.g. id
            // "a1" and name "x/y.pdf" give "a1_x_y.pdf".
            File target = new File(controller.chatFileDir(account.getUuid()),
                    (attachmentId + "_" + name).replace('/', '_').replace('\\', '_'));
            AttachmentDownloadCallback callback = new AttachmentDownloadCallback(controller, progressListener, attachmentId,
                    attachment, chatLocalStore, chatMessage.getMsgId());
            // A download already running for this attachment makes this call return without any
            // event.
            synchronized (controller.mDownloadTaskLock) {
                if (controller.mDownloadTask.containsKey(attachmentId)) {
                    return;
                }
                controller.mDownloadTask.put(attachmentId, chatMessage);
            }
            // DOWNLOADING is saved before the transfer starts, so rows read from the store show
            // it.
            attachment.setAttachmentState(ChatAttachmentStateEnum.DOWNLOADING);
            chatLocalStore.saveOrUpdateAttachment(attachment);
            for (ChatControllerCallBack back : controller.getCallbacks()) {
                back.loadAttachmentStart(chatMessage.getMsgId(), attachment);
            }
            // The events and the progress are keyed by the object key: the rows and the forward screen look for it.
            callback.onStart(attachment.getAttachmentOSSObjectKey());
            GetObjectRequest get = new GetObjectRequest(OSS_BUCKET_NAME, attachment.getAttachmentOSSObjectKey());
            DownloadListener listener = new DownloadListener(attachment.getAttachmentOSSObjectKey(), target, callback);
            get.setProgressListener(listener);
            // The handle is stored only after asyncGetObject returns.
            OSSAsyncTask task = ossClient().asyncGetObject(get, listener);
            synchronized (controller.mDownloadTaskLock) {
                controller.mDownloadMap.put(attachmentId, task);
            }
        } catch (LormeRelException e) {
            // Store errors before the claim end here.
            MLog.e(TAG, ">>>downloadChatAttachment failed: " + e);
            if (progressListener != null) {
                progressListener.onError(chatMessage.getMsgId());
            }
        }
    }

    public void cancelDownloadFile(ChatAccount account, ChatAttachmentMsg attachment) {
        // Queued; cancels the transfer and resets the stored state.
        mExecutor.execute(ChatController$$Lambda$34.lambdaFactory$(this, account, attachment));
    }

    static void _lambda$cancelDownloadFile$31(ChatController controller, ChatAccount account, ChatAttachmentMsg attachment) {
        OSSAsyncTask task;
        // The handle is read under the lock and cancelled after releasing it.
        synchronized (controller.mDownloadTaskLock) {
            task = controller.mDownloadMap.get(attachment.getAttachmentId());
        }
        if (task != null) {
            task.cancel();
        }
        // Progress for the object is dropped, so getDownLoadTaskProgress reports -1.
        controller.removeDownLoadTaskProgress(attachment.getAttachmentOSSObjectKey());
        try {
            // The attachment goes back to NO_DOWNLOAD, so it can be fetched again.
            store(account).updateAttachmentStateByAttchmentId(attachment.getAttachmentId(), ChatAttachmentStateEnum.NO_DOWNLOAD);
        } catch (LormeRelException e) {
            MLog.e(TAG, ">>>cancelDownloadFile failed: " + e);
        }
    }

    public void cancelAllFileDownload(ChatAccount account) {
        // Queued; every running download is cancelled.
        mExecutor.execute(ChatController$$Lambda$35.lambdaFactory$(this, account));
    }

    static void _lambda$cancelAllFileDownload$32(ChatController controller, ChatAccount account) {
        List<ChatMessage> messages;
        synchronized (controller.mDownloadTaskLock) {
            // A snapshot is taken because the cancel target takes the same lock again.
            messages = new ArrayList<>(controller.mDownloadTask.values());
        }
        for (ChatMessage message : messages) {
            // Messages that carry only an attachment id are skipped here.
            if (message.getAttachment() != null) {
                _lambda$cancelDownloadFile$31(controller, account, message.getAttachment());
            }
        }
    }

    public void cancelUploadFile(ChatAccount account, ChatAttachmentMsg attachment) {
        OSSAsyncTask task;
        synchronized (mUploadTaskLock) {
            // No running upload for this attachment makes the call a no-op.
            task = mUploaderMap.get(attachment.getAttachmentId());
        }
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * The account argument is not used: every running upload is cancelled.
     */
    static void _lambda$cancelAllFileUpload$33(ChatController controller, ChatAccount account) {
        List<OSSAsyncTask> tasks;
        synchronized (controller.mUploadTaskLock) {
            // Copied under the lock so cancel runs without holding it.
            tasks = new ArrayList<>(controller.mUploaderMap.values());
        }
        for (OSSAsyncTask task : tasks) {
            task.cancel();
        }
    }

    /**
     * Percent downloaded of the object, or -1 when it is not downloading.
     */
    public int getDownLoadTaskProgress(String objectKey) {
        // A null key also gives -1.
        Integer progress = objectKey == null ? null : mDownloadProgress.get(objectKey);
        return progress == null ? -1 : progress;
    }

    void updateDownLoadTaskProgress(String objectKey, int progress) {
        // Overwrites the previous value for the key.
        mDownloadProgress.put(objectKey, progress);
    }

    void removeDownLoadTaskProgress(String objectKey) {
        // A null key is ignored, since the concurrent map rejects null keys.
        if (objectKey != null) {
            mDownloadProgress.remove(objectKey);
        }
    }

    // ------------------------------------------------------------------ groups

    public void asynloadGroupInfo(ChatAccount account, String groupId, boolean isShowProgress, ChatControllerCallBack callBack) {
        // Queued; ChatController$10 stores the group and answers.
        mExecutor.execute(ChatController$$Lambda$43.lambdaFactory$(this, account, groupId, isShowProgress, callBack));
    }

    static void _lambda$asynloadGroupInfo$40(ChatController controller, ChatAccount account, String groupId, boolean isShowProgress,
                                             ChatControllerCallBack callBack) {
        HashMap<String, String> params = params(account.getEmail());
        // isShowProgress is not sent; only the group id is.
        params.put("gid", groupId);
        post(Command.GROUP_INFO, params, new ChatController$10(controller, account, groupId, callBack));
    }

    /**
     * Fills in member names from the contacts and hands the group to the listeners.
     */
    void loadGroupMemberContacts(ChatAccount account, Group group, boolean isRemote) {
        if (group.getMembers() != null) {
            // Members with no name get one from the account's contacts, or ChatHelper's fallback
            // for the address.
            for (GroupMember member : group.getMembers()) {
                if (TextUtils.isEmpty(member.getName())) {
                    member.setName(ChatHelper.getUserNickName(member.getEmail(),
                            BaseContactManager.getInstance().getContact(member.getEmail(), account.getEmail())));
                }
            }
        }
        for (ChatControllerCallBack callback : getCallbacks()) {
            // Remote loads and local loads reach different listener methods.
            if (isRemote) {
                callback.asynloadGroupInfoSuccess(account, group);
            } else {
                callback.loadLocalGroupInfoSuccess(account, group);
            }
        }
    }

    public void loadLocalGroupInfo(ChatAccount account, String groupId) {
        // Queued store task; listeners hear two events for one group.
        mExecutor.execute(new StoreTask(this, StoreTask.LOCAL_GROUP, account, groupId, null));
    }

    public void loadLocalSingleChatInfo(ChatAccount account, String email) {
        // Queued store task; a chat with no row still answers with defaults.
        mExecutor.execute(new StoreTask(this, StoreTask.LOCAL_SINGLE_CHAT, account, email, null));
    }

    public void getChatGroupByGroupUid(ChatAccount account, String groupId, ChatControllerCallBack callBack) {
        mExecutor.execute(GetChatGroupByGroupUidRunnable.create(this, account, groupId, callBack));
    }

    /**
     * A missing group reaches listeners as null; members are attached only to a found group.
     */
    static void lambdaGetChatGroupByGroupUid(ChatController controller, ChatAccount account, String groupId, ChatControllerCallBack callBack) {
        try {
            ChatLocalStore chatLocalStore = store(account);
            Group group = chatLocalStore.getChatGroupByGroupUid(groupId);
            if (group != null) {
                group.setMembers(chatLocalStore.listGroupMembers(groupId));
            }
            for (ChatControllerCallBack callback : controller.getCallbacks(callBack)) {
                callback.getChatGroupByGroupUidSuccess(account, group);
            }
        } catch (LormeRelException e) {
            MLog.e(TAG, ">>>getChatGroupByGroupUid failed: " + e);
        }
    }

    /**
     * Accepts an invitation to a group; the group from the reply is stored, its topic subscribed
     * and listeners (or the given one) hear joinGroupSuccess.
     */
    void joinGroup(ChatLocalStore chatLocalStore, String groupId, String invitedBy, ChatControllerCallBack callBack) {
        ChatAccount account = chatLocalStore.getChatAccount();
        HashMap<String, String> params = params(account.getEmail());
        params.put("gid", groupId);
        // "by" is "" when the inviter is unknown.
        params.put("by", invitedBy == null ? "" : invitedBy);
        // JoinGroupCallback hands the reply to onGroupJoined.
        post(Command.JOIN_GROUP, params, new JoinGroupCallback(this, chatLocalStore, callBack));
    }

    void onGroupJoined(ChatLocalStore chatLocalStore, String response, ChatControllerCallBack callBack) {
        ChatAccount account = chatLocalStore.getChatAccount();
        try {
            JSONObject json = new JSONObject(response);
            // Any result but 1 is logged only; no listener hears a failure.
            if (json.optInt("result") != 1) {
                MLog.i(TAG, ">>>join group failed: " + response);
                return;
            }
            Group group = GroupJsonParser.parserGroup(json, account.getEmail());
            // The subscribe is queued before the group is stored.
            subscripeGroupTopic(chatLocalStore, group.getGid());
            saveGroup(account, chatLocalStore, group);
            // The joined group gets its tips message and a NORMAL conversation.
            createGroupTipsMsgAndSaveConversation(account, chatLocalStore, group);
            for (ChatControllerCallBack callback : getCallbacks(callBack)) {
                callback.joinGroupSuccess(account, group);
            }
        } catch (JSONException | LormeRelException e) {
            MLog.e(TAG, ">>>join group failed: " + e);
        }
    }

    void saveGroup(ChatAccount account, ChatLocalStore chatLocalStore, Group group) throws LormeRelException {
        // Members are written only when the reply has some, so an empty member list keeps the
        // stored ones.
        chatLocalStore.saveOrUpdateGroup(group);
        if (group.getMembers() != null && group.getMembers().size() > 0) {
            chatLocalStore.saveOrUpdateGroupMembers(group.getGid(), group.getMembers());
        }
        // Delete state 0 brings back a group that was marked deleted.
        chatLocalStore.updateGroupDeleteStateById(group.getGid(), 0);
    }

    /**
     * A group the account has just entered gets a conversation whose first message is a tips
     * message with the group name.
     */
    void createGroupTipsMsgAndSaveConversation(ChatAccount account, ChatLocalStore chatLocalStore, Group group) throws LormeRelException {
        // The tips message is stored first, then its content becomes the conversation's preview.
        ChatMessage tips = ChatHelper.createParmsTips(account, group.getGid(), group.getName());
        chatLocalStore.saveOrUpdateChatMessage(tips);
        Conversation conversation = ChatHelper.createConversation(group.getGid(), ChatTypeEnum.CHAT_GROUP, tips.getMessageContent(),
                tips.getMessageType(), tips.getTime());
        conversation.setUserNickName(group.getName());
        // An existing row, deleted or not, is set back to NORMAL and given the new preview.
        if (chatLocalStore.getChatConversationByPeerId(group.getGid()) == null) {
            chatLocalStore.saveOrUpdateChatConversation(conversation);
        } else {
            chatLocalStore.updateConversationDeleteState(group.getGid(), ChatStateEnum.NORMAL.ordinal());
            chatLocalStore.updateConversationLastMessage(conversation);
        }
    }

    public void addGroupMembers(ChatAccount account, Group group, String[] emails) {
        // The start event fires on the caller's thread, before the request is queued.
        for (ChatControllerCallBack callback : getCallbacks()) {
            callback.addGroupMemberStart(account, group);
        }
        mExecutor.execute(ChatController$$Lambda$47.lambdaFactory$(this, account, group, emails));
    }

    static void _lambda$addGroupMembers$44(ChatController controller, ChatAccount account, Group group, String[] emails) {
        HashMap<String, String> params = params(account.getEmail());
        params.put("gid", group.getGid());
        params.put("members", join(emails));
        // members is the comma-joined address list; ChatController$15 handles the reply.
        post(Command.ADD_MEMBER, params, new ChatController$15(controller, account, group, emails));
    }

    public void deleteGroupMembers(ChatAccount account, Group group, List<GroupMember> members) {
        mExecutor.execute(ChatController$$Lambda$45.lambdaFactory$(this, account, group, members));
    }

    /**
     * Raw List from the queued task; the cast to GroupMember is unchecked.
     */
    static void _lambda$deleteGroupMembers$42(ChatController controller, ChatAccount account, Group group, List members) {
        HashMap<String, String> params = params(account.getEmail());
        params.put("gid", group.getGid());
        params.put("members", join((List<GroupMember>) members));
        post(Command.REMOVE_MEMBER, params, new ChatController$13(controller, account, group, members));
    }

    public void deleteGroupChat(ChatAccount account, Group group) {
        // Both routes share one target; only the command kind differs.
        deleteOrLeaveGroup(account, GroupCmdEnum.CMD_DELETE_GROUP, group);
    }

    public void leaveGroupChat(ChatAccount account, Group group) {
        deleteOrLeaveGroup(account, GroupCmdEnum.CMD_LEAVE_GROUP, group);
    }

    private void deleteOrLeaveGroup(ChatAccount account, GroupCmdEnum cmdEnum, Group group) {
        mExecutor.execute(ChatController$$Lambda$44.lambdaFactory$(this, account, cmdEnum, group));
    }

    static void _lambda$deleteOrLeaveGroup$41(ChatController controller, ChatAccount account, GroupCmdEnum cmdEnum, Group group) {
        HashMap<String, String> params = params(account.getEmail());
        params.put("gid", group.getGid());
        // The command picks the endpoint; ChatController$12 gets the kind to know what to apply.
        post(cmdEnum == GroupCmdEnum.CMD_DELETE_GROUP ? Command.DELETE_GROUP : Command.LEAVE_GROUP, params,
                new ChatController$12(controller, account, cmdEnum, group, group.getGid()));
    }

    public void changeGroupName(ChatAccount account, String groupId, String groupName) {
        mExecutor.execute(ChatController$$Lambda$53.lambdaFactory$(this, account, groupId, groupName));
    }

    static void _lambda$changeGroupName$50(ChatController controller, ChatAccount account, String groupId, String groupName) {
        HashMap<String, String> params = params(account.getEmail());
        params.put("gid", groupId);
        params.put("name", groupName);
        // ChatController$20 handles the reply.
        post(Command.CHANGE_GROUP_NAME, params, new ChatController$20(controller, account, groupId));
    }

    public void transferGroup(ChatAccount account, String groupId, String toAccountEmail) {
        mExecutor.execute(ChatController$$Lambda$51.lambdaFactory$(this, account, groupId, toAccountEmail));
    }

    static void _lambda$transferGroup$48(ChatController controller, ChatAccount account, String groupId, String toAccountEmail) {
        HashMap<String, String> params = params(account.getEmail());
        params.put("gid", groupId);
        params.put("to", toAccountEmail);
        // to is the new owner's address.
        post(Command.TRANSFER_GROUP, params, new ChatController$18(controller, account, groupId, toAccountEmail));
    }

    public void banGroup(ChatAccount account, String groupId, boolean ban) {
        mExecutor.execute(ChatController$$Lambda$49.lambdaFactory$(this, account, groupId, ban));
    }

    static void _lambda$banGroup$46(ChatController controller, ChatAccount account, String groupId, boolean ban) {
        HashMap<String, String> params = params(account.getEmail());
        params.put("gid", groupId);
        // ban is "1" or "0".
        params.put("ban", ban ? "1" : "0");
        post(Command.GROUP_BAN, params, new ChatController$16(controller, account, groupId, ban));
    }

    public void banGroupMember(ChatAccount account, String groupId, String[] banList, String[] unbanList) {
        mExecutor.execute(ChatController$$Lambda$50.lambdaFactory$(this, account, groupId, banList, unbanList));
    }

    static void _lambda$banGroupMember$47(ChatController controller, ChatAccount account, String groupId, String[] banList,
                                          String[] unbanList) {
        HashMap<String, String> params = params(account.getEmail());
        params.put("gid", groupId);
        // Both lists are comma-joined; a null list sends "".
        params.put("ban", join(banList));
        params.put("unban", join(unbanList));
        post(Command.GROUP_BANNED_LIST, params, new ChatController$17(controller, account, groupId, banList, unbanList));
    }

    /**
     * Members of the group with the banned ones, from the server.
     */
    public void getGroupBanData(ChatAccount account, String groupId) {
        mExecutor.execute(ChatController$$Lambda$48.lambdaFactory$(this, account, groupId));
    }

    /**
     * Runs the request on the pool thread through postForJson, so the result is known before
     * listeners are called.
     */
    static void _lambda$getGroupBanData$45(ChatController controller, ChatAccount account, String groupId) {
        HashMap<String, String> params = params(account.getEmail());
        params.put("gid", groupId);
        JSONObject json = postForJson(HttpUrlUtil.getUrl(Command.GROUP_BANNED_LIST), params);
        try {
            if (isResultOk(json)) {
                List<String> banned = new ArrayList<>();
                // data is an array of banned addresses; a missing array gives an empty list.
                if (json.optJSONArray("data") != null) {
                    for (int i = 0; i < json.optJSONArray("data").length(); i++) {
                        banned.add(json.optJSONArray("data").optString(i));
                    }
                }
                // Only members who joined can be banned, not those only invited.
                List<GroupMember> members = store(account).listGroupMembersNotInvite(groupId);
                for (ChatControllerCallBack callback : controller.getCallbacks()) {
                    callback.getGroupMemberAndBannedListSuccess(account, groupId, members, banned);
                }
                return;
            }
        } catch (LormeRelException e) {
            MLog.e(TAG, ">>>getGroupBanData failed: " + e);
        }
        // A result other than 1, a network failure or a store error all end here.
        for (ChatControllerCallBack callback : controller.getCallbacks()) {
            callback.getGroupMemberAndBannedListFail(account, groupId);
        }
    }

    /**
     * The admin list of the group becomes its current admins plus addList minus removeList.
     */
    public void updateAdmin(ChatAccount account, String groupId, String[] addList, String[] removeList) {
        mExecutor.execute(ChatController$$Lambda$52.lambdaFactory$(this, account, groupId, addList, removeList));
    }

    static void _lambda$updateAdmin$49(ChatController controller, ChatAccount account, String groupId, String[] addList,
                                       String[] removeList) {
        // E.g. current {a, b}, add {c}, remove {a} gives {b, c}; the order sent follows the
        // HashSet, not the inputs.
        Set<String> admins = new HashSet<>();
        try {
            admins.addAll(store(account).listGroupAdminEmail(groupId));
        } catch (LormeRelException e) {
            // When the current admins cannot be read, the list is built from addList alone.
            MLog.e(TAG, ">>>updateAdmin: admins of " + groupId + " unknown: " + e);
        }
        if (addList != null) {
            admins.addAll(Arrays.asList(addList));
        }
        if (removeList != null) {
            admins.removeAll(Arrays.asList(removeList));
        }
        String[] adminList = admins.toArray(new String[0]);
        HashMap<String, String> params = params(account.getEmail());
        params.put("gid", groupId);
        params.put("admins", join(adminList));
        post(Command.UPDATE_ADMIN, params, new ChatController$19(controller, account, groupId, adminList));
    }

    /**
     * opt "add": members may add others; "internal": real-name group. ban switches it on or off.
     */
    public void groupSetting(ChatAccount account, String groupId, String opt, boolean ban) {
        mExecutor.execute(ChatController$$Lambda$46.lambdaFactory$(this, account, groupId, opt, ban));
    }

    static void _lambda$groupSetting$43(ChatController controller, ChatAccount account, String groupId, String opt, boolean ban) {
        HashMap<String, String> params = params(account.getEmail());
        params.put("gid", groupId);
        params.put("opt", opt);
        // value is "1" or "0".
        params.put("value", ban ? "1" : "0");
        post(Command.GROUP_SETTING, params, new ChatController$14(controller, account, groupId, opt, ban));
    }

    void groupSettingResultOpt(ChatAccount account, String groupId, boolean ban, String opt, String response) {
        try {
            if (new JSONObject(response).optInt("result") == 1) {
                ChatLocalStore chatLocalStore = store(account);
                Group group = chatLocalStore.getChatGroupByGroupUid(groupId);
                // Any opt other than "internal" is treated as the add setting.
                GroupCmdEnum cmdEnum = "internal".equals(opt) ? GroupCmdEnum.CMD_GROUP_INTERNAL : GroupCmdEnum.CMD_GROUP_ADD;
                if (group != null) {
                    if (cmdEnum == GroupCmdEnum.CMD_GROUP_INTERNAL) {
                        group.setInternal(ban);
                    } else {
                        group.setAdd(ban);
                    }
                    // The local group is updated only when stored; the command is published and
                    // listeners told either way.
                    chatLocalStore.updateGroupByGid(group);
                }
                ChatMessage message = createGroupCmdMessage(account, groupId, null, cmdEnum);
                if (cmdEnum == GroupCmdEnum.CMD_GROUP_INTERNAL) {
                    message.getGroupCmdMsg().setGroupInternalFlag(ban ? 1 : 0);
                } else {
                    message.getGroupCmdMsg().setGroupAddFlag(ban ? 1 : 0);
                }
                publish(groupTopic(groupId), IMJsonCreater.createGroupCmdMsg(message));
                for (ChatControllerCallBack callback : getCallbacks()) {
                    callback.groupSettingSuccess(account, groupId, opt, ban);
                }
                return;
            }
        } catch (JSONException | LormeRelException e) {
            MLog.e(TAG, ">>>groupSetting failed: " + e);
        }
        // Parse errors, store errors and any result but 1 all report failure.
        for (ChatControllerCallBack callback : getCallbacks()) {
            callback.groupSettingFail(account, groupId, opt, ban);
        }
    }

    public void searchGroupMemberList(String keyword, ArrayList<GroupMember> members, SearchGroupMemberCallback callback) {
        // Queued; the callback is called from the pool thread.
        mExecutor.execute(SearchGroupMemberListRunnable.create(members, keyword, callback));
    }

    static void lambdaSearchGroupMemberList(ArrayList members, String keyword, SearchGroupMemberCallback callback) {
        ArrayList<GroupMember> result = new ArrayList<>();
        // A null keyword becomes "", which every member matches.
        String key = keyword == null ? "" : keyword.toLowerCase();
        for (GroupMember member : (ArrayList<GroupMember>) members) {
            String name = member.getName() == null ? "" : member.getName().toLowerCase();
            String email = member.getEmail() == null ? "" : member.getEmail().toLowerCase();
            // Case-insensitive substring on name or address, e.g. key "ab" matches a member named
            // "Abc" or the address "xab@y".
            if (name.contains(key) || email.contains(key)) {
                result.add(member);
            }
        }
        callback.onSearchResult(result);
    }

    // ------------------------------------------------------------------ contacts

    /**
     * Display name of a single-chat peer (from the contacts) or of a group (stored locally).
     */
    public void getReceiverName(ChatAccount account, String receiverId, ChatTypeEnum chatType, ChatControllerCallBack callBack) {
        // Queued; the answer goes to callBack alone when given, else to every listener.
        mExecutor.execute(new StoreTask(this, StoreTask.RECEIVER_NAME, account, receiverId, chatType, callBack));
    }

    // ------------------------------------------------------------------ background tasks and listeners

    /**
     * Local-store work with no split class of its own; kind picks the job.
     */
    static final class StoreTask implements Runnable {
        /**
         * Each kind picks a branch in run; id and extra change meaning per kind (peer, keyword or
         * group id; extra a search keyword or a ChatTypeEnum).
         */
        static final int LIST_FORWARD = 0;
        static final int SEARCH_CONVERSATION = 1;
        static final int CLEAN_MESSAGES = 2;
        static final int SEARCH_MESSAGES = 3;
        static final int LOCAL_GROUP = 4;
        static final int LOCAL_SINGLE_CHAT = 5;
        static final int RECEIVER_NAME = 6;

        private final ChatController controller;
        private final int kind;
        private final ChatAccount account;
        private final String id;
        private final Object extra;
        /**
         * Read only by RECEIVER_NAME; the other kinds broadcast.
         */
        private final ChatControllerCallBack callBack;

        StoreTask(ChatController controller, int kind, ChatAccount account, String id, Object extra) {
            this(controller, kind, account, id, extra, null);
        }

        StoreTask(ChatController controller, int kind, ChatAccount account, String id, Object extra, ChatControllerCallBack callBack) {
            this.controller = controller;
            this.kind = kind;
            this.account = account;
            this.id = id;
            this.extra = extra;
            this.callBack = callBack;
        }

        @Override
        public void run() {
            try {
                // A store that cannot be opened goes to the catch below for every kind.
                ChatLocalStore chatLocalStore = store(account);
                switch (kind) {
                    case LIST_FORWARD:
                        List<Conversation> forward = chatLocalStore.listForwardConversation();
                        // Forward rows name single chats too, unlike the main list.
                        nameRows(account, forward, true);
                        for (ChatControllerCallBack callback : controller.getCallbacks()) {
                            callback.listForwardConversationSuccess(account, forward);
                        }
                        break;
                    case SEARCH_CONVERSATION:
                        List<Conversation> found = chatLocalStore.searchConversation(id);
                        for (ChatControllerCallBack callback : controller.getCallbacks()) {
                            callback.searchConversationSuccess(account, found);
                        }
                        break;
                    case CLEAN_MESSAGES:
                        // The row's preview is emptied only when the store reports a clean.
                        boolean cleaned = chatLocalStore.cleanChatMessageByPeerId(id);
                        if (cleaned) {
                            chatLocalStore.updateConversationLastMessageContent(id, "");
                        }
                        for (ChatControllerCallBack callback : controller.getCallbacks()) {
                            if (cleaned) {
                                callback.cleanAllChatMessageSuccess(account, id);
                            } else {
                                callback.cleanAllChatMessageFail(account, id);
                            }
                        }
                        break;
                    case SEARCH_MESSAGES:
                        // The keyword is passed back with the results.
                        List<ChatMessage> messages = chatLocalStore.searchLocalChatMessage(id, (String) extra);
                        for (ChatControllerCallBack callback : controller.getCallbacks()) {
                            callback.searchLocalChatMessageFinish(account, messages, (String) extra);
                        }
                        break;
                    case LOCAL_GROUP:
                        Group group = chatLocalStore.getChatGroupByGroupUid(id);
                        if (group != null) {
                            group.setMembers(chatLocalStore.listGroupMembers(id));
                            // The group's mute is its conversation's notify state (on until turned off).
                            Conversation groupConversation = chatLocalStore.getChatConversationByPeerId(id);
                            // No conversation means the alert counts as on.
                            group.setNotificationBarAlert(groupConversation == null
                                    || !Boolean.FALSE.equals(groupConversation.getNotificationBarAlert()));
                            // Listeners hear loadLocalGroupInfoSuccess here, then
                            // loadLocalGroupSetSuccess.
                            controller.loadGroupMemberContacts(account, group, false);
                            for (ChatControllerCallBack callback : controller.getCallbacks()) {
                                callback.loadLocalGroupSetSuccess(account, group);
                            }
                        }
                        break;
                    case LOCAL_SINGLE_CHAT:
                        // A chat with no row still answers, with alerts on and not sticky.
                        Conversation conversation = chatLocalStore.getChatConversationByPeerId(id);
                        SingleChat singleChat = new SingleChat();
                        singleChat.setEmail(id);
                        if (conversation != null) {
                            singleChat.setSticked(Boolean.TRUE.equals(conversation.getSticked()));
                            singleChat.setNotificationBarAlert(!Boolean.FALSE.equals(conversation.getNotificationBarAlert()));
                        } else {
                            singleChat.setNotificationBarAlert(true);
                        }
                        for (ChatControllerCallBack callback : controller.getCallbacks()) {
                            callback.loadLocalSingleChatInfoSuccess(account, singleChat);
                        }
                        break;
                    case RECEIVER_NAME:
                        ChatTypeEnum chatType = (ChatTypeEnum) extra;
                        String name;
                        boolean isGroupDelete = false;
                        if (chatType == ChatTypeEnum.CHAT_GROUP) {
                            Group receiverGroup = chatLocalStore.getChatGroupByGroupUid(id);
                            // A missing group shows its id as the name and counts as deleted;
                            // state 1 also counts as deleted.
                            name = receiverGroup == null ? id : groupName(receiverGroup);
                            isGroupDelete = receiverGroup == null || receiverGroup.getState() == 1;
                        } else {
                            name = ChatHelper.getUserNickName(id, BaseContactManager.getInstance().getContact(id, account.getEmail()));
                        }
                        for (ChatControllerCallBack callback : controller.getCallbacks(callBack)) {
                            callback.getReceiverNameSuccess(id, name, isGroupDelete, chatType);
                        }
                        break;
                    default:
                        break;
                }
            } catch (LormeRelException e) {
                MLog.e(TAG, ">>>store task " + kind + " failed: " + e);
                if (kind == CLEAN_MESSAGES) {
                    for (ChatControllerCallBack callback : controller.getCallbacks()) {
                        callback.cleanAllChatMessageFail(account, id);
                    }
                }
            }
        }
    }

    /**
     * Queued by saveMessageToDbAndSend once the message is stored.
     */
    static final class SendTask implements Runnable {
        private final ChatController controller;
        private final ChatAccount account;
        private final ChatMessage message;
        private final ProgressListener progressListener;

        SendTask(ChatController controller, ChatAccount account, ChatMessage message, ProgressListener progressListener) {
            this.controller = controller;
            this.account = account;
            this.message = message;
            this.progressListener = progressListener;
        }

        @Override
        public void run() {
            // Uploads first when needed, else publishes.
            controller.doSendSavedMessage(account, message, progressListener);
        }
    }

    /**
     * Runs doSendMailIfUnusedLormerel off the caller's thread.
     */
    static final class OfflineMailTask implements Runnable {
        private final ChatController controller;
        private final ChatAccount account;
        private final String peerId;
        private final List<ChatMessage> messages;

        OfflineMailTask(ChatController controller, ChatAccount account, String peerId, List<ChatMessage> messages) {
            this.controller = controller;
            this.account = account;
            this.peerId = peerId;
            // Copied so the caller may change its list after queuing; the messages themselves are
            // shared.
            this.messages = new ArrayList<>(messages);
        }

        @Override
        public void run() {
            controller.doSendMailIfUnusedLormerel(account, peerId, messages);
        }
    }

    /**
     * The delayed connect; it returns early when already connected.
     */
    static final class ConnectTask implements Runnable {
        private final ChatController controller;

        ConnectTask(ChatController controller) {
            this.controller = controller;
        }

        @Override
        public void run() {
            controller.startMqttService2Connection();
        }
    }

    /**
     * OA location tracking: start (with the position) or stop on the workspace server.
     */
    static final class TrackTask implements Runnable {
        /**
         * Runs the track request on a pool thread through postForJson.
         */
        private final ChatController controller;
        private final Account account;
        private final String trackId;
        private final double latitude;
        private final double longitude;
        private final boolean start;
        private final ChatControllerCallBack callBack;

        TrackTask(ChatController controller, Account account, String trackId, double latitude, double longitude, boolean start,
                  ChatControllerCallBack callBack) {
            this.controller = controller;
            this.account = account;
            this.trackId = trackId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.start = start;
            this.callBack = callBack;
        }

        @Override
        public void run() {
            HashMap<String, String> params = params(account.getEmail());
            // A missing workspace token is sent as "".
            params.put("token", account.getWorkspaceToken() == null ? "" : account.getWorkspaceToken());
            params.put("track_id", trackId == null ? "" : trackId);
            // The position is sent only when starting.
            if (start) {
                params.put("lat", String.valueOf(latitude));
                params.put("lon", String.valueOf(longitude));
            }
            JSONObject json = postForJson(apiUrl(start ? "/oa/track_start" : "/oa/track_stop"), params);
            // A null reply reads "network error"; otherwise the server's error text, or "" when
            // missing.
            String error = json == null ? "network error" : json.optString("error");
            // Results go to the given listener alone, or to all when none is given.
            for (ChatControllerCallBack callback : controller.getCallbacks(callBack)) {
                if (start) {
                    if (isResultOk(json)) {
                        callback.startTrackSuccess(account);
                    } else {
                        callback.startTrackFailed(account, error);
                    }
                } else if (isResultOk(json)) {
                    callback.stopTrackSuccess(account);
                } else {
                    callback.stopTrackFailed(account, error);
                }
            }
        }
    }

    /**
     * Result 1 is success; anything else, or a transport error, is failure.
     */
    static final class SimpleResultCallback extends StringCallback {
        /**
         * May be null; the reply is then parsed but nobody hears it.
         */
        private final SimpleSuccessFailCallback callback;

        SimpleResultCallback(SimpleSuccessFailCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onError(Call call, Exception e, int id) {
            // Transport errors count as failure.
            MLog.e(TAG, ">>>push setting failed: " + e);
            if (callback != null) {
                callback.onFail();
            }
        }

        @Override
        public void onResponse(String response, int id) {
            boolean ok;
            try {
                // A body that is not JSON counts as failure.
                ok = new JSONObject(response).optInt("result") == 1;
            } catch (JSONException e) {
                ok = false;
            }
            if (callback == null) {
                return;
            }
            if (ok) {
                callback.onSuccess();
            } else {
                callback.onFail();
            }
        }
    }

    static final class ClearOldPushCallback extends StringCallback {
        @Override
        public void onError(Call call, Exception e, int id) {
            MLog.e(TAG, ">>>clearOldPush failed: " + e);
        }

        @Override
        public void onResponse(String response, int id) {
            try {
                // The flag is set only on result 1, so clearOldPush retries otherwise.
                if (new JSONObject(response).optInt("result") == 1) {
                    GlobalPreferences.setClearOldPushSuccess(true);
                }
            } catch (JSONException e) {
                MLog.e(TAG, ">>>clearOldPush failed: " + e);
            }
        }
    }

    static final class WinClientNoticeCallback implements SimpleSuccessFailCallback {
        private final ChatController controller;
        private final ChatAccount account;

        WinClientNoticeCallback(ChatController controller, ChatAccount account) {
            this.controller = controller;
            this.account = account;
        }

        @Override
        public void onSuccess() {
            // The local flag flips only after the server accepted the new value.
            account.setWindowsClientLoginedTurnOnNotice(!account.isWindowsClientLoginedTurnOnNotice());
            for (ChatControllerCallBack callback : controller.getCallbacks()) {
                callback.setNotificationStateWhenWinClientLoginedSuccess(account);
            }
        }

        @Override
        public void onFail() {
            // The flag stays as it was on failure.
            for (ChatControllerCallBack callback : controller.getCallbacks()) {
                callback.setNotificationStateWhenWinClientLoginedFailed(account);
            }
        }
    }

    static final class JoinGroupCallback extends StringCallback {
        private final ChatController controller;
        private final ChatLocalStore chatLocalStore;
        private final ChatControllerCallBack callBack;

        JoinGroupCallback(ChatController controller, ChatLocalStore chatLocalStore, ChatControllerCallBack callBack) {
            this.controller = controller;
            this.chatLocalStore = chatLocalStore;
            this.callBack = callBack;
        }

        @Override
        public void onError(Call call, Exception e, int id) {
            // Network errors are only logged; no listener hears them.
            MLog.e(TAG, ">>>join group failed: " + e);
        }

        @Override
        public void onResponse(String response, int id) {
            // Parsing and storing happen on the thread OkHttpUtils delivers on.
            controller.onGroupJoined(chatLocalStore, response, callBack);
        }
    }

    static final class WorkspaceParamsCallback implements GetWorkspaceParamsCallback {
        private final ChatController controller;
        private final ChatControllerCallBack callBack;
        private final boolean loadUrlWithTS;

        WorkspaceParamsCallback(ChatController controller, ChatControllerCallBack callBack, boolean loadUrlWithTS) {
            this.controller = controller;
            this.callBack = callBack;
            this.loadUrlWithTS = loadUrlWithTS;
        }

        @Override
        public void onSuccess(Account userAccount) {
            // Success goes to the given listener alone, or to all.
            for (ChatControllerCallBack callback : controller.getCallbacks(callBack)) {
                callback.getWorkspaceTokenSuccess(userAccount, loadUrlWithTS);
            }
        }

        @Override
        public void onFailed(Account userAccount, int resultCode, String resultMsg) {
            // The code and text come from the account manager.
            for (ChatControllerCallBack callback : controller.getCallbacks(callBack)) {
                callback.getWorkspaceTokenFailed(userAccount, resultCode, resultMsg);
            }
        }
    }

    /**
     * Broker answer to one published chat message.
     */
    static final class SendMessageCallback extends MQTTCallback {
        private final ChatController controller;
        private final ChatAccount account;
        private final ChatMessage message;

        SendMessageCallback(ChatController controller, ChatAccount account, ChatMessage message) {
            this.controller = controller;
            this.account = account;
            this.message = message;
        }

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            // Marks the message SUCCESS in memory and in the store.
            controller.onMessageSent(account, message, true);
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            MLog.e(TAG, ">>>publish of " + message.getMsgId() + " failed: " + exception);
            // Also used when publish throws locally, with a null token.
            controller.onMessageSent(account, message, false);
        }
    }

    static final class ConnectCallback extends MQTTCallback {
        private final ChatController controller;

        ConnectCallback(ChatController controller) {
            this.controller = controller;
        }

        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            Log.d(MqttManager.TAG_MQTT, ">>>connected");
            // The state goes into the connection's history.
            controller.traceConnection(Connection.ConnectionStatus.CONNECTED, "Client connected");
            // Topics are subscribed again on every successful connect.
            controller.subscribeAllTopic();
            for (ChatControllerCallBack callback : controller.getCallbacks()) {
                callback.connectMqttServerSuccess();
            }
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            Log.e(MqttManager.TAG_MQTT, ">>>connect failed", exception);
            controller.traceConnection(Connection.ConnectionStatus.ERROR, "Client failed to connect");
            for (ChatControllerCallBack callback : controller.getCallbacks()) {
                callback.connectMqttServerFailed();
            }
        }
    }

    /**
     * Messages from the broker go through MessageArrivedManager, like the vendor pushes.
     */
    static final class MqttArrivedCallback implements MqttCallback {
        private final ChatController controller;

        MqttArrivedCallback(ChatController controller) {
            this.controller = controller;
        }

        @Override
        public void connectionLost(Throwable cause) {
            Log.e(MqttManager.TAG_MQTT, ">>>connection lost", cause);
            // Listeners hear the same failure event as a failed connect.
            controller.traceConnection(Connection.ConnectionStatus.DISCONNECTED, "Connection lost");
            for (ChatControllerCallBack callback : controller.getCallbacks()) {
                callback.connectMqttServerFailed();
            }
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // The topic is not passed on; the JSON body alone says where the message belongs.
            MessageArrivedManager.getInstance(mContext).messageArrived(PushMessage.PushMessageType.MQTT_PUSH, message);
        }

        /**
         * Send results come through the per-publish callbacks, not here.
         */
        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }

    /**
     * Adapts an OSS put to the upload callback (ChatController$2).
     */
    static final class UploadListener implements OSSProgressCallback<PutObjectRequest>,
            OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
        private final String objectKey;
        private final OSSFileUploadCallback callback;

        UploadListener(String objectKey, OSSFileUploadCallback callback) {
            this.objectKey = objectKey;
            this.callback = callback;
        }

        @Override
        public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
            if (totalSize > 0) {
                // Percent, e.g. 512 of 2048 bytes gives 25; the long math before the cast handles
                // large files, and a zero total is skipped to avoid dividing by zero.
                callback.onProgress(objectKey, (int) (currentSize * 100 / totalSize));
            }
        }

        @Override
        public void onSuccess(PutObjectRequest request, PutObjectResult result) {
            // The ETag goes to ChatController$2 with the key.
            callback.onFinished(objectKey, result.getETag());
        }

        @Override
        public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
            // Client and service errors are passed on unchanged; either may be null.
            callback.onError(objectKey, clientException, serviceException);
        }
    }

    /**
     * Adapts an OSS get to the download callback (AttachmentDownloadCallback): the object is
     * written to the target file first.
     */
    static final class DownloadListener implements OSSProgressCallback<GetObjectRequest>,
            OSSCompletedCallback<GetObjectRequest, GetObjectResult> {
        private final String objectKey;
        private final File target;
        private final OSSFileDownloadCallback callback;

        DownloadListener(String objectKey, File target, OSSFileDownloadCallback callback) {
            this.objectKey = objectKey;
            this.target = target;
            this.callback = callback;
        }

        @Override
        public void onProgress(GetObjectRequest request, long currentSize, long totalSize) {
            if (totalSize > 0) {
                // Same percent rule as for uploads.
                callback.onProgress(objectKey, (int) (currentSize * 100 / totalSize));
            }
        }

        @Override
        public void onSuccess(GetObjectRequest request, GetObjectResult result) {
            // The object is streamed to the file in 8 KB chunks, and both streams are closed on
            // every path.
            try (InputStream in = result.getObjectContent(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (Exception e) {
                // A write failure is reported as a client error; the file may be left partly
                // written.
                callback.onError(objectKey, new ClientException(e), null);
                return;
            }
            // Called only after the whole object is written and both streams closed.
            callback.onFinished(objectKey, target);
        }

        @Override
        public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
            // OSS failures are passed on unchanged.
            callback.onError(objectKey, clientException, serviceException);
        }
    }
}
