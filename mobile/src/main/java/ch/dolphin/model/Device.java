/*
 * Holds one device row: a phone number, display name, SMS or call type and active flag, plus the
 * SQLite rowid once saved. The string constants name the table and columns that Database creates
 * and DeviceController queries, so a rename must be applied in all three places. A new object
 * carries ID_TEMPORARY, which tells DeviceController.saveDevice to insert rather than update.
 */
package ch.dolphin.model;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Device {

    public static final String TABLE = "devices";

    /**
     * Refers to SQLite's implicit rowid, since the devices table declares no key column of its
     * own.
     */
    public static final String ID = "rowid";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String STATUS = "status";

    public static final String EXTRA_DEVICE_ID = "ExtraDeviceID";
    public static final String EXTRA_DEVICE_TYPE  = "ExtraDeviceType";

    /**
     * Marks a device that has not been inserted yet; saveDevice replaces it with the id SQLite
     * assigns.
     */
    public static final long ID_TEMPORARY = -1;

    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_SMS = 0;
    public static final int TYPE_CALL = 1;

    public static final int STATUS_INACTIV = 0;
    public static final int STATUS_ACTIV = 1;


    private long id = ID_TEMPORARY;

    private String number = "";
    private String name = "";

    private int type = TYPE_UNKNOWN;
    private int status = STATUS_ACTIV;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }


    /* Regex/User Search
     */

    public boolean containRegex(String regex) {

        // Case-insensitive search: find() matches anywhere in the value, so the pattern "55" hits
        // any number containing those digits, and the name is tested before the number.
        boolean result = false;

        final int flags = Pattern.CASE_INSENSITIVE;

        // An invalid pattern makes Pattern.compile throw PatternSyntaxException, which reaches the
        // caller.
        final Pattern pattern = Pattern.compile(regex, flags);

        String[] stringValues = {name, number};

        for (String value : stringValues) {
            Matcher matcher = pattern.matcher(value);
            if (matcher.find()) {
                result = true;
                break;
            }
        }

        return result;
    }


    /* Equals
     */

    public boolean equalValues(Object obj) {
        // Compares every stored field including id, treating two null strings as equal; an object
        // of a subclass never matches because the classes must be identical.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        Device other = (Device) obj;

        if (id != other.id)
            return false;

        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;

        if (number == null) {
            if (other.number != null)
                return false;
        } else if (!number.equals(other.number))
            return false;

        if (type != other.type)
            return false;

        if (status != other.status)
            return false;

        return true;
    }


    /* Debug
     */
    public void dump() {

        String l = ID + "=" + id
                + "\n" + NUMBER + "=" + number
                + "\n" + NAME + "=" + name
                + "\n" + TYPE + "=" + type
                + "\n" + STATUS + "=" + status;

        Log.v("dolphin", l);
    }

}
