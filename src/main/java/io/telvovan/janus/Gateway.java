/*
 * Keeps one client session with a remote gateway over a pluggable transport, attaches plugin
 * handles to that session and routes incoming JSON messages to them. The constructor opens the
 * transport. A "connected" notice triggers a create request, and its reply stores the session id,
 * starts the keepalive timer and wakes any attach call waiting for the session. Requests that
 * expect a reply register a callback under a random transaction id in a shared map;
 * IncomingRequest resolves ack, success and error replies through that map. Events, trickle
 * candidates and media notices are routed by their sender field to the handle registered for that
 * handle id.
 */
package io.telvovan.janus;

import android.util.Log;

import io.telvovan.janus.plugins.AudioBridgeHandle;
import io.telvovan.janus.plugins.Handle;
import io.telvovan.janus.plugins.IHandleCallbacks;
import io.telvovan.janus.plugins.VideoRoomHandle;

import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The transport holds this object as its ITransportCallbacks, so the four overrides below may run
 * on the transport's threads while the public methods run on the caller's.
 */
public class Gateway implements ITransportCallbacks {

    private static final String TAG = "Gateway";
    private IGatewayCallbacks callbacks;
    private TransportType transportType;
    private GatewayInfo gatewayInfo;
    /**
     * Set only by a parsed create reply and cleared by a "disconnected" notice; the send methods,
     * attach and each keepalive tick check it before doing anything.
     */
    private boolean session_activity = false;
    private long last_activity;
    /**
     * Zero until the create reply supplies the id; it is written into websocket requests after
     * that.
     */
    private long session_id = 0;
    private final RandomString stringGenerator = new RandomString();
    /**
     * Guards the check-then-put in putNewTransaction and the get-then-remove in IncomingRequest,
     * so each pending callback is taken by at most one reply.
     */
    private Object transactionsLock = new Object();
    /**
     * Maps a 12-character transaction id to the callback for the reply that echoes it.
     */
    private ConcurrentHashMap<String, Transaction> transactions = new ConcurrentHashMap<String, Transaction>();
    private Object attachedPluginsLock = new Object();
    /**
     * Maps the gateway-assigned handle id to its Handle; filled by onAttach, emptied by hangup,
     * detach or removeHandle.
     */
    private ConcurrentHashMap<Long, Handle> attachedPlugins = new ConcurrentHashMap<Long, Handle>();
    private ITransport transport;
    private Lock lock = new ReentrantLock();
    /**
     * Signalled by onCreateSession to wake an attach call blocked on a session that has not been
     * created yet.
     */
    private Condition sessionWait = lock.newCondition();
    /**
     * Runs the keepalive task on one thread; it is shut down and set to null on "disconnected".
     */
    private ScheduledExecutorService keepLiveService;

    public boolean sessionEnable(){
        return session_activity;
    }

    /**
     * Connection target and optional credentials; a null token or secret is simply left out of
     * every request.
     */
    public static class GatewayInfo {
        public String url;
        public int port;
        public String secret;
        public String token;
    }

    /**
     * Transaction ids are drawn from these 62 characters, so a 12-character id has 62^12, about
     * 3.2e21, possible values.
     */
    private class RandomString {
        final String str = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        final Random rnd = new Random();
        public String randomString(Integer length) {
            StringBuilder sb = new StringBuilder(length);
            for (int i = 0; i < length; i++)
                sb.append(str.charAt(rnd.nextInt(str.length())));
            return sb.toString();
        }
    }

    /**
     * A null gatewayInfo falls back to createDefaultGatewayInfo. Only WEBSOCKET creates a
     * transport; with any other type the transport stays null, nothing connects, and later sends
     * and attaches return at once. The session itself is created later, when the transport reports
     * "connected".
     */
    public Gateway(GatewayInfo gatewayInfo, TransportType transportType, IGatewayCallbacks callbacks) {
        this.callbacks = callbacks;
        this.gatewayInfo = gatewayInfo==null ? createDefaultGatewayInfo(): gatewayInfo;
        this.transportType = transportType;
        keepLiveService = Executors.newSingleThreadScheduledExecutor();
        if (transportType == TransportType.WEBSOCKET){
            transport = new WebsocketTransport(this);
        }
        if (transport != null){
            Log.i(TAG,"@@@start Gateway connect....");
            transport.connect(this.gatewayInfo.url,this.gatewayInfo.port);
        }
    }

