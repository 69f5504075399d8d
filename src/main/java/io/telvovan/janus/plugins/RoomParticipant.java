package io.telvovan.janus.plugins;

import lombok.Data;

/**
 * A participant of a plugin room. Lombok generates the accessors, equals, hashCode and toString.
 */
@Data
public class RoomParticipant {
    private String id;
    private String display;
    private String roomid;
    private boolean talking;
}
