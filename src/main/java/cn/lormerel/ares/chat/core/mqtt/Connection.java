package cn.lormerel.ares.chat.core.mqtt;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.core.mqtt.bean.MqttConfig;
import cn.lormerel.ares.chat.core.mqtt.listener.MqttTraceCallback;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/*
 *  This container defines an MQTT connection.
 */
public class Connection {

    /**
     * This is the broadcast action sent by broadcastServiceStatus. STATUS_CODE carries
     * ConnectionStatus.ordinal() and STATUS_MSG carries the text built in rebroadcastStatus.
     */
    public static final String MQTT_STATUS_INTENT = "org.eclipse.paho.android.service.STATUS";
    public static final String MQTT_STATUS_CODE = "org.eclipse.paho.android.service.STATUS_CODE";
    public static final String MQTT_STATUS_MSG = "org.eclipse.paho.android.service.STATUS_MSG";

    private String TAG = "Connection";
    private String mClientHandle = null;
    /* The ID is a unique client Id for this particular endpoint to the connection */
    private String clientId = null;
    private String host = null;
    private int port = 0;
    // The list of ACTIONS performed so far by a particular connection object.
    private ArrayList<String> history = null;

    private MqttConnectOptions mMqttConnectOptions;
    /**
     * The MQTT Connection related objects
     */
    private MqttAndroidClient mMqttAndroidClient = null;

    private ArrayList<PropertyChangeListener> listeners = new ArrayList<>();
    private Context mContext = null;

    // Indicate if the client wants to connect with SSL
    private boolean isUseSsl = false;

    private long persistenceId = -1;

    /**
     * The broadcast sends ordinal(), so reordering or inserting constants changes the codes that
     * receivers get.
     */
    public static enum ConnectionStatus {
        INITIAL,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED,
        ERROR,
        NONE;
    }

    // The current connection status
    private ConnectionStatus connectionStatus = ConnectionStatus.INITIAL;

    /**
     * This stays null until the first changeConnectionStatus. Only the INITIAL branch of
     * rebroadcastStatus avoids reading it.
     */
    private Timestamp connectionStatusChangeTime;

    /**
     * Constructor - create an MQTT client representation in the 'Connection' container
     */
    public Connection(Context context, MqttConfig config) {
        this.mContext = context;
        initOptionsAndCreateMqttAndroidClient(config);
        this.history = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        sb.append("Client: ").append(clientId).append(" created");
        // This must stay before changeConnectionStatus. addAction rebroadcasts while the status is
        // still INITIAL, the one state whose message does not read the still-null change time.
        addAction(sb.toString());
        // The status becomes CONNECTING although no connect has been issued yet.
        // MqttManager.connect issues it.
        changeConnectionStatus(ConnectionStatus.CONNECTING);
    }

    /**
     * Any exception is logged and swallowed. Fields assigned before the failure keep their values
     * and later ones stay at their defaults, so the client, the options or the handle can be left
     * null.
     */
    public void initOptionsAndCreateMqttAndroidClient(MqttConfig config) {
        try {
            this.host = config.getHost();
            this.port = config.getPort();
            this.clientId = config.getClientId();
            InputStream inputStream = config.getSslInputStream();
            String sslPassword = config.getSslPassword();
            this.isUseSsl = config.isSslConnection();
            String uri;

            if (isUseSsl) {
                Log.d(TAG, ">>> Doing an SSL Connect");
                uri = "ssl://";
            } else {
                Log.d(TAG, ">>> Doing an TCP Connect");
                uri = "tcp://";
            }
            uri = uri + host + ":" + port;

            mClientHandle = uri + ":" + clientId + ":" + mContext.getApplicationInfo().packageName;
            Log.d(TAG, ">>> uri=" + uri);
            mMqttAndroidClient = createMqttAndroidClient(mContext, uri, clientId);

            mMqttConnectOptions = createMqttConnectOptions(config);
            if (isUseSsl) {
                if (inputStream != null && sslPassword != null && !sslPassword.equalsIgnoreCase("")) {
                    mMqttConnectOptions.setSocketFactory(
                            mMqttAndroidClient.getSSLSocketFactory(inputStream,
                                    sslPassword));
                }
            }
            Log.d(TAG, ">>>connect(options" + mMqttConnectOptions + ")");
        } catch (MqttSecurityException e) {
            Log.e(TAG, "MqttException Occured: ", e);
        } catch (Exception e) {
            Log.e(TAG, "initOptionsAndCreateMqttAndroidClient exception: ", e);
        }
    }

