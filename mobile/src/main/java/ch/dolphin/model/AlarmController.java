/*
 * Stores, reads and deletes alarms in the SQLite table named by Alarm, through one shared instance
 * that holds a writable database. Reads build a SQL tail (an id filter and an optional ordering)
 * that getAlarms(String) appends to a fixed column list, then map each row to an Alarm. Writes go
 * the other way, through a ContentValues map. saveAlarm, deleteAlarms and deleteAllAlarms refresh
 * the home-screen widget and the alarm notification after changing the table; the age and count
 * clean-ups do not. The static context set by getInstance is shared by the row mapping and the
 * refresh calls.
 */
package ch.dolphin.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import ch.dolphin.notification.AlarmNotification;

import java.util.ArrayList;
import java.util.List;

public class AlarmController {

	// Database Handler
	private SQLiteDatabase sQLiteDatabase;

	// Database Controller
	private static AlarmController alarmController;

	// Context
	private static Context context;

	/**
	 * Private so that all callers go through getInstance and share one database handle.
	 */
	private AlarmController(Context context) {

		Database database = Database.getInstance(context);
		this.sQLiteDatabase = database.getWritableDatabase();

	}

	public static synchronized AlarmController getInstance(Context context) {

		// The static context is replaced on every call with the latest caller's application
		// context, so no screen is kept. The database keeps the application context of the first
		// call.
		AlarmController.context = context.getApplicationContext();

		if (AlarmController.alarmController == null) {
			AlarmController.alarmController = new AlarmController(context.getApplicationContext());
		}

		return AlarmController.alarmController;
	}

	// Read
	public List<Alarm> getAlarms(long[] ids, String order) throws Exception {

		// Builds " WHERE rowid in (...)" from the ids. For {1,2,3} the loop gives "1,2,3," and the
		// substring drops the trailing comma. A null array reads every row.
		StringBuilder sqlAdd = new StringBuilder();
		if (ids != null) {
			sqlAdd.append(" WHERE " + Alarm.ID + " in (");
			StringBuilder sqlIds = new StringBuilder();
			for (long id : ids) {
				sqlIds.append(id + ",");
			}
			sqlAdd.append(sqlIds.substring(0, sqlIds.length() - 1) + ")");
		}
		// Appended as it is, with no separator, so the caller must begin it with a space, e.g. "
		// ORDER BY timestamp_created DESC".
		if (order != null) {
			sqlAdd.append(order);
		}

		return this.getAlarms(sqlAdd.toString());

	}

	/**
	 * Same as the array form, for a list of boxed ids.
	 */
	public List<Alarm> getAlarms(List<Long> ids, String order) throws Exception {

		StringBuilder sqlAdd = new StringBuilder();
		if (ids != null) {
			sqlAdd.append(" WHERE " + Alarm.ID + " in (");
			StringBuilder sqlIds = new StringBuilder();
			for (Long id : ids) {
				sqlIds.append(id + ",");
			}
			sqlAdd.append(sqlIds.substring(0, sqlIds.length() - 1) + ")");
		}
		if (order != null) {
			sqlAdd.append(order);
		}

		return this.getAlarms(sqlAdd.toString());

	}

	/**
	 * sqlAdd is joined straight onto the table name, so it must be empty or start with a space.
	 */
	public List<Alarm> getAlarms(String sqlAdd) throws Exception {

		List<Alarm> listAlarm = new ArrayList<Alarm>();

		Cursor cursorAlarm = this.sQLiteDatabase.rawQuery(this.getSelectFields()
				+ " FROM " + Alarm.TABLE + sqlAdd, null);

		// An empty result is reported as an exception rather than an empty list, so callers must
		// catch it to handle the case of no alarms.
		if (cursorAlarm.getCount() == 0) {
			cursorAlarm.close();
			throw new Exception("No entries in table " + Alarm.TABLE);
		}

		// Rows are mapped in the cursor's order, so any ORDER BY in sqlAdd carries through to the
		// list.
		while (cursorAlarm.moveToNext()) {
			listAlarm.add(this.createAlarm(cursorAlarm));
		}

		cursorAlarm.close();

		return listAlarm;
	}

