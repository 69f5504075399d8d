/*
 * Room details with a sampling rate and muted flag; Lombok generates accessors, and equality
 * ignores the parent's fields.
 */
package io.telvovan.janus.plugins;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class AudioBridgeRoomInfo extends RoomInfo {

  private int sampling_rate;
  private boolean muted;
}
