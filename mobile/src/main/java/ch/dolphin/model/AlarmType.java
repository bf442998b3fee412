/*
 * Holds the alarm type for the whole process in one shared instance; it starts at TYPE_DEFAULT
 * until setType changes it.
 */
package ch.dolphin.model;

public class AlarmType {

	// Object
	private static AlarmType alarmType;
	
	// Type
	private int type = AlarmType.TYPE_DEFAULT;
	
	// Type Constants
	public static final int TYPE_DEFAULT = 0;
	public static final int TYPE_CUSTOM = 1;
	
	private AlarmType() {}

	public static synchronized AlarmType getInstance() {
		if (AlarmType.alarmType == null) {
			AlarmType.alarmType = new AlarmType();
		}
		return AlarmType.alarmType;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isTypeDefault() {
		// True only while the type equals TYPE_DEFAULT (0).
		return (this.type == AlarmType.TYPE_DEFAULT);
	}	
	
}
