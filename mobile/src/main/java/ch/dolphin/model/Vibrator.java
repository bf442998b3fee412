/*
 * Collects durations in call order and returns them as a long array; pauses and vibrations go into
 * the same list, so only their order tells them apart.
 */
package ch.dolphin.model;

import java.util.ArrayList;
import java.util.List;

public class Vibrator
{
  private List<Long> sequences = new ArrayList<Long>();
  
  public void addPause(long value)
  {
    this.sequences.add(value);
  }
  
  public void addVibration(long value)
  {
    this.sequences.add(value);
  }
  
  public long[] getValue()
  {
    int size = this.sequences.size();
    long[] value = new long[size];
    for (int i = 0; i < size; i++) {
      value[i] = this.sequences.get(i);
    }
    return value;
  }
}
