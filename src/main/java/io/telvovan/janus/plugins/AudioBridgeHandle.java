/*
 * Builds audiobridge plugin requests and turns the plugin's events into callbacks for one handle.
 * Each request method puts a body under "message", optionally adds "jsep", and sends it through
 * the gateway's sendPluginHandleMessage with the stored handle id; a JSONException is printed and
 * nothing is sent. Incoming events reach dispatch, which routes four event types to parsers that
 * build AudioBridgeParticipant lists and call the inherited callbacks. Room creation and joining
 * start from the base class's createRoomMessage and joinRoomMessage, and createRoom then adds
 * audio-specific keys.
 */
package io.telvovan.janus.plugins;

import android.util.Log;

import io.telvovan.janus.Gateway;
import io.telvovan.janus.Plugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioBridgeHandle extends Handle {
  private final static String TAG = "AudioBridgeHandle";

  /**
   * Kept here as well as passed to the superclass; every request and callback in this class uses
   * these fields.
   */
  private long handle_id;
  private Gateway gateway;

  public AudioBridgeHandle(long handle_id, IHandleCallbacks callbacks, Gateway gateway) {
    super(handle_id, callbacks, gateway);

    this.handle_id = handle_id;
    this.gateway = gateway;
  }

  @Override
  public void createRoom(String room) {
    // Defaults: permanent, this fixed description, no secret or pin, not private, no allowed list
    // and no recording.
    createRoom(room, true, "audio bridge room", null, null, false, null, false, null);
  }

  @Override
  public void createRoom(String room, boolean is_permanent, String description,
                         String secret, String pin, boolean is_private,
                         List<String> allowed, boolean record, String record_path) {
    try {
      JSONObject request = createRoomMessage(room, is_permanent, description, secret, pin, is_private, allowed);
      request.put("record", record);
      // record is always written, but record_file only when a path is given.
      if (record_path != null) request.put("record_file", record_path);
      // Requested whichever overload is called, because the short form delegates here.
      request.put("audiolevel_event", true);

      JSONObject msg = new JSONObject();
      msg.put("message", request);
      gateway.sendPluginHandleMessage(msg, handle_id);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void joinRoom(String room, String me, String display, String pin, String token) {
    try {
      JSONObject request = joinRoomMessage(room, me, display, pin, token);

      JSONObject msg = new JSONObject();
      msg.put("message", request);
      gateway.sendPluginHandleMessage(msg, handle_id);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void changeRoom(String new_room, String me, String display, String token, boolean muted, int quality) {
    // Both the target room and the caller's id are required; if either is null, the method returns
    // without sending.
    if (new_room == null || me == null) return;

    try {
      JSONObject msg = new JSONObject();
      JSONObject request = new JSONObject();
      request.put("request", "changeroom");
      request.put("room", new_room);
      request.put("id", me);
      if (display != null) request.put("display", display);
      if (token != null) request.put("token", token);
      request.put("muted", muted);
      // muted and quality are always sent; display and token only when non-null.
      request.put("quality", quality);

      msg.put("message", request);
      gateway.sendPluginHandleMessage(msg, handle_id);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * type is the jsep type and sdp its SDP. The unmuted configure request travels
   * together with the jsep. Any null argument means nothing is sent.
   */
  public void publishOrSubscribe(String type, String sdp) {
    if (gateway == null || type == null || sdp == null) {
      return;
    }

    try {
      JSONObject msg = new JSONObject();
      JSONObject publish = new JSONObject();
      JSONObject jsep = new JSONObject();

      publish.put("request", "configure");
      publish.put("muted", false);

      jsep.put("sdp", sdp);
      jsep.put("type", type);

      msg.put("message", publish);
      msg.put("jsep", jsep);

      gateway.sendPluginHandleMessage(msg, handle_id);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void publish(int type) {
    if (gateway == null) return;

    try {
      JSONObject msg = new JSONObject();
      JSONObject publish = new JSONObject();
      publish.put("request", "configure");
      publish.put("muted", false);
      msg.put("message", publish);
      gateway.sendPluginHandleMessage(msg, handle_id);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void unpublish(int type) {
    // Counterpart of publish: the same configure body with muted set to true.
    if (gateway == null) return;

    try {
      JSONObject msg = new JSONObject();
      JSONObject publish = new JSONObject();
      publish.put("request", "configure");
      publish.put("muted", true);
      msg.put("message", publish);
      gateway.sendPluginHandleMessage(msg, handle_id);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void subscribe(String to_subscribe, String room, String secret, int quality) {
    if (gateway == null) return;

    try {
      JSONObject msg = new JSONObject();
      JSONObject request = new JSONObject();
      // A null to_subscribe selects the room-wide form: unmute_room without an id. For example,
      // to_subscribe "7" gives unmute with id "7".
      request.put("request", to_subscribe == null ? "unmute_room" : "unmute");
      request.put("room", room);
      if (to_subscribe != null) request.put("id", to_subscribe);
      if (secret != null) request.put("secret", secret);
      msg.put("message", request);
      gateway.sendPluginHandleMessage(msg, handle_id);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void unsubscribe(String to_subscribe, String room, String secret, int quality) {
    if (gateway == null) return;

    try {
      JSONObject msg = new JSONObject();
      JSONObject request = new JSONObject();
      // Mirrors subscribe: mute_room when to_subscribe is null, otherwise mute for that id.
      request.put("request", to_subscribe == null ? "mute_room" : "mute");
      request.put("room", room);
      if (to_subscribe != null) request.put("id", to_subscribe);
      if (secret != null) request.put("secret", secret);
      msg.put("message", request);
      gateway.sendPluginHandleMessage(msg, handle_id);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public Plugin.PluginType getType() {
    return Plugin.PluginType.GATEWAY_PLUGIN_AUDIOBRIDGE;
  }

  @Override
  public String getTypeToString() {
    return "audiobridge";
  }

  @Override
  protected void dispatch(EventType type, JSONObject msg) {
    // Only joined, left, room-changed and participant-list events are handled. Any other type is
    // ignored.
    switch (type) {
      case EVENT_TYPE_JOINED:
        onJoined(msg);
        break;
      case EVENT_TYPE_LEFT:
        onLeaved(msg);
        break;
      case EVENT_TYPE_ROOM_CHANGED:
        onRoomChanged(msg);
        break;
      case EVENT_TYPE_LIST_PARTICIPANTS:
        onListParticipants(msg);
        break;
    }
  }

  /**
   * "room" and "participants" are required. If one is missing, getString or getJSONArray throws
   * and the whole event is dropped without a callback. Per-participant fields are optional, and
   * missing booleans stay false. Without "id" the event announces others who joined, each handed
   * to onParticipantJoing.
   */
  protected void onJoined(JSONObject msg) {
    try {
      //Gets room and participants
      String room = msg.getString("room");

      JSONArray participants = msg.getJSONArray("participants");
      List<RoomParticipant> plist = new ArrayList<RoomParticipant>();

      for (int i = 0; i < participants.length(); i++) {
        JSONObject item = participants.getJSONObject(i);
        AudioBridgeParticipant p = new AudioBridgeParticipant();

        if (item.has("id")) p.setId(item.getString("id"));
        if (item.has("display")) p.setDisplay(item.getString("display"));
        if (item.has("setup")) p.setSetup(item.getBoolean("setup"));
        if (item.has("muted")) p.setMuted(item.getBoolean("muted"));
        if (item.has("talking")) p.setTalking(item.getBoolean("talking"));
        // Every participant takes the event's room rather than any room given in the item.
        p.setRoomid(room);

        plist.add(p);
      }

      // With an "id", the event is this handle's own join: one onJoined call with a participant
      // holding only that id and the room, plus the full list. For example, two entries and no id
      // give two onParticipantJoing calls instead.
      if (!msg.has("id")) {
        for (RoomParticipant p : plist) {
          if (callbacks != null) callbacks.onParticipantJoing(handle_id, p);
        }
        return;
      }

      AudioBridgeParticipant participant = new AudioBridgeParticipant();
      participant.setId(msg.getString("id"));
      participant.setRoomid(room);

      if (callbacks != null) callbacks.onJoined(handle_id, participant, plist);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Both "id" and "room" are required; if either is missing, getString throws and onLeaved is not
   * called.
   */
  protected void onLeaved(JSONObject msg) {
    try {
      AudioBridgeParticipant participant = new AudioBridgeParticipant();
      participant.setId(msg.getString("id"));
      participant.setRoomid(msg.getString("room"));

      if (callbacks != null) callbacks.onLeaved(handle_id, participant);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  protected RoomInfo roomInfo(JSONObject item) throws JSONException {
    AudioBridgeRoomInfo info = new AudioBridgeRoomInfo();
    info.setSampling_rate(item.optInt("sampling_rate"));
    info.setMuted(item.optBoolean("muted"));
    return roomInfo(info, item);
  }

  protected void onRoomChanged(JSONObject msg) {
    // Only logs the event; no callback is made for a room change.
    Log.i(TAG, "data:" + msg);
  }

  /**
   * Parses items the same way as onJoined, but always reports the whole list in one
   * onListParticipants call; an empty array gives an empty list.
   */
  protected void onListParticipants(JSONObject msg) {
    try {
      String room = msg.getString("room");

      JSONArray participants = msg.getJSONArray("participants");
      List<RoomParticipant> plist = new ArrayList<RoomParticipant>();

      for (int i = 0; i < participants.length(); i++) {
        JSONObject item = participants.getJSONObject(i);
        AudioBridgeParticipant p = new AudioBridgeParticipant();

        if (item.has("id")) p.setId(item.getString("id"));
        if (item.has("display")) p.setDisplay(item.getString("display"));
        if (item.has("setup")) p.setSetup(item.getBoolean("setup"));
        if (item.has("muted")) p.setMuted(item.getBoolean("muted"));
        if (item.has("talking")) p.setTalking(item.getBoolean("talking"));
        p.setRoomid(room);

        plist.add(p);
      }

      if (callbacks != null) callbacks.onListParticipants(handle_id, plist);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