	// Save
	public long saveAlarm(Alarm alarm) throws Exception {

		// Built before the branch so that insert and update write the same columns; the id is not
		// among them.
		ContentValues values = this.splitAlarmIntoValues(alarm);

		// If new
		if (alarm.getId() == Alarm.ID_TEMPORARY) {
			long id = this.sQLiteDatabase.insert(Alarm.TABLE, null, values);
			// SQLiteDatabase.insert returns -1 on failure instead of throwing.
			if (id == -1) {
				throw new Exception("Insert into table " + Alarm.TABLE + " not possible");
			}
			alarm.setId(id);
		}
		// If existing
		else {
			int affectedRows = this.sQLiteDatabase.update(Alarm.TABLE, values, Alarm.ID + " = ?", new String[] { String.valueOf(alarm.getId()) });
			// Zero affected rows means no row has this id, for example because it was deleted
			// after being read.
			if (affectedRows == 0) {
				throw new Exception("Update table " + Alarm.TABLE + " affected Rows:" + affectedRows);
			}
		}

		// Update Widget
		Widget.update(AlarmController.context);

		// Update Notification
		AlarmNotification.getInstance(this.context).update();

		return alarm.getId();
	}

	// Delete
	public void deleteAlarmsOlderThan(long timestamp) {

        // The bound is inclusive and is compared with the stored millisecond value; the widget and
        // notification are not refreshed here.
        this.sQLiteDatabase.delete(Alarm.TABLE, Alarm.TIMESTAMP_CREATED + " <= ?", new String[] {String.valueOf(timestamp)});
	}

    /**
     * Keeps the newest maximumCount alarms by creation time and deletes the rest.
     */
    public void deleteAlarmsLimitedByCount(long maximumCount) {
        long count = DatabaseUtils.queryNumEntries(this.sQLiteDatabase, Alarm.TABLE);
        if (count > maximumCount) {
            // LIMIT offset,count skips the newest maximumCount rows. With 120 rows and a maximum
            // of 100, it returns the ids of the 20 oldest.
            Cursor cursor = this.sQLiteDatabase.rawQuery(
                    "SELECT " + Alarm.ID + " FROM " + Alarm.TABLE + " ORDER BY " + Alarm.TIMESTAMP_CREATED + " DESC" +
                            " LIMIT " + maximumCount + "," + count, null);
            List<Long> ids = new ArrayList<Long>();
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
            cursor.close();

            cursor = this.sQLiteDatabase.rawQuery(
                    "DELETE FROM " + Alarm.TABLE + " WHERE " + Alarm.ID + " IN (" + TextUtils.join(",", ids) + ")", null);
            // rawQuery does not run its statement until the cursor is moved, so this move is what
            // performs the delete.
            cursor.moveToFirst();
            cursor.close();

        }
    }

	public void deleteAlarms(List<Long> ids) throws Exception {

		// The ids are joined into the IN list, so [4,7] gives "IN (4,7)". The move on the next
		// line runs the statement.
		Cursor cursor = sQLiteDatabase.rawQuery("DELETE FROM " + Alarm.TABLE + " WHERE " + Alarm.ID + " IN (" + TextUtils.join(",", ids)
				+ ")", null);
		cursor.moveToFirst();
		cursor.close();

		// Update Widget
		Widget.update(AlarmController.context);

		// Update Notification
		AlarmNotification.getInstance(this.context).update();

	}

	public void deleteAllAlarms() {
		// execSQL runs the delete at once and returns nothing.
		sQLiteDatabase.execSQL("Delete from " + Alarm.TABLE);

		// Update Widget
		Widget.update(AlarmController.context);

		// Update Notification
		AlarmNotification.getInstance(this.context).update();

	}

	public long getCount() {

		long entries;

		entries = DatabaseUtils.queryNumEntries(this.sQLiteDatabase, Alarm.TABLE);

		return entries;
	}

	private String getSelectFields() {

		// The column order does not matter to createAlarm, which looks up every column by name.
		String sqlSelectFields = "SELECT " + Alarm.ID + "," + Alarm.TITLE + "," + Alarm.TEXT + "," + Alarm.CONFIRMATION_TEXT + "," + Alarm.CANCEL_TEXT + "," + Alarm.LINK_TEXT + ","
				+ Alarm.LINK_TYPE + "," + Alarm.LINK_TYPE_VALUE + "," + Alarm.CONFIRMATION_CODE + "," + Alarm.TIMESTAMP_CREATED + "," + Alarm.TRIGGER + ","
				+ Alarm.CONFIRMATION_STATUS + "," + Alarm.CONFIRMATION_TYPE + "," + Alarm.CONFIRMATION_MESSAGE + "," + Alarm.CONFIRMATION_MESSAGE_DELIVERED_TIMESTAMP + "," + Alarm.DEVICE_TYPE;

		return sqlSelectFields;
	}