    /**
     * An empty user name or password is left unset rather than sent. A will is set only when a
     * topic is configured, and then getMessage() must be non-null.
     */
    private MqttConnectOptions createMqttConnectOptions(MqttConfig config) {

        boolean cleanSession = config.isCleanSession();
        String userName = config.getUsername();
        String password = config.getPassword();
        int connectionTimeout = config.getTimeout();
        int keepAliveInterval = config.getKeepalive();
        boolean isAutomaticReconnect = config.isAutomaticReconnect();


        MqttConnectOptions conOpt = new MqttConnectOptions();
        conOpt.setCleanSession(cleanSession);
        conOpt.setConnectionTimeout(connectionTimeout);
        conOpt.setKeepAliveInterval(keepAliveInterval);
        conOpt.setAutomaticReconnect(isAutomaticReconnect);
        if (!TextUtils.isEmpty(userName)) {
            conOpt.setUserName(userName);
        }
        if (!TextUtils.isEmpty(password)) {
            conOpt.setPassword(password.toCharArray());
        }
        if (config.getTopic() != null) {
            conOpt.setWill(config.getTopic(), config.getMessage().getBytes(), config.getQos(),
                    config.isRetained());
        }

        return conOpt;
    }

    public MqttAndroidClient createMqttAndroidClient(Context context, String serverURI, String clientId) {
        Log.d(TAG, ">>>ClientId ::" + clientId);
        // MemoryPersistence keeps in-flight message state only in memory, so it does not survive
        // the process.
        MqttAndroidClient mqttAndroidClient = new MqttAndroidClient(context, serverURI, clientId, new MemoryPersistence());
        mqttAndroidClient.setTraceCallback(new MqttTraceCallback());
        // The trace callback is installed but switched off. Enabling tracing would route output to
        // it.
        mqttAndroidClient.setTraceEnabled(false);
        return mqttAndroidClient;
    }

