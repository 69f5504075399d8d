/*
 * Participant carrying the audiobridge setup and muted flags; Lombok generates accessors, and
 * equality ignores the parent's fields.
 */
package io.telvovan.janus.plugins;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class AudioBridgeParticipant extends RoomParticipant {

  private boolean setup;
  private boolean muted;
}
