/*
 * Reads and writes Device rows through one writable SQLite handle held by a process-wide
 * singleton. Every query selects the same column list from getSelectFields and turns rows into
 * objects with createDevice, while saves go the other way through splitDeviceIntoValues. A missing
 * row or failed write raises a plain Exception instead of returning null or zero, so callers must
 * catch it.
 */
package ch.dolphin.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DeviceController {

    private static DeviceController deviceController;
    private SQLiteDatabase sQLiteDatabase;

    private DeviceController(Context context) {
        Database database = Database.getInstance(context);
        this.sQLiteDatabase = database.getWritableDatabase();
    }

    public static synchronized DeviceController getInstance(Context context) {
        if (deviceController == null) {
            // The application context is kept instead of the caller's, so the singleton does not
            // hold on to a short-lived activity.
            deviceController = new DeviceController(context.getApplicationContext());
        }

        return deviceController;
    }


    /* Core Functions
     */

    public Device getDevice(long deviceId) throws Exception {

        // The id is bound as a parameter, and since rowid is unique at most one row can match.
        Cursor c = sQLiteDatabase.rawQuery(getSelectFields() + " FROM " + Device.TABLE + " WHERE " + Device.ID + " = ?",
                new String[]{String.valueOf(deviceId)});
        if (c.getCount() == 0) {
            c.close();
            throw new Exception("No entry in table " + Device.TABLE + " with rowid = " + deviceId);
        }

        c.moveToFirst();
        Device device = createDevice(c);
        c.close();

        return device;
    }

    public Device getDevice(int type, String number) throws Exception {

        // The number index is not unique, so the schema allows several rows with the same type and
        // number; only the first returned row is used.
        Cursor c = sQLiteDatabase.rawQuery(getSelectFields() + " FROM " + Device.TABLE + " WHERE " + Device.TYPE + " = ?" + " AND " + Device.NUMBER + " = ?",
                new String[]{String.valueOf(type), number});
        if (c.getCount() == 0) {
            c.close();
            throw new Exception("No entry in table " + Device.TABLE + " with " + Device.NUMBER + " = " + number);
        }

        c.moveToFirst();
        Device device = createDevice(c);
        c.close();

        return device;
    }

    public List<Device> getDevices(String selectOrderBy) throws Exception {

        if (selectOrderBy == null) {
            selectOrderBy = "";
        }

        List<Device> devices = new ArrayList<>();

        // selectOrderBy is appended straight after the table name, so it must start with a space,
        // e.g. " ORDER BY name"; null means no clause. An empty table throws instead of giving an
        // empty list.
        Cursor c = sQLiteDatabase.rawQuery(getSelectFields() + " FROM " + Device.TABLE + selectOrderBy, null);
        if (c.getCount() == 0) {
            c.close();
            throw new Exception("No entries in table " + Device.TABLE);
        }

        while (c.moveToNext()) {
            devices.add(createDevice(c));
        }

        c.close();

        return devices;
    }

    public long saveDevice(Device device) throws Exception {

        ContentValues contentValues = splitDeviceIntoValues(device);

        // The id decides the path: ID_TEMPORARY inserts and writes the new rowid back into the
        // passed object, so saving that object again updates its row.
        if (device.getId() == Device.ID_TEMPORARY) {
            // new entry, insert into table
            long id = sQLiteDatabase.insert(Device.TABLE, null, contentValues);
            if (id == -1) {
                throw new Exception("Insert into table " + Device.TABLE + " not possible");
            }
            device.setId(id);

        } else {
            // existing entry, update table
            int affectedRows = sQLiteDatabase.update(Device.TABLE, contentValues, Device.ID + " = ?",
                    new String[] {String.valueOf(device.getId())});
            // Zero rows means no row has this id, for example after it was deleted.
            if (affectedRows == 0) {
                throw new Exception("Update table " + Device.TABLE + " affected Rows:" + affectedRows);
            }
        }

        return device.getId();
    }

    public int deleteDevice(long deviceId) throws Exception {
        int affectedRows = sQLiteDatabase.delete(Device.TABLE, Device.ID + " = ?", new String[]{String.valueOf(deviceId)});
        if (affectedRows == 0) {
            throw new Exception("Delete row with rowid = " + deviceId + " from  table " + Device.TABLE + " did not work");
        }

        return affectedRows;
    }


    /* Helper functions
     */

    private String getSelectFields() {

        String fields = "SELECT "
                + Device.ID + ","
                + Device.NUMBER + ","
                + Device.NAME + ","
                + Device.TYPE + ","
                + Device.STATUS;

        return fields;
    }

    private Device createDevice(Cursor cursor) {

        Device device = new Device();

        // Columns are found by name, so this works only on cursors built from getSelectFields,
        // which includes rowid.
        device.setId(cursor.getLong(cursor.getColumnIndex(Device.ID)));
        device.setNumber(cursor.getString(cursor.getColumnIndex(Device.NUMBER)));
        device.setName(cursor.getString(cursor.getColumnIndex(Device.NAME)));
        device.setType(cursor.getInt(cursor.getColumnIndex(Device.TYPE)));
        device.setStatus(cursor.getInt(cursor.getColumnIndex(Device.STATUS)));

        return device;
    }

    private ContentValues splitDeviceIntoValues(Device device) {

        // The id is left out so inserts let SQLite assign the rowid and updates never change it.
        ContentValues contentValues = new ContentValues();

        contentValues.put(Device.NUMBER, device.getNumber());
        contentValues.put(Device.NAME, device.getName());
        contentValues.put(Device.TYPE, device.getType());
        contentValues.put(Device.STATUS, device.getStatus());

        return contentValues;
    }
}