    /**
     * Register a callback to be invoked when the Connection data change.
     *
     * @param listener PropertyChangeListener - the callback to be invoked.
     */
    public void registerChangeListener(PropertyChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Remove the callback registered with the data change.
     *
     * @param listener PropertyChangeListener - the callback to be removed.
     */
    public void removeChangeListener(PropertyChangeListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Notify listeners that the data has changed.
     *
     * @param propertyChangeEvent PropertyChangeEvent - the event to be triggered.
     */
    private void notifyListeners(PropertyChangeEvent propertyChangeEvent) {
        // Notify listeners that the connection status has changed
        for (PropertyChangeListener listener : listeners) {
            // Listeners run synchronously on the caller's thread, in registration order. Adding or
            // removing one from inside a callback ends the loop with
            // ConcurrentModificationException.
            listener.propertyChange(propertyChangeEvent);
        }
    }

    /**
     * Add an entry to the trace of this clients actions.
     *
     * @param action - the new data to be added to the trace of actions
     */
    public void addAction(String action) {
        DateFormat dateTimeFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        String timestamp = dateTimeFormatter.format(new Date());
        Object[] args = new Object[1];
        args[0] = timestamp;
        action = action + " " + mContext.getString(R.string.timestamp, args);
        // Every entry fires a "history" change to listeners and then rebroadcasts the current
        // status.
        history.add(action);
        PropertyChangeEvent event = new PropertyChangeEvent(this, "history", null, null);
        notifyListeners(event);
        rebroadcastStatus();
    }

    /**
     * Return the current actions performed by this client
     *
     * @return an array of debug messages about the client represents and what it is doing
     */
    public Spanned[] history() {
        Spanned[] result = new Spanned[history.size()];
        int i = 0;
        for (String h : history) {
            if (h != null) {
                result[i++] = Html.fromHtml(h);
            }
        }
        return result;
    }

    /**
     * @return String - The unique identifier for this client
     */
    public String getClientHandle() {
        return mClientHandle;
    }

    /**
     * @return boolean - true if the client is connected
     */
    public boolean isConnected() {
        if (connectionStatus == ConnectionStatus.CONNECTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param connectionStatus: the new connection status
     */
    public void changeConnectionStatus(ConnectionStatus connectionStatus) {
        // Listeners are told before connectionStatusChangeTime is updated, so a listener that
        // reads it sees the previous time. This method does not broadcast.
        this.connectionStatus = connectionStatus;
        PropertyChangeEvent event = new PropertyChangeEvent(this, "connectionStatus", null, null);
        notifyListeners(event);
        connectionStatusChangeTime = new Timestamp(new Date().getTime());
    }

    /**
     * @return toString - generate a string representation describing the connection
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(clientId);
        sb.append("\n ");

        // INITIAL has no case here, so for that state the text is only the client id and the host.
        switch (connectionStatus) {
            case CONNECTED:
                sb.append(mContext.getString(R.string.connectedto));
                break;

            case DISCONNECTED:
                sb.append(mContext.getString(R.string.disconnected));
                break;

            case NONE:
                sb.append(mContext.getString(R.string.no_status));
                break;

            case CONNECTING:
                sb.append(mContext.getString(R.string.connecting));
                break;

            case DISCONNECTING:
                sb.append(mContext.getString(R.string.disconnecting));
                break;

            case ERROR:
                sb.append(mContext.getString(R.string.connectionError));
                break;
        }
        sb.append(" ");

        sb.append(host);
        return sb.toString();
    }

    /**
     * Determine if the client handle passed in is equivalent to this
     * instance by comparing to a global unique client handle.
     *
     * @param handle - a global unique client handle
     * @return boolean - flag to indicate if handle is equivalent (ie, the same MQTT client) or not
     */
    public boolean isHandle(String handle) {
        return mClientHandle.equals(handle);
    }

    /**
     * Compare 2 Connections
     */
    @Override
    public boolean equals(Object o) {
        // Two Connections are equal when their handles match, which means the same scheme, host,
        // port, client id and package.
        if (!(o instanceof Connection)) {
            return false;
        } else {
            return mClientHandle.equals(((Connection) o).mClientHandle);
        }
    }

    /**
     * @return String - The unique identifier for this client
     */
    public String getId() {
        return clientId;
    }

    /**
     * @return String - The MQTT broker's host
     */
    public String getHostName() {
        return host;
    }

    /**
     * @return boolean - true if connected or actively trying to connect
     */
    public boolean isConnectedOrConnecting() {
        if ((connectionStatus == ConnectionStatus.CONNECTED) || (connectionStatus == ConnectionStatus.CONNECTING)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return boolean - true if there is no error
     */
    public boolean noError() {
        if (connectionStatus != ConnectionStatus.ERROR) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Return the MQTT client representation.
     *
     * @return MqttAndroidClient
     */
    public MqttAndroidClient getClient() {
        return mMqttAndroidClient;
    }


    /**
     * @return MqttConnectOptions - the options used to connect this client
     */
    public MqttConnectOptions getConnectionOptions() {
        return mMqttConnectOptions;
    }

    public int getPort() {
        return port;
    }

    public int isSSL() {
        return isUseSsl ? 1 : 0;
    }

    public void assignPersistenceId(long id) {
        persistenceId = id;
    }

    public long persistenceId() {
        return persistenceId;
    }

    /**
     * @param: connectionOptions The new connect options
     */
    public void setConnectionOptions(MqttConnectOptions connectionOptions) {
        this.mMqttConnectOptions = connectionOptions;
    }

    private String getConnectionChangeTimestamp() {
        return connectionStatusChangeTime.toString();
    }

    // Whenever the connection status or client representation change, rebroadcast the informaton.
    public void rebroadcastStatus() {
        String status = "";

        switch (connectionStatus) {
            case CONNECTED:
                status = "Connected @ " + getConnectionChangeTimestamp();
                break;

            case DISCONNECTED:
                status = "Disconnected @ " + getConnectionChangeTimestamp();
                break;

            case NONE:
                status = "Status is unknown @ " + getConnectionChangeTimestamp();
                break;

            case CONNECTING:
                status = "Connecting @ " + getConnectionChangeTimestamp();
                break;

            case DISCONNECTING:
                status = "Disconnecting @ " + getConnectionChangeTimestamp();
                break;

            case ERROR:
                status = "Client has encountered an Error @ " + getConnectionChangeTimestamp();
                break;

            case INITIAL:
                status = "Please wait";
                break;

            default:
                break;
        }

        this.broadcastServiceStatus(status);
    }

    /**
     * Nothing is sent when mContext is null. The intent names no target, so any receiver
     * registered for the action gets it.
     */
    public void broadcastServiceStatus(String statusDescription) {
        // we can broadcast to any BroadcastReceiver that cares ...
        if (mContext != null) {
            final String mqttStatus = MQTT_STATUS_INTENT;
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(mqttStatus);
            // Because the code is the ordinal, INITIAL sends 0 and NONE sends 6.
            broadcastIntent.putExtra(MQTT_STATUS_CODE, connectionStatus.ordinal());
            broadcastIntent.putExtra(MQTT_STATUS_MSG, statusDescription);
            mContext.sendBroadcast(broadcastIntent);
        }
    }
}