    /**
     * Setting the transport to null makes every later send, createSession and attach return
     * without doing anything.
     */
    public void destroy(){
        if (transport != null){
            transport.disconnect();
            transport = null;
        }
    }


    /**
     * Returns null when no handle is registered under the id.
     */
    public Handle findHandle(long handle_id){
        synchronized (attachedPluginsLock){
            if (attachedPlugins.containsKey(handle_id)){
                return attachedPlugins.get(handle_id);
            }
        }
        return null;
    }

    public void removeHandle(long handle_id){
        synchronized (attachedPluginsLock){
            if (attachedPlugins.containsKey(handle_id)){
                attachedPlugins.remove(handle_id);
            }
        }
    }

    /**
     * Fire-and-forget send: it writes the type, the ids, a transaction and the credentials into
     * the caller's own object. Nothing is sent unless a session is active and handle_id is
     * positive.
     */
    public void sendMessage(Protocol.GatewayType type,JSONObject message,long handle_id){
        if(message == null || handle_id <= 0 || transport == null || !session_activity){
            return;
        }
        try {
            message.put(Protocol.gatewayTypeToString(Protocol.GatewayType.GATEWAY_PROTOCOL),Protocol.gatewayTypeToString(type));
            if (transportType == TransportType.WEBSOCKET){
                message.put("session_id",session_id);
                message.put("handle_id",handle_id);
            }
            // This transaction id is not put into the map, so a reply that echoes it finds no
            // callback in IncomingRequest and is dropped.
            message.put("transaction",stringGenerator.randomString(12));
            if (gatewayInfo.token != null){
                message.put("token",gatewayInfo.token);
            }
            if (gatewayInfo.secret != null){
                message.put("apisecret",gatewayInfo.secret);
            }
            transport.sendMessage(message.toString());
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new "message" envelope that carries the caller's "message" object as "body" and an
     * optional "jsep". The reply is passed to onEvent, so a synchronous plugin answer that carries
     * plugindata and a sender reaches the handle the same way an asynchronous event does. A bare
     * ack has no plugindata, and onEvent ignores it.
     */
    public void sendPluginHandleMessage(JSONObject message,long handle_id){
        if(message == null || handle_id <= 0 || transport == null || !session_activity){
            return;
        }
        try {
            Transaction cb = new Transaction() {
                @Override
                public void onMessage(JSONObject message) {
                    Gateway.this.onEvent(message);
                }
            };
            JSONObject obj = new JSONObject();
            obj.put(Protocol.gatewayTypeToString(Protocol.GatewayType.GATEWAY_PROTOCOL),"message");
            if (transportType == TransportType.WEBSOCKET){
                obj.put("session_id",session_id);
                obj.put("handle_id",handle_id);
            }
            String transaction = putNewTransaction(cb);
            obj.put("transaction",transaction);
            // If "message" or "jsep" is present but is not a JSON object, getJSONObject throws,
            // the catch below logs it, and nothing is sent.
            if (message.has("message")){
                obj.put("body",message.getJSONObject("message"));
            }
            if (message.has("jsep")){
                obj.put("jsep",message.getJSONObject("jsep"));
            }
            if (gatewayInfo.token !=null){
                obj.put("token",gatewayInfo.token);
            }
            if (gatewayInfo.secret != null){
                obj.put("apisecret",gatewayInfo.secret);
            }
            transport.sendMessage(obj.toString());
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void ConnectError(String reason, int errorCode) {
        if (callbacks != null){
            callbacks.onError(reason,errorCode);
        }
    }

    /**
     * Parses every raw message from the transport. Messages with no type key are dropped, and so
     * are messages whose "sender" is 0. A message with no sender keeps sender 0, so handle lookups
     * by sender find nothing.
     */
    @Override
    public void IncomingRequest(String message) {
        try {
            Log.i(TAG,"receivedNewMessage: \n\t" + message);
            final JSONObject obj = new JSONObject(message);
            if (!obj.has(Protocol.gatewayTypeToString(Protocol.GatewayType.GATEWAY_PROTOCOL))){
                return;
            }
            String gateway = obj.getString(Protocol.gatewayTypeToString(Protocol.GatewayType.GATEWAY_PROTOCOL));
            if(gateway == null){
                return;
            }
            String transaction = null;
            long sender = 0;

            if (obj.has("transaction")){
                transaction = obj.getString("transaction");
                if (transaction == null){
                    return;
                }
            }
            if (obj.has("sender")){
                sender = obj.getLong("sender");
                if (sender == 0){
                    return;
                }
            }

            // Types that have no case below, including keepalive and timeout, are ignored.
            switch (Protocol.gatewayTypeFromString(gateway)){
                case GATEWAY_ACK:
                case GATEWAY_SUCCESS:
                case GATEWAY_ERROR: {
                    if (transaction != null){
                        Transaction cb = null;
                        // The callback is removed before it runs, so a duplicate reply with the
                        // same transaction finds nothing and is ignored.
                        synchronized (transactionsLock){
                            cb = transactions.get(transaction);
                            if (cb!=null) {
                                transactions.remove(transaction);
                            }
                        }
                        if (cb != null){
                            cb.onMessage(obj);
                            transactions.remove(transaction);
                        }
                    }
                    break;
                }
                // If "reason" is absent, getString throws before removeHandle, so the handle stays
                // registered and the exception is only logged.
                case GATEWAY_HANGUP:{ // hangup message
                    Handle handle = findHandle(sender);
                    if (handle == null){
                        break;
                    }
                    handle.onNiceState(false,obj.getString("reason"));
                    removeHandle(sender);
                    break;
                }
                case GATEWAY_DETACHED:{ // detach message
                    // The lookup, the removal and the onDetached call happen under one lock, so a
                    // detach for an id that is not registered is silently ignored.
                    synchronized (attachedPluginsLock){
                        if(!attachedPlugins.containsKey(sender)){
                            break;
                        }
                        attachedPlugins.remove(sender);
                        if (callbacks!=null) {
                            callbacks.onDetached(sender);
                        }
                    }
                    break;
                }
                case GATEWAY_EVENT:{ // event message
                    onEvent(obj);
                    break;
                }
                case GATEWAY_TRICKLE:{ // ice trickle
                    if (!obj.has("candidate")){
                        break;
                    }
                    Handle handle = findHandle(sender);
                    if (handle != null){
                        if (obj.has("candidate")){
                            JSONObject candidate = obj.getJSONObject("candidate");
                            // A candidate object carrying "completed" marks the end of trickling
                            // and is not forwarded.
                            if (candidate.has("completed")){
                                break;
                            }
                            // All three fields are required; a missing one throws, and the
                            // candidate is dropped by the outer catch.
                            String sdp_mid = candidate.getString("sdpMid");
                            int sdp_mlineindex = candidate.getInt("sdpMLineIndex");
                            String sdp = candidate.getString("candidate");
                            handle.onTrickle(sdp_mid,sdp_mlineindex,sdp);
                        }
                    }
                    break;
                }
                case GATEWAY_MEDIA:{ // media
                    if (!obj.has("type")){
                        break;
                    }
                    Handle handle = findHandle(sender);
                    if (handle != null){
                        // Both "type" and "receiving" must be present before the media state is
                        // passed on.
                        if (obj.has("receiving")){
                            handle.OnMediaState(obj.getString("type"), obj.getBoolean("receiving"));
                        }
                    }
                    break;
                }
                case GATEWAY_WEBRTCUP:{  // ice state up
                    Handle handle = findHandle(sender);
                    if (handle == null){
                        break;
                    }
                    handle.onNiceState(true,null);
                    break;
                }
                case GATEWAY_SLOWLINK:{  // slow link report
                    Handle handle = findHandle(sender);
                    if (handle != null){
                        if (obj.has("media")){
                            // Only "media" is checked; a missing "uplink" or "lost" throws, and
                            // the report is dropped.
                            handle.onSlowLink(obj.getString("media"), obj.getBoolean("uplink"), obj.getInt("lost"));
                        }
                    }
                    break;
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void TransportGone() {

    }

    /**
     * Transport status arrives as JSON with an "event" field. "connected" starts session creation.
     * "disconnected" ends the session, stops the keepalive executor and reports onDestroy. Any
     * exception, including malformed JSON, is swallowed.
     */
    @Override
    public void NotifyEvent(String message) {
        Log.i(TAG,"NotifyEvent message:" + message);
        try {
            JSONObject obj = new JSONObject(message);
            String event = obj.getString("event");
            if (event.equals("connected")){
                createSession();
            }else if(event.equals("disconnected")){
                session_activity = false;
                keepLiveService.shutdown();
                keepLiveService = null;
                if(callbacks != null){
                    callbacks.onDestroy();
                }
            }
        }catch (Exception e){
        }
    }

    /**
     * Redraws until the id is not already in the map; the check and the put share one lock, so two
     * concurrent callers cannot register the same id.
     */
    private String putNewTransaction(Transaction cb){
        String transaction = stringGenerator.randomString(12);
        synchronized (transactionsLock){
            while(transactions.containsKey(transaction)){
                transaction = stringGenerator.randomString(12);
            }
            transactions.put(transaction,cb);
        }
        return transaction;
    }

    // create a session
    private void createSession(){
        if(transport == null){
            return;
        }
        Transaction cb = new Transaction() {
            @Override
            public void onMessage(JSONObject message) {
                onCreateSession(message);
            }
        };
        try {
            String transaction = putNewTransaction(cb);
            JSONObject obj = new JSONObject();
            obj.put(Protocol.gatewayTypeToString(Protocol.GatewayType.GATEWAY_PROTOCOL),"create");
            obj.put("transaction",transaction);
            if (gatewayInfo.token !=null){
                obj.put("token",gatewayInfo.token);
            }
            if (gatewayInfo.secret != null){
                obj.put("apisecret",gatewayInfo.secret);
            }
            transport.sendMessage(obj.toString());
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onCreateSession(JSONObject message){
        // An error reply has no "data", so it returns here and the session stays inactive.
        if(message == null || !message.has("data")){
            return;
        }
        try {
            JSONObject data = message.getJSONObject("data");
            // The id and the flag are set before the signal, so an attach call woken by it sees an
            // active session when it checks again.
            session_id = data.getLong("id");
            session_activity = true;
            last_activity = System.currentTimeMillis();
            runKeepLive();
            lock.lock();
            // signal wakes one waiter; any other blocked attach calls return from await when their
            // 5-second timeout expires, find the flag true and proceed.
            sessionWait.signal();
            lock.unlock();
            if (callbacks!=null){
                callbacks.onCreate();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the calling thread for up to 5 seconds when no session exists yet, then reports error
     * 458 if there is still none. An unknown plugin type is rejected first with error 460, without
     * any wait.
     */
    private void attach(Plugin.PluginType type,IHandleCallbacks event){
        if(transport == null){
            return;
        }
        if (type == Plugin.PluginType.GATEWAY_PLUGIN_UNKNOWN){
            if (callbacks!=null){
                callbacks.onError(Error.gateway_get_api_error(460),460);
            }
            return;
        }
        if (!session_activity) {
            try {
                lock.lock();
                sessionWait.await(5, TimeUnit.SECONDS);
                if (!session_activity) {
                    if (callbacks!=null){
                        callbacks.onError(Error.gateway_get_api_error(458),458);
                    }
                    return;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }finally {
                lock.unlock();
            }
        }
        // The transaction object carries the plugin type and the caller's callbacks, so the reply
        // handler can build the matching handle from them.
        Transaction cb = new Transaction(type,event) {
            @Override
            public void onMessage(JSONObject message) {
                onAttach(getPluginType(),getCallbacks(),message);
            }
        };
        try {
            JSONObject obj = new JSONObject();
            obj.put(Protocol.gatewayTypeToString(Protocol.GatewayType.GATEWAY_PROTOCOL),"attach");
            obj.put("plugin",Plugin.pluginTypeToString(type));
            if (transportType == TransportType.WEBSOCKET){
                obj.put("session_id",session_id);
            }
            String transaction = putNewTransaction(cb);
            obj.put("transaction",transaction);
            if (gatewayInfo.token !=null){
                obj.put("token",gatewayInfo.token);
            }
            if (gatewayInfo.secret != null){
                obj.put("apisecret",gatewayInfo.secret);
            }
            transport.sendMessage(obj.toString());
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void attachAudioBridge(IHandleCallbacks event) {
        attach(Plugin.PluginType.GATEWAY_PLUGIN_AUDIOBRIDGE,event);
    }

    public void attachVideoRoom(IHandleCallbacks event){
        attach(Plugin.PluginType.GATEWAY_PLUGIN_VIDEOROOM,event);
    }

    private void onAttach(Plugin.PluginType type,IHandleCallbacks event,JSONObject message){
        Log.i(TAG,"start onAttach,obj:"+message.toString());
        // A reply without "data", such as an error reply, returns here, and no handle or
        // onAttached follows.
        if(message == null || !message.has("data") || type == Plugin.PluginType.GATEWAY_PLUGIN_UNKNOWN || event == null){
            return;
        }
        try {
            JSONObject data = message.getJSONObject("data");
            // The success reply's data.id becomes the handle id; later events use it as their
            // "sender".
            long handle_id = data.getLong("id");
            Handle handle = null;
            // Only AUDIOBRIDGE and VIDEOROOM produce a handle; any other type leaves handle null,
            // so nothing is registered and onAttached is not called.
            switch (type){
                case GATEWAY_PLUGIN_AUDIOBRIDGE:{
                    handle = new AudioBridgeHandle(handle_id,event,this);
                    break;
                }
                case GATEWAY_PLUGIN_VIDEOROOM:{
                    handle = new VideoRoomHandle(handle_id,event,this);
                    break;
                }
            }
            if (handle != null){
                synchronized (attachedPluginsLock){
                    attachedPlugins.put(handle_id,handle);
                    if (attachedPlugins.containsKey(handle_id)){
                        if (callbacks!=null) {
                            callbacks.onAttached(handle_id);
                        }
                    }
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivers plugindata.data, plus jsep when present, to the handle whose id equals "sender". A
     * message with no positive sender, no registered handle or no plugindata.data is ignored.
     */
    private void onEvent(JSONObject message){
        if(message == null){
            return;
        }
        try {
            long sender = 0;
            if (message.has("sender")){
                sender = message.getLong("sender");
            }
            if (sender <= 0){
                return;
            }
            Handle handle = findHandle(sender);
            if (handle == null){
                return;
            }

            JSONObject jsep = null;
            JSONObject plugindata = null;
            JSONObject data = null;
            if (message.has("jsep")){
                jsep = message.getJSONObject("jsep");
            }
            if (message.has("plugindata")){
                plugindata = message.getJSONObject("plugindata");
            }
            if (plugindata != null && plugindata.has("plugin")){
                if (plugindata.has("data")){
                    data = plugindata.getJSONObject("data");
                    handle.onEvent(data,jsep);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Schedules a keepalive 10 seconds after the session starts and every 30 seconds after that.
     * Each tick registers its own transaction, and the reply refreshes last_activity. While no
     * session is active a tick does nothing but stays scheduled. After a disconnect the executor
     * is null, so this returns without scheduling anything.
     */
    public void runKeepLive() {
        if (keepLiveService == null) {
            return;
        }
        Runnable runnable = new Runnable() {
            public void run() {
                if (!session_activity ) {
                    return;
                }
                Transaction cb = new Transaction() {
                    @Override
                    public void onMessage(JSONObject message) {
                        onKeepalive(message);
                    }
                };
                try {
                    JSONObject obj = new JSONObject();
                    obj.put(Protocol.gatewayTypeToString(Protocol.GatewayType.GATEWAY_PROTOCOL), Protocol.gatewayTypeToString(Protocol.GatewayType.GATEWAY_KEEPALIVE));
                    // pass session id
                    if (transportType == TransportType.WEBSOCKET){
                        obj.put("session_id",session_id);
                    }

                    String transaction = putNewTransaction(cb);
                    obj.put("transaction", transaction);
                    if (gatewayInfo.token != null){
                        obj.put("token",gatewayInfo.token);
                    }
                    if (gatewayInfo.secret != null) {
                        obj.put("apisecret", gatewayInfo.secret);
                    }
                    transport.sendMessage(obj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
        keepLiveService.scheduleAtFixedRate(runnable, 10, 30, TimeUnit.SECONDS);
    }

    /**
     * Any reply with the keepalive's transaction, success or error alike, refreshes the timestamp.
     */
    private void onKeepalive(JSONObject message) {
        last_activity = System.currentTimeMillis();
    }

    /**
     * Fallback used when the constructor receives null: a fixed host, port and secret with no
     * token, so requests carry "apisecret" but no "token".
     */
    public static GatewayInfo createDefaultGatewayInfo() {
        GatewayInfo gatewayInfo = new GatewayInfo();
        gatewayInfo.url = "203.0.113.10";
        gatewayInfo.port = 8188;
        gatewayInfo.secret = "YOUR_API_SECRET";
        return gatewayInfo;
    }
}
