/*
 * Process-wide lazy singleton holding one ring flag; the alarm receiver and the open-alarm display
 * set it to true before opening the alarm center, and shouldRing reads it back.
 */
package ch.dolphin.module;

public class AlarmBellManager
{
  private static AlarmBellManager alarmBellManager = null;
  private boolean ring = false;
  
  private AlarmBellManager() {}
  
  public static synchronized AlarmBellManager getInstance()
  {
    if (alarmBellManager == null) {
      alarmBellManager = new AlarmBellManager();
    }
    return alarmBellManager;
  }
  
  public void setRing(boolean ring)
  {
    this.ring = ring;
  }
  
  public boolean shouldRing()
  {
    return this.ring;
  }
}
