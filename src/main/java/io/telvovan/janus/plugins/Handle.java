/*
 * Base for a client-side plugin handle tied to one gateway handle id. Request methods build a JSON
 * plugin request, wrap it as {"message": {...}}, and send it through the Gateway with that id.
 * Incoming traffic enters through onEvent, onTrickle and the state methods, and comes out as calls
 * on IHandleCallbacks. onEvent reads the event name from the data key named by getTypeToString and
 * maps it with eventTypeFromString. It then handles created, destroyed, success and in-room events
 * here, and passes the rest to the subclass's dispatch. Subclasses supply the plugin type, the
 * room create, join and change requests, dispatch and roomInfo.
 */
package io.telvovan.janus.plugins;

import android.util.Log;

import io.telvovan.janus.Gateway;
import io.telvovan.janus.Plugin;
import io.telvovan.janus.Protocol;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Handle {

    /**
     * Receiver of every result; may be null, because each call on it in this class is guarded by a
     * null check.
     */
    protected IHandleCallbacks callbacks;

    /**
     * Media kinds as bit flags, so they combine by OR: TYPE_AUDIO | TYPE_VIDEO is 1 | 2 = 3, and
     * TYPE_ALL is 1 | 2 | 4 = 7.
     */
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_DATA = 4;
    public static final int TYPE_ALL = 7;


    /**
     * Internal event kinds. PUBLISHERS is produced only by onMessageEvent from a "publishers" key.
     * LEAVING and UNKNOWN have no wire name, and UNKNOWN is what unmatched names map to.
     */
    protected enum EventType {
        EVENT_TYPE_CREATED,
        EVENT_TYPE_JOINED,
        EVENT_TYPE_ATTACHED,
        EVENT_TYPE_LEFT,
        EVENT_TYPE_LEAVING,
        EVENT_TYPE_PUBLISHERS,
        EVENT_TYPE_ROOM_CHANGED,
        EVENT_TYPE_DESTROYED,
        EVENT_TYPE_EVENT,
        EVENT_TYPE_LIST_PARTICIPANTS,
        EVENT_TYPE_SUCCESS,
        EVENT_TYPE_UNKNOWN
    }

    private static final String TAG = "Handle";
    /**
     * Gateway-side id sent with every request and passed first to most callbacks; onMessageEvent
     * and onDestroyed ignore events while it is zero or negative.
     */
    private long handle_id;

    private Gateway gateway;


    /**
     * Wire names of event types, compared exactly by eventTypeFromString and returned by
     * eventTypeToString.
     */
    private static final String kEventTypeCreated = "created";
    private static final String kEventTypeJoined = "joined";
    private static final String kEventTypeLeft = "left";
    private static final String kEventTypeRoomChanged = "roomchanged";
    private static final String kEventTypeDestroyed = "destroyed";
    private static final String kEventTypeEvent = "event";
    private static final String kEventTypeListParticipants = "participants";
    private static final String kEventTypeAttached = "attached";
    private static final String kEventTypeSuccess = "success";


    public Handle(long handle_id, IHandleCallbacks callbacks, Gateway gateway) {
        this.handle_id = handle_id;
        this.gateway = gateway;
        this.callbacks = callbacks;
    }


    /**
     * Builds only the inner create request, without the "message" wrapper. A null room throws
     * JSONException. description, secret, pin and allowed are left out when null, while permanent
     * and is_private are always written. allowed is copied in list order, so ["a","b"] becomes
     * "allowed":["a","b"], and an empty list still writes an empty array.
     */
    protected JSONObject createRoomMessage(String room, boolean permanent, String description, String secret, String pin, boolean is_private, List<String> allowed) throws JSONException {
        if(room == null) {
            throw new JSONException("room can not null");
        }
        JSONObject obj = new JSONObject();
        obj.put("request", "create");
        obj.put("room", room);
        obj.put("permanent", permanent);
        if(description != null) obj.put("description", description);
        if(secret != null) obj.put("secret", secret);
        if(pin != null) obj.put("pin", pin);
        obj.put("is_private", is_private);
        if(allowed != null) {
            JSONArray array = new JSONArray();
            for(int i = 0; i < allowed.size(); i ++) {
                array.put(allowed.get(i));
            }
            obj.put("allowed", array);
        }
        return obj;
    }

    /**
     * create a room
     * @param room room id
     */
    public abstract void createRoom(String room);

    /**
     * create a room
     * @param room  room id
     * @param permanent whether to keep this room
     * @param description room description
     * @param secret room secret
     * @param pin room pin
     * @param is_private private room
     * @param allowed room allowed list
     * @param record record room
     * @param rec_dir record room dir
     */
    public abstract void createRoom(String room, boolean permanent, String description, String secret, String pin, boolean is_private, List<String> allowed, boolean record, String rec_dir);

    /**
     * create a video room
     */
    public void createVideoRoom(String room, boolean permanent, String description, String secret, String pin, boolean is_private, List<String> allowed, String audiocodec, String videocodec, boolean record, String rec_dir) {

    }

    /**
     * create a room
     * @param room room
     * @param audiocodec audio codec
     * @param videocodec video codec
     */
    public void createRoom(String room, String audiocodec, String videocodec) {

    }

    /**
     * destroy room
     * @param room room id
     * @param secret room secret
     * @param permanent permanent
     */
    public void destroyRoom(String room, String secret, boolean permanent) {
        // A null room sends nothing and reports nothing, whereas exists, listParticipants and kick
        // throw on a null room.
        if(room == null) return;
        try {
            JSONObject message = new JSONObject();
            JSONObject obj = new JSONObject();
            obj.put("request", "destroy");
            obj.put("room", room);
            if(secret != null) {
                obj.put("secret", secret);
            }
            obj.put("permanent", permanent);
            message.put("message", obj);
            // Plugin requests travel wrapped under "message" and are addressed by handle_id.
            gateway.sendPluginHandleMessage(message, handle_id);
        } catch (JSONException e) {
            // A JSON build failure is only printed; the request is not sent and no callback
            // reports it.
            e.printStackTrace();
        }
    }

    /**
     * Returns the inner join request without the "message" wrapper, for the caller to extend or
     * wrap. Only a null room throws; id, display, token and pin are each omitted when null.
     */
    public static JSONObject joinRoomMessage(String room, String id, String display, String pin, String token) throws JSONException {
        if(room == null) {
            throw new JSONException("room and id can not null");
        }
        JSONObject obj = new JSONObject();

        obj.put("request", "join");
        obj.put("room", room);

        if(id != null) obj.put("id", id);
        if(display != null) obj.put("display", display);
        if(token != null) obj.put("token", token);
        if(pin != null) obj.put("pin", pin);
        return obj;
    }
    /**
     * join room
     * @param room room
     * @param id participant id
     * @param display display name
     * @param pin pin
     * @param token token
     */
    public abstract void joinRoom(String room, String id, String display, String pin, String token);

    /**
     * join room subscriber
     * @param room room id
     * @param feed participant feed
     * @param private_id private id
     */
    public void joinSubscriber(String room, String feed, long private_id) {

    }
    /**
     * change room
     * @param room room id
     * @param id participant id
     * @param display display name
     * @param token token
     * @param muted muted
     * @param quality quality
     */
    public abstract void changeRoom(String room, String id, String display, String token, boolean muted, int quality);

    /**
     * leave room
     */
    public void leaveRoom() {
        try {
            JSONObject message = new JSONObject();
            JSONObject obj = new JSONObject();
            obj.put("request", "leave");
            message.put("message", obj);
            gateway.sendPluginHandleMessage(message, handle_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void publish(int type) {

    }

    public void unpublish(int type) {

    }

    public void subscribe(String uid, String room, String secret, int type) {

    }

    public void unsubscribe(String uid, String room, String secret, int type) {

    }
    /**
     * The reply is handled by onSuccess, which passes an "exists" answer to callbacks.onExists.
     */
    public void exists(String room) {
        if(room == null) {
            throw new NullPointerException("room can not null");
        }
        try {
            JSONObject message = new JSONObject();
            JSONObject obj = new JSONObject();
            obj.put("request", "exists");
            obj.put("room", room);
            message.put("message", obj);
            gateway.sendPluginHandleMessage(message, handle_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply's "list" array becomes RoomInfo objects through onSuccess and the subclass's
     * roomInfo, then reaches onListRoom.
     */
    public void listRoom() {
        try {
            JSONObject message = new JSONObject();
            JSONObject obj = new JSONObject();
            obj.put("request", "list");
            message.put("message", obj);
            gateway.sendPluginHandleMessage(message, handle_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * list room participants
     * @param room room id
     */
    public void listParticipants(String room) {
        // A "participants" reply is not parsed in this class; onEvent hands it to dispatch.
        if(room == null) throw new NullPointerException("room can not null");
        try {
            JSONObject message = new JSONObject();
            JSONObject obj = new JSONObject();
            obj.put("request", "listparticipants");
            obj.put("room", room);
            message.put("message", obj);
            gateway.sendPluginHandleMessage(message, handle_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void kick(String room, String id, String secret) {
        // room and id are required and throw NullPointerException when null; secret is optional.
        if(room == null || id == null) {
            throw new NullPointerException("id and room can not null");
        }
        try {
            JSONObject message = new JSONObject();
            JSONObject obj = new JSONObject();
            obj.put("request", "kick");
            obj.put("room", room);
            obj.put("id", id);
            if(secret != null) {
                obj.put("secret", secret);
            }
            message.put("message", obj);
            gateway.sendPluginHandleMessage(message, handle_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public abstract Plugin.PluginType getType();

    public abstract String getTypeToString();


    public void onEvent(JSONObject data, JSONObject jsep) {
        // data and jsep are handled independently, data first, and either may be absent.
        if(data == null && jsep == null) return;
        try {
            if(data != null) {
                // Data without the key named by getTypeToString returns here, which also skips the
                // jsep step below. For example, a subclass whose key is k reads the event name
                // from data[k].
                if(!data.has(getTypeToString())) return;
                String typeStr = data.getString(getTypeToString());
                // attached and unknown names have no case and are dropped. created, destroyed,
                // event and success are handled in this class; joined, left, roomchanged and
                // participants go to the subclass through dispatch.
                switch (eventTypeFromString(typeStr)) {
                    case EVENT_TYPE_CREATED:
                        onCreated(data);
                        break;
                    case EVENT_TYPE_JOINED:
                        dispatch(EventType.EVENT_TYPE_JOINED, data);
                        break;
                    case EVENT_TYPE_LEFT:
                        dispatch(EventType.EVENT_TYPE_LEFT, data);
                        break;
                    case EVENT_TYPE_ROOM_CHANGED:
                        dispatch(EventType.EVENT_TYPE_ROOM_CHANGED, data);
                        break;
                    case EVENT_TYPE_DESTROYED:
                        onDestroyed(data);
                        break;
                    case EVENT_TYPE_EVENT:
                        onMessageEvent(data);
                        break;
                    case EVENT_TYPE_LIST_PARTICIPANTS:
                        dispatch(EventType.EVENT_TYPE_LIST_PARTICIPANTS, data);
                        break;
                    case EVENT_TYPE_SUCCESS:
                        // onSuccess lets JSONException escape, so a malformed success reply lands
                        // in the catch below and the jsep step is skipped as well.
                        onSuccess(data);
                        break;
                }
            }
            if(jsep != null) {
                // Both type and sdp are required; if either is missing, getString throws before
                // the callback and the description is not passed on.
                String type = jsep.getString("type");
                String sdp = jsep.getString("sdp");
                if(callbacks != null) {
                    callbacks.onRemoteDescription(handle_id, type, sdp);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by each plugin to turn joined, left, roomchanged, participants and publishers
     * events into callbacks. onLeaving also sends a "leaving":"ok" reply here as LEFT.
     */
    protected abstract void dispatch(EventType type, JSONObject data);


    /**
     * send trickle
     * @param mid mid
     * @param mline_index mline index
     * @param sdp candidate sdp
     */
    public void sendTrickle(String mid, int mline_index, String sdp) {
        // With no gateway nothing is sent.
        if(gateway == null) return;
        try {
            JSONObject message = new JSONObject();
            JSONObject cand = new JSONObject();
            // A candidate needs both mid and sdp. When either is null the message instead carries
            // {"completed": true}, the end-of-candidates marker.
            if(mid != null && sdp != null) {
                cand.put("sdpMid", mid);
                cand.put("sdpMLineIndex", mline_index);
                cand.put("candidate", sdp);
            } else {
                cand.put("completed", true);
            }
            message.put("candidate", cand);
            // Trickle goes through sendMessage as GATEWAY_TRICKLE, with the candidate at top level
            // rather than under the "message" wrapper used by plugin requests.
            gateway.sendMessage(Protocol.GatewayType.GATEWAY_TRICKLE, message, handle_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * remote ice candidate received
     * @param mid mid
     * @param mline_index mline index
     * @param sdp candidate sdp
     */
    public void onTrickle(String mid, int mline_index, String sdp) {
        // The remote candidate is passed on unchanged, together with this handle's id.
        if(callbacks != null) {
            callbacks.onRemoteIceCandidate(handle_id, mid, mline_index, sdp);
        }
    }

    public void  OnMediaState(String type, boolean receiving) {
        // Only logs; nothing is forwarded to the callbacks.
        Log.d(TAG, "Cloud " + (receiving ? "started" : "stopped") + " receiving our " + type);
    }

    public void onNiceState(boolean state, String reason) {
        // Logs, then forwards state and reason unchanged; unlike most callbacks, no handle id is
        // passed.
        Log.d(TAG, "Cloud says our WebRTC PeerConnection is " + (state ? "up" : "down") + " now reason:" + reason);
        if(callbacks != null) {
            callbacks.onNiceState(state, reason);
        }
    }

    /**
     * Logs the report and hands it on to the callbacks' onSlowLink.
     */
    public void onSlowLink(String type, boolean uplink, int lost) {
        Log.d(TAG, "Cloud says : " + type + " uplink:" + uplink + " lost:" + lost);
        if(callbacks != null) {
            callbacks.onSlowLink(type, uplink, lost);
        }
    }

    public long getId() {
        return handle_id;
    }




    /**
     * Reverse of eventTypeFromString for the nine types that have a wire name; PUBLISHERS, LEAVING
     * and UNKNOWN fall to the default.
     */
    protected static String eventTypeToString(EventType type) {
        switch (type) {
            case EVENT_TYPE_CREATED:
                return kEventTypeCreated;
            case EVENT_TYPE_JOINED:
                return kEventTypeJoined;
            case EVENT_TYPE_LEFT:
                return kEventTypeLeft;
            case EVENT_TYPE_ROOM_CHANGED:
                return kEventTypeRoomChanged;
            case EVENT_TYPE_DESTROYED:
                return kEventTypeDestroyed;
            case EVENT_TYPE_EVENT:
                return kEventTypeEvent;
            case EVENT_TYPE_LIST_PARTICIPANTS:
                return kEventTypeListParticipants;
            case EVENT_TYPE_ATTACHED:
                return kEventTypeAttached;
            case EVENT_TYPE_SUCCESS:
                return kEventTypeSuccess;
            default:
                return "";
        }
    }


    /**
     * Exact, case-sensitive comparison, so "Joined" or "publishers" map to EVENT_TYPE_UNKNOWN.
     */
    protected static EventType eventTypeFromString(String type_str) {
        if(type_str.equals(kEventTypeJoined)) {
            return EventType.EVENT_TYPE_JOINED;
        } else if(type_str.equals(kEventTypeAttached)) {
            return EventType.EVENT_TYPE_ATTACHED;
        } else if(type_str.equals(kEventTypeLeft)) {
            return EventType.EVENT_TYPE_LEFT;
        } else if(type_str.equals(kEventTypeRoomChanged)) {
            return EventType.EVENT_TYPE_ROOM_CHANGED;
        } else if(type_str.equals(kEventTypeDestroyed)) {
            return EventType.EVENT_TYPE_DESTROYED;
        } else if(type_str.equals(kEventTypeEvent)) {
            return EventType.EVENT_TYPE_EVENT;
        } else if(type_str.equals(kEventTypeCreated)) {
            return EventType.EVENT_TYPE_CREATED;
        } else if(type_str.equals(kEventTypeListParticipants)) {
            return EventType.EVENT_TYPE_LIST_PARTICIPANTS;
        } else if(type_str.equals(kEventTypeSuccess)) {
            return EventType.EVENT_TYPE_SUCCESS;
        }

        return EventType.EVENT_TYPE_UNKNOWN;
    }


    protected void onMessageEvent(JSONObject data) {
        if(data == null) return;
        if(handle_id <= 0) {
            return;
        }
        // Keys are tested in a fixed order and only the first match runs, so an event carrying
        // both "leaving" and "error" is treated as leaving. An event with none of the five keys
        // does nothing.
        if(data.has("leaving")) {
            onLeaving(data);
        } else if(data.has("joining")){
            onJoining(data);
        } else if(data.has("unpublished")) {
            onUnPublished(data);
        } else if(data.has("publishers")) {
            dispatch(EventType.EVENT_TYPE_PUBLISHERS, data);
        } else if(data.has("error")) {
            onError(data);
        }
    }


    protected void onCreated(JSONObject data) {
        // Without a "room" key nothing is reported.
        if(data == null || !data.has("room")) return;
        try {
            String room =  data.getString("room");
            if(callbacks !=null) {
                callbacks.onCreated(handle_id, room);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers to exists (with "exists") and list (with "list") go to onExists and onListRoom;
     * other successes, such as kick or mute, carry nothing to hand on.
     */
    protected void onSuccess(JSONObject data) throws JSONException {
        // Without callbacks the reply is not parsed at all. "exists" wins over "list" when both
        // are present. An "exists" reply must also carry "room" and a boolean, otherwise
        // JSONException goes to the caller.
        if(callbacks == null) return;
        if(data.has("exists")) {
            callbacks.onExists(handle_id, data.getString("room"), data.getBoolean("exists"));
        } else if(data.has("list")) {
            JSONArray list = data.getJSONArray("list");
            List<RoomInfo> roomInfos = new ArrayList<RoomInfo>();
            // Each entry is built by the subclass's roomInfo; one malformed entry throws, and then
            // no list is delivered.
            for(int i = 0; i < list.length(); i++) {
                roomInfos.add(roomInfo(list.getJSONObject(i)));
            }
            callbacks.onListRoom(handle_id, roomInfos);
        }
    }

    /**
     * Builds one entry of a list answer as the plugin's own RoomInfo type.
     */
    protected abstract RoomInfo roomInfo(JSONObject item) throws JSONException;

    /**
     * Fills the fields that every plugin's list entry carries.
     */
    protected RoomInfo roomInfo(RoomInfo info, JSONObject item) throws JSONException {
        // room is required and throws when missing. The other fields are optional and default to a
        // null description, false pin_required and record, and 0 participants. record_dir is not
        // filled here.
        info.setRoom(item.getString("room"));
        info.setDescripition(item.optString("description", null));
        info.setPin_required(item.optBoolean("pin_required"));
        info.setNum_participants(item.optInt("num_participants"));
        info.setRecord(item.optBoolean("record"));
        return info;
    }

    protected void onDestroyed(JSONObject data) {
        if(data == null) return;
        // Ignored while handle_id is not positive; a missing "room" is only printed, and no
        // callback is made.
        if(handle_id <= 0) return;
        try {
            String room = data.getString("room");
            if(callbacks != null) {
                callbacks.onRoomDestroyed(handle_id, room);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void onJoining(JSONObject data) {
        try {
            // joining must be an object; id and display are optional, so either may stay unset on
            // the participant.
            JSONObject joining = data.getJSONObject("joining");
            RoomParticipant participant = new RoomParticipant();
            if(joining.has("id")) {
                participant.setId(joining.getString("id"));
            }
            if(joining.has("display")) {
                participant.setDisplay(joining.getString("display"));
            }
            if(callbacks!= null) {
                callbacks.onParticipantJoing(handle_id, participant);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void onLeaving(JSONObject data) {
        try {
            String leaving = data.getString("leaving");
            // The literal "ok" is handled like a "left" event and goes to dispatch as LEFT. Any
            // other value is taken as the leaving participant's id, and "room" is then required.
            if(leaving.equals("ok")) {
                dispatch(EventType.EVENT_TYPE_LEFT, data);
            } else {
                RoomParticipant participant = new RoomParticipant();
                participant.setId(leaving);
                participant.setRoomid(data.getString("room"));
                if(callbacks != null) {
                    callbacks.onParticipantLeaving(handle_id, participant);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void onUnPublished(JSONObject data) {
        try {
            RoomParticipant participant = new RoomParticipant();
            // Both "unpublished", used as the participant id, and "room" are required; if either
            // is missing, no callback is made.
            participant.setId(data.getString("unpublished"));
            participant.setRoomid(data.getString("room"));
            if(callbacks != null) {
                callbacks.onParticipantUnpublished(handle_id, participant);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void onError(JSONObject data) {
        try {
            // Both error_code, as a number, and error must be present; otherwise the failure is
            // only printed and onError is not called.
            int error_code = data.getInt("error_code");
            String error = data.getString("error");
            if(callbacks != null) {
                callbacks.onError(handle_id, error, error_code);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
