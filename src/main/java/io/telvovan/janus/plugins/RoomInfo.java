/*
 * Holds one listed room; Lombok @Data generates accessors, equals, hashCode and toString.
 */
package io.telvovan.janus.plugins;

import lombok.Data;

@Data
public class RoomInfo {
    private String room;
    private String descripition;

    private boolean pin_required;

    private int num_participants;

    private boolean record;

    private String record_dir;
}
