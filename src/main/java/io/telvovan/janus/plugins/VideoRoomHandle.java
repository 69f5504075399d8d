/*
 * Builds video-room plugin requests as JSON and sends them through the Gateway under this handle's
 * id. It also turns incoming plugin events into participant lists for the registered callbacks.
 * Every outgoing request puts its body under a "message" key; the media requests also add a "jsep"
 * object holding the SDP and its type. The createRoom overloads all end in createVideoRoom, which
 * adds recording, event and codec options to the base room message. Incoming events reach
 * dispatch, which sends joined, left, participant-list and publishers events to parsers that build
 * VideoRoomParticipant objects and hand them to callbacks when it is set.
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

public class VideoRoomHandle extends Handle{
  	private static final String TAG = "VideoRoomHandle";

	/**
	 * handle_id and gateway are kept here as well as being passed to super; every send in this
	 * class uses these fields.
	 */
	private long handle_id;
	private Gateway gateway;

	public VideoRoomHandle(long handle_id, IHandleCallbacks callbacks, Gateway gateway) {
		super(handle_id, callbacks, gateway);
		this.handle_id = handle_id;
		this.gateway = gateway;
	}

	@Override
	public void createRoom(String room){
		// Defaults are a permanent room described as "video room", with no secret, pin or allow
		// list, public and not recording. The codecs then become opus and h264 through the
		// overload below.
		createRoom(room, true, "video room", null, null, false, null, false, null);
	}

	@Override
	public void createRoom(String room, boolean permanent,
								 String description, String secret, String pin, boolean is_private, List<String> allowed,
								 boolean record, String rec_dir){
		// Fixes the codecs at opus audio and h264 video; other codecs need createVideoRoom or the
		// three-argument createRoom.
		createVideoRoom(room, permanent, description,
				secret, pin, is_private, allowed, "opus", "h264" , record, rec_dir);

	}

	@Override
	public void createVideoRoom(
			String room, boolean permanent,
      		String description, String secret, String pin, boolean is_private, List<String> allowed,
			String audiocodec, String videocodec,
      		boolean record, String rec_dir){
		try {
			// createRoomMessage builds the shared room fields, and the keys below are added to
			// that same object. A null rec_dir, audiocodec or videocodec leaves its key out of the
			// request.
			JSONObject obj = createRoomMessage(room, permanent,
					description, secret,  pin, is_private, allowed);

			obj.put("record", record);
			if(rec_dir != null)
				obj.put("rec_dir", rec_dir);
			// notify_joining and audiolevel_event are always sent as true, whatever the caller
			// passes.
			obj.put("notify_joining", true);
			obj.put("audiolevel_event", true);
			if(audiocodec != null)
				obj.put("audiocodec", audiocodec);
			if (videocodec != null)
				obj.put("videocodec", videocodec);
			JSONObject message = new JSONObject();
			message.put("message", obj);
			gateway.sendPluginHandleMessage(message, handle_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void createRoom(String room, String audiocodec, String videocodec){
		// Creates a permanent, public, unrecorded room with no description; passing null for a
		// codec omits that key.
		createVideoRoom(room, true, null,
				null, null, false, null ,audiocodec,videocodec,false,null);
	}

	/**
     * janus join room message.
     * @param room The unique ID of the room to join
     * @param id Unique ID to assign to this participant; if missing, a unique ID will be chosen by the plugin and returned in the event
     * @param display
     * @param pin room pin
     * @param token room access token
     */
    @Override
    public void joinRoom(String room, String id, String display, String pin, String token){
        try {
            // joinRoomMessage supplies the common join fields; ptype then marks this join as a
            // publisher. joinSubscriber builds its whole body itself instead.
            JSONObject obj = joinRoomMessage(room, id, display, pin, token);
			obj.put("ptype", "publisher");
            JSONObject message = new JSONObject();
            message.put("message", obj);
            gateway.sendPluginHandleMessage(message, handle_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	/**
	 *
	 * @param room The unique ID of the room to join
	 * @param feed The unique ID of the feed this subscriber wants to receive
	 * @param private_id The unique ID of the publisher, as it got in an attached event
	 */
	@Override
	public void joinSubscriber(String room, String feed, long private_id){
		// A null room or feed fails before any JSON is built. private_id is a primitive, so it
		// can't be null, and 0 is sent as it is.
		if(room==null || feed == null){
			throw new NullPointerException("params can not null");
		}
		try {
			JSONObject obj = new JSONObject();
			obj.put("request", "join");
			obj.put("ptype", "subscriber");
			obj.put("room", room);
			obj.put("feed", feed);
			obj.put("private_id", private_id);
			JSONObject message = new JSONObject();
			message.put("message", obj);
			gateway.sendPluginHandleMessage(message, handle_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void changeRoom(String room, String id, String display, String token, boolean muted, int quality) {
	}

	/**
	 * mediaType is a bit mask, and all three kinds are always sent as explicit true or false. For
	 * example, TYPE_AUDIO | TYPE_VIDEO sends audio true, video true and data false, whereas
	 * publish leaves unset kinds out.
	 */
	public void publishMedia(int mediaType, String type, String sdp){
		if(type == null || sdp == null)
		throw new NullPointerException("type and sdp can not null");
		try {
			JSONObject message = new JSONObject();
			JSONObject obj = new JSONObject();
			JSONObject jsep = new JSONObject();
			obj.put("request", "configure");
			obj.put("audio", (mediaType & TYPE_AUDIO) > 0);
			obj.put("video", (mediaType & TYPE_VIDEO) > 0);
			obj.put("data", (mediaType & TYPE_DATA) > 0);

			jsep.put("sdp", sdp);
			jsep.put("type", type);
			message.put("message", obj);
			message.put("jsep", jsep);
			gateway.sendPluginHandleMessage(message, handle_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void subscribeMedia(String type, String sdp){
		// type and sdp are checked before any JSON is built; either one being null throws before
		// anything is sent.
		if(type == null || sdp == null)
		throw new NullPointerException("type and sdp can not null");
		try {
			JSONObject message = new JSONObject();
			JSONObject obj = new JSONObject();
			JSONObject jsep = new JSONObject();
			// "start" carries only the jsep with this handle's SDP; no audio, video or data flags
			// are set, unlike the configure requests.
			obj.put("request", "start");

			jsep.put("sdp", sdp);
			jsep.put("type", type);
			message.put("message", obj);
			message.put("jsep", jsep);
			gateway.sendPluginHandleMessage(message, handle_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void publish(int type) {
		// A null gateway makes publish a silent no-op rather than throwing.
		if (gateway == null) {
			return;
		}
		try {
			JSONObject message = new JSONObject();
			JSONObject obj = new JSONObject();
			obj.put("request", "configure");

			// Only the set bits of type produce a key, so TYPE_AUDIO | TYPE_VIDEO sends audio and
			// video as true and leaves data out entirely. Type 0 sends a bare configure request.
			// The check against TYPE_ALL never changes the result, because any value matching it
			// already has each single bit set.
			if ((type & TYPE_AUDIO) > 0 || (type & TYPE_ALL) == TYPE_ALL)
				obj.put("audio", true);

			if ((type & TYPE_VIDEO) > 0 || (type & TYPE_ALL) == TYPE_ALL)
				obj.put("video", true);

			if ((type & TYPE_DATA) > 0 || (type & TYPE_ALL) == TYPE_ALL)
				obj.put("data", true);

			message.put("message", obj);
			gateway.sendPluginHandleMessage(message, handle_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void unpublish(int type) {
		if (gateway == null) {
			return;
		}
		try {
			JSONObject message = new JSONObject();
			JSONObject obj = new JSONObject();
			// Mirrors publish but writes false for each selected kind and omits unselected ones,
			// so TYPE_VIDEO alone sends only video false.
			obj.put("request", "configure");
			// unpublish publised media.eg: audio\video\data or audio + video + data
			if ((type & TYPE_AUDIO) > 0 || (type & TYPE_ALL) == TYPE_ALL)
				obj.put("audio", false);

			if ((type & TYPE_VIDEO) > 0 || (type & TYPE_ALL) == TYPE_ALL)
				obj.put("video", false);

			if ((type & TYPE_DATA) > 0 || (type & TYPE_ALL) == TYPE_ALL)
				obj.put("data", false);

			message.put("message", obj);
			gateway.sendPluginHandleMessage(message, handle_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Plugin.PluginType getType() {
		return Plugin.PluginType.GATEWAY_PLUGIN_VIDEOROOM;
	}

	@Override
	public String getTypeToString() {
		return "videoroom";
	}

	@Override
    protected void dispatch(EventType type, JSONObject data) {
		// Only these four event types are handled; any other type is ignored.
		switch (type){
			case EVENT_TYPE_JOINED:
				onJoined(data);
				break;
			case EVENT_TYPE_LEFT:
                onLeaved(data);
                break;
			case EVENT_TYPE_LIST_PARTICIPANTS:
                onListParticipants(data);
                break;
			case EVENT_TYPE_PUBLISHERS:
                onPublishers(data);
				break;

			default:
				break;
		}
	}

	protected void onJoined(JSONObject data){
		try {
			// id, room and private_id are required. If any is missing, getString or getLong throws
			// JSONException and no callback fires.
			String id = data.getString("id");
			String room = data.getString("room");
			long private_id = data.getLong("private_id");
			Log.d(TAG, "room:"+room +" private_id:" + private_id);

			VideoRoomParticipant self = new VideoRoomParticipant();
			self.setId(id);
			self.setRoomid(room);
			// The joining user is reported as a publisher carrying this event's private id.
			self.setPublisher(true);
			self.setPrivateid(private_id);

			List<RoomParticipant> publishersList = new ArrayList<RoomParticipant>();
			// The publishers and attendees arrays are optional, and an absent array gives an empty
			// list, never null. Fields inside an entry are set only when present. A non-object
			// entry throws and drops the whole event.
			if(data.has("publishers")){
				JSONArray publishers = data.getJSONArray("publishers");
				for (int i = 0; i < publishers.length(); i++) {
					JSONObject obj = publishers.getJSONObject(i);
					VideoRoomParticipant participant = new VideoRoomParticipant();
					if(obj.has("id")){
						participant.setId(obj.getString("id"));
					}
					if(obj.has("display")){
						participant.setDisplay(obj.getString("display"));
					}
					if(obj.has("talking")){
						participant.setTalking(obj.getBoolean("talking"));
					}
					if(obj.has("audio_codec")){
						participant.setAudio_codec(obj.getString("audio_codec"));
					}
					if(obj.has("video_codec")){
						participant.setVideo_codec(obj.getString("video_codec"));
					}
					if (obj.has("simulcast")){
						participant.setSimulcast(obj.getBoolean("simulcast"));
					}
					participant.setRoomid(room);
					// Each listed publisher is given the private_id read from this event, not a
					// value read from its own entry.
					participant.setPrivateid(private_id);
					participant.setPublisher(true);
					publishersList.add(participant);
				}
			}

			List<RoomParticipant> attendeesList = new ArrayList<RoomParticipant>();
			if(data.has("attendees")){
				JSONArray attendees = data.getJSONArray("attendees");
				for (int i = 0; i < attendees.length(); i++) {
					JSONObject obj = attendees.getJSONObject(i);
					VideoRoomParticipant participant = new VideoRoomParticipant();
					if(obj.has("id")){
						participant.setId(obj.getString("id"));
					}
					if(obj.has("display")){
						participant.setDisplay(obj.getString("display"));
					}
					participant.setRoomid(room);
					// Attendees get no private id, codecs or talking flag and are marked as
					// non-publishers.
					participant.setPublisher(false);

					attendeesList.add(participant);
				}
			}
			if(callbacks != null)
				callbacks.onJoined(handle_id, self, publishersList, attendeesList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void onLeaved(JSONObject data) {
        // The event payload is not read; the callback gets null as its second argument.
        if(callbacks != null) callbacks.onLeaved(handle_id, null);
    }

    protected void onListParticipants(JSONObject data) {
		try {
			String room = data.getString("room");
			// room and participants are required here. optBoolean makes a missing publisher or
			// talking flag read as false.
			JSONArray participants = data.getJSONArray("participants");
			List<RoomParticipant> list = new ArrayList<RoomParticipant>();
			for (int i = 0; i < participants.length(); i++) {
				JSONObject obj = participants.getJSONObject(i);
				VideoRoomParticipant participant = new VideoRoomParticipant();
				if(obj.has("id")){
					participant.setId(obj.getString("id"));
				}
				if(obj.has("display")){
					participant.setDisplay(obj.getString("display"));
				}
				participant.setPublisher(obj.optBoolean("publisher"));
				participant.setTalking(obj.optBoolean("talking"));
				participant.setRoomid(room);
				list.add(participant);
			}
			if(callbacks != null)
				callbacks.onListParticipants(handle_id, list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	@Override
	protected RoomInfo roomInfo(JSONObject item) throws JSONException {
		RoomInfo info = new RoomInfo();
		// The null default keeps the record directory null when the item has no rec_dir; the other
		// fields come from the base roomInfo(info, item).
		info.setRecord_dir(item.optString("rec_dir", null));
		return roomInfo(info, item);
	}

    protected void onPublishers(JSONObject data){
		try {
			String room = data.getString("room");
			// Unlike onJoined, the publishers array is required here, and no private id is set, so
			// each participant keeps the long default of 0.
			JSONArray publishers = data.getJSONArray("publishers");
			List<RoomParticipant> participants = new ArrayList<RoomParticipant>();
				for (int i = 0; i < publishers.length(); i++) {
					JSONObject obj = publishers.getJSONObject(i);

					VideoRoomParticipant participant = new VideoRoomParticipant();
					if(obj.has("id")){
						participant.setId(obj.getString("id"));
					}
					if(obj.has("display")){
						participant.setDisplay(obj.getString("display"));
					}
					if(obj.has("talking")){
						participant.setTalking(obj.getBoolean("talking"));
					}
					if(obj.has("audio_codec")){
						participant.setAudio_codec(obj.getString("audio_codec"));
					}
					if(obj.has("video_codec")){
						participant.setVideo_codec(obj.getString("video_codec"));
					}
					if (obj.has("simulcast")){
						participant.setSimulcast(obj.getBoolean("simulcast"));
					}
					participant.setRoomid(room);
					participant.setPublisher(true);
					participants.add(participant);
				}
			if(callbacks != null)
				callbacks.onPublishers(handle_id, participants);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