	// Mapping Database row to Object
	private Alarm createAlarm(Cursor cursorAlarm) {

		// Built with the shared context, so the resource defaults are loaded first and then
		// overwritten by the row's own texts.
		Alarm alarm = new Alarm(AlarmController.context);

		alarm.setId(cursorAlarm.getLong(cursorAlarm.getColumnIndex(Alarm.ID)));
		alarm.setTitle(cursorAlarm.getString(cursorAlarm
				.getColumnIndex(Alarm.TITLE)));
		alarm.setText(cursorAlarm.getString(cursorAlarm
				.getColumnIndex(Alarm.TEXT)));
		alarm.setConfirmationText(cursorAlarm.getString(cursorAlarm
				.getColumnIndex(Alarm.CONFIRMATION_TEXT)));
		alarm.setCancelText(cursorAlarm.getString(cursorAlarm
				.getColumnIndex(Alarm.CANCEL_TEXT)));
		alarm.setLinkText(cursorAlarm.getString(cursorAlarm
				.getColumnIndex(Alarm.LINK_TEXT)));
		alarm.setLinkType(cursorAlarm.getInt(cursorAlarm
				.getColumnIndex(Alarm.LINK_TYPE)));
		alarm.setLinkTypeValue(cursorAlarm.getString(cursorAlarm
				.getColumnIndex(Alarm.LINK_TYPE_VALUE)));
		alarm.setConfirmationCode(cursorAlarm.getString(cursorAlarm
				.getColumnIndex(Alarm.CONFIRMATION_CODE)));
		// Goes through the setter, so a value stored in seconds comes back in milliseconds.
		alarm.setTimestampCreated(cursorAlarm
				.getLong(cursorAlarm.getColumnIndex(Alarm.TIMESTAMP_CREATED)));
		alarm.setTrigger(cursorAlarm.getString(cursorAlarm
				.getColumnIndex(Alarm.TRIGGER)));
		alarm.setConfirmationStatus(cursorAlarm.getInt(cursorAlarm
				.getColumnIndex(Alarm.CONFIRMATION_STATUS)));
		alarm.setConfirmationType(cursorAlarm.getInt(cursorAlarm
				.getColumnIndex(Alarm.CONFIRMATION_TYPE)));
		alarm.setConfirmationMessage(cursorAlarm.getInt(cursorAlarm
				.getColumnIndex(Alarm.CONFIRMATION_MESSAGE)));
		alarm.setConfirmationMessageDeliveredTimestamp(cursorAlarm
				.getLong(cursorAlarm.getColumnIndex(Alarm.CONFIRMATION_MESSAGE_DELIVERED_TIMESTAMP)));
		alarm.setDeviceType(cursorAlarm
				.getInt(cursorAlarm.getColumnIndex(Alarm.DEVICE_TYPE)));

		return alarm;
	}

	// Map Data to Database
	private ContentValues splitAlarmIntoValues(Alarm alarm) {

		// The rowid is left out, so SQLite assigns it on insert and an update leaves it unchanged.
		ContentValues values = new ContentValues();
		values.put(Alarm.TITLE, alarm.getTitle());
		values.put(Alarm.TEXT, alarm.getText());
		values.put(Alarm.CONFIRMATION_TEXT, alarm.getConfirmationText());
		values.put(Alarm.CANCEL_TEXT, alarm.getCancelText());
		values.put(Alarm.LINK_TEXT, alarm.getLinkText());
		values.put(Alarm.LINK_TYPE, alarm.getLinkType());
		values.put(Alarm.LINK_TYPE_VALUE, alarm.getLinkTypeValue());
		values.put(Alarm.CONFIRMATION_CODE, alarm.getConfirmationCode());
		values.put(Alarm.TIMESTAMP_CREATED, alarm.getTimestampCreated());
		values.put(Alarm.TRIGGER, alarm.getTrigger());
		values.put(Alarm.CONFIRMATION_STATUS, alarm.getConfirmationStatus());
		values.put(Alarm.CONFIRMATION_TYPE, alarm.getConfirmationType());
		values.put(Alarm.CONFIRMATION_MESSAGE, alarm.getConfirmationMessage());
		values.put(Alarm.CONFIRMATION_MESSAGE_DELIVERED_TIMESTAMP, alarm.getConfirmationMessageDeliveredTimestamp());
		values.put(Alarm.DEVICE_TYPE, alarm.getDeviceType());

		return values;

	}

}
