/*
 * Receives the results and events that Handle parses; Handle checks for null before each call it
 * makes. Only onRemoteDescription, onRemoteIceCandidate and onError are abstract and must be
 * implemented. Every other method is an empty default, so a subclass overrides just the events it
 * needs. All methods except onNiceState and onSlowLink take the handle id first.
 */
package io.telvovan.janus.plugins;

import java.util.List;

public abstract class IHandleCallbacks {

    public void onCreated(long handle_id, String room) {

    }

    public void onJoined(long handle_id, RoomParticipant self, List<RoomParticipant> participants) {

    }

    public void onJoined(long handle_id, RoomParticipant self, List<RoomParticipant> publishers, List<RoomParticipant> attendees) {

    }

    public void onLeaved(long handle_id,RoomParticipant participant) {

    }

    public void onListRoom(long handle_id, List<RoomInfo> roomInfos) {

    }

    public void onListParticipants(long handle_id, List<RoomParticipant> participants) {

    }

    public void onExists(long handle_id, String room, boolean exists) {

    }

    public void onParticipantJoing(long handle_id, RoomParticipant participant){
    }


    public void onParticipantLeaving(long handle_id,RoomParticipant participant) {
    }


    public void onParticipantUnpublished(long handle_id, RoomParticipant participant) {

    }

    public void onPublishers(long handle_id,List<RoomParticipant> participants) {

    }

    /**
     * Called from Handle.onEvent with the jsep's type and sdp strings unchanged.
     */
    public abstract void onRemoteDescription(long handle_id,String type, String sdp);

    public abstract void onRemoteIceCandidate(long handle_id, String mid, int mlineindex, String sdp);

    public void onRoomDestroyed(long handle_id,String room) {

    }

    public abstract void onError(long handle_id, String err_msg, int err_code);

    public void onNiceState(boolean state, String reason) {

    }

    public void onSlowLink(String type, boolean uplink, int lost) {

    }
}
