/*
 * Manages the app's single SQLite database, creating the alarms, devices and news tables on first
 * open and bringing older schemas up to the current version. One shared instance is kept, and
 * DeviceController and NewsController both take their writable handle from it. Table and column
 * names for devices and news come from the Device and News constants, so those constants and the
 * SQL here must stay in step.
 */
package ch.dolphin.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, so each
     * raise needs a matching case there.
     */
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "atur";

    private static Database database;

    private Database(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Creates the helper lazily, once, under the class lock; later calls ignore their context
     * argument and return the first instance.
     */
    public static synchronized Database getInstance(Context context) {
        if (database == null) {
            database = new Database(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install builds every table in its current form directly, so none of the upgrade
        // steps run for it.
        createTableAlarms(db);
        createTableDevices(db);
        createTableNews(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Cases are meant to fall through so an old database runs each step from its version
        // onward; for example oldVersion 1 runs the 1-to-2 step and oldVersion 2 runs nothing.
        switch (oldVersion) {
            case 1:
                upgradeDBFrom1To2(sqLiteDatabase);
                // fall through
            default:
                // no action
        }
    }


    private void  upgradeDBFrom1To2(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE alarms ADD COLUMN device_type INTEGER");
        // Rows that existed before the column was added would hold NULL, so all of them are given
        // the SMS type.
        db.execSQL("UPDATE alarms SET device_type = " + Device.TYPE_SMS);         // sms as default value
        // Uses the same index name and columns as createTableAlarms, and the news table is created
        // here too, so upgraded and fresh databases end with the same schema.
        db.execSQL("CREATE INDEX index_alarm_device_type_trigger ON alarms ( device_type" + ", " + "trigger" + ")");
        createTableNews(db);
    }


    /* Tables
     */

    private void createTableAlarms(SQLiteDatabase db){

        // create table
        final String sqlCreate = "CREATE TABLE alarms ("
                + "title TEXT, "
                + "text TEXT, "
                + "confirmation_text TEXT, "
                + "cancel_text TEXT, "
                + "link_text TEXT, "
                + "link_type INTEGER, "
                + "link_type_value TEXT, "
                + "confirmation_code TEXT, "
                + "timestamp_created INTEGER, "
                + "trigger TEXT, "
                + "confirmation_status INTEGER, "
                + "confirmation_type INTEGER, "
                + "confirmation_message INTEGER, "
                + "confirmation_message_delivered_timestamp INTEGER, "
                + "device_type INTEGER)";

        db.execSQL(sqlCreate);

        // create index
        final String sqlCreateIndex1 = "CREATE INDEX index_timestamp_created ON alarms ( timestamp_created)";
        db.execSQL(sqlCreateIndex1);

        final String sqlCreateIndex2 = "CREATE INDEX index_alarm_device_type_trigger ON alarms ( device_type, trigger)";
        db.execSQL(sqlCreateIndex2);

        }

    private void createTableDevices(SQLiteDatabase db){

        // create table
        final String sqlCreate = "CREATE TABLE " + Device.TABLE + " ("
                + Device.NUMBER + " TEXT, "
                + Device.NAME + " TEXT, "
                + Device.TYPE + " INTEGER, "
                + Device.STATUS + " INTEGER)";

        db.execSQL(sqlCreate);

        // create index
        final String sqlCreateIndex = "CREATE INDEX index_" + Device.NUMBER + " ON " + Device.TABLE + " ( " + Device.NUMBER + ")";
        db.execSQL(sqlCreateIndex);
    }


    private void createTableNews(SQLiteDatabase db){

        // create table
        final String sqlCreate = "CREATE TABLE " + News.TABLE + " ("
                + News.TITLE + " TEXT, "
                + News.TEXT + " TEXT, "
                + News.URI + " TEXT, "
                + News.TIMESTAMP_CREATED + " INTEGER, "
                + News.TIMESTAMP_EXPIRED + " INTEGER)";

        db.execSQL(sqlCreate);

        // create index
        final String sqlCreateIndex1 = "CREATE INDEX index_" + News.TABLE + "_" + News.TIMESTAMP_CREATED + " ON " + News.TABLE + " ( " + News.TIMESTAMP_CREATED + ")";
        db.execSQL(sqlCreateIndex1);

        final String sqlCreateIndex2 = "CREATE INDEX index_" + News.TABLE + "_" + News.TIMESTAMP_EXPIRED + " ON " + News.TABLE + " ( " + News.TIMESTAMP_EXPIRED + ")";
        db.execSQL(sqlCreateIndex2);
    }

}
