package io.telvovan.janus.plugins;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Video room participant model
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class VideoRoomParticipant extends RoomParticipant{
    /**
     * The unique ID the publisher gets in the Joined event, which is required by the subscriber to attach
     */
    private long privateid;
    /**
     * Whether the user is a publisher (a user might be both a publisher and a subscriber)
     */
    private boolean publisher;
    /**
     * Audio codec used in the publisher PeerConnection
     */
    private String audio_codec;
    /**
     * Video codec used in the publisher PeerConnection
     */
    private String video_codec;
    /**
     * Whether simulcasting is being used
     */
    private boolean simulcast;

    /**
     * Whether a subscriber is attached to the publisher
     */
    private boolean attached;

}
