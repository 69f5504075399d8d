package io.telvovan.janus.plugins;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Equality compares only sampling_rate and muted, because callSuper is false and inherited
 * RoomInfo fields are ignored.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class AudioBridgeRoomInfo extends RoomInfo {

  private int sampling_rate;
  private boolean muted;


  public int getSampling_rate() {
    return sampling_rate;
  }

  public boolean isMuted() {
    return muted;
  }

  public void setSampling_rate(int sampling_rate) {
    this.sampling_rate = sampling_rate;
  }

  public void setMuted(boolean muted) {
    this.muted = muted;
  }
}
