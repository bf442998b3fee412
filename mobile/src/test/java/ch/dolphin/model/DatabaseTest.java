/*
 * Tests the alarm, device and news controllers against a database file that setUp deletes before
 * each test, so every controller call starts on empty tables. Controllers insert when an object
 * has no id and update when it has one, and they return the row id. Queries take id lists or raw
 * SQL suffixes such as " ORDER BY ..." and fail, rather than return empty lists, when nothing
 * matches. Failures reach the test as exceptions whose cause carries a message prefix, which the
 * call and assertThrows helpers check. The last test builds a version 1 file by hand and checks
 * that opening it upgrades it to the fresh schema.
 */
package ch.dolphin.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ch.dolphin.AppReset;

/** The controllers of the alarms, devices and news tables, and the database they share. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /**
     * A fixed creation time in milliseconds; the tests add small offsets such as T + 1 and T + 2
     * so that ORDER BY timestamp_created gives a strict order.
     */
    private static final long T = 1400000000000L;
    private final Application app = RuntimeEnvironment.getApplication();

    /** Each test starts from a new database file, without the default devices the start put in. */
    @Before
    public void setUp() {
        AppReset.reset();
        // upgradeFromVersion1 also calls setUp in mid-test, to drop the file that its first
        // schema() call created.
        app.deleteDatabase(Database.DATABASE_NAME);
    }

    @After
    public void tearDown() {
        AppReset.reset();
    }

    /**
     * A new Alarm has no id, so saveAlarm inserts a row, and the returned row id is what later
     * lookups and deletes use.
     */
    private long saveAlarm(String title, long created) throws Exception {
        Alarm alarm = new Alarm(app);
        alarm.setTitle(title);
        alarm.setTimestampCreated(created);
        return AlarmController.getInstance(app).saveAlarm(alarm);
    }

    private static String titles(List<Alarm> alarms) {
        StringBuilder s = new StringBuilder();
        for (Alarm alarm : alarms) s.append(alarm.getTitle());
        return s.toString();
    }

    /**
     * Every call must throw a RuntimeException whose cause's message starts with the given prefix.
     * The AssertionError for a call that returns normally is an Error, so the catch below does not
     * swallow it. A prefix match lets a message such as "Delete row with rowid = 5 ..." pass
     * whatever follows.
     */
    private static void assertThrows(String message, Runnable... calls) {
        for (Runnable call : calls) {
            try {
                call.run();
                throw new AssertionError("no exception: " + message);
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getCause().getMessage().startsWith(message));
            }
        }
    }

    /**
     * Lets a lambda throw checked exceptions, which Runnable does not allow.
     */
    interface Call { void run() throws Exception; }

    /**
     * Wraps any checked exception in a RuntimeException, so the controller's exception becomes the
     * cause that assertThrows reads.
     */
    private static Runnable call(Call call) {
        return () -> {
            try {
                call.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    @Test
    public void alarmController() throws Exception {
        AlarmController controller = AlarmController.getInstance(app);
        // The creation times rise from a to c, which the DESC query below depends on.
        long a = saveAlarm("a", T), b = saveAlarm("b", T + 1), c = saveAlarm("c", T + 2);
        Alarm alarm = controller.getAlarms(new long[]{a}, null).get(0);
        alarm.setTitle("A");
        // Saving an alarm that already has an id updates its row and returns the same id, so the
        // count stays at 3.
        assertEquals(a, controller.saveAlarm(alarm));
        assertEquals(3, controller.getCount());
        // a was renamed to "A", and c (T + 2) sorts before a (T) in descending order, which gives
        // "cA".
        assertEquals("cA", titles(controller.getAlarms(new long[]{a, c}, " ORDER BY timestamp_created DESC")));
        // rowid follows insertion order a, b, c, which gives "Abc".
        assertEquals("Abc", titles(controller.getAlarms(Arrays.asList(a, b, c), " ORDER BY rowid")));
        controller.deleteAlarms(Arrays.asList(a, c));
        // An empty suffix selects every row that is left.
        assertEquals("b", titles(controller.getAlarms("")));
    }

    @Test
    public void alarmRules() throws Exception {
        AlarmController controller = AlarmController.getInstance(app);
        // On an empty table the lookup throws instead of returning an empty list.
        assertThrows("No entries in table alarms", call(() -> controller.getAlarms("")));
        Alarm missing = new Alarm(app);
        missing.setId(99);
        // Id 99 has no row, so the update touches zero rows and fails.
        assertThrows("Update table alarms affected Rows:0", call(() -> controller.saveAlarm(missing)));
        // Six alarms titled "0" to "5", created at T to T + 5.
        for (int i = 0; i < 6; i++) saveAlarm(String.valueOf(i), T + i);
        // With a cutoff of T + 1, "0" (T) and "1" (T + 1) are removed, so a row created exactly at
        // the cutoff is deleted too.
        controller.deleteAlarmsOlderThan(T + 1);
        assertEquals("2345", titles(controller.getAlarms(" ORDER BY timestamp_created")));
        // A limit of 5 with only 4 rows deletes nothing.
        controller.deleteAlarmsLimitedByCount(5);
        assertEquals(4, controller.getCount());
        // A limit of 2 keeps the two newest rows, "4" and "5".
        controller.deleteAlarmsLimitedByCount(2);
        assertEquals("45", titles(controller.getAlarms(" ORDER BY timestamp_created")));
        controller.deleteAllAlarms();
        assertEquals(0, controller.getCount());
    }

    @Test
    public void deviceController() throws Exception {
        DeviceController controller = DeviceController.getInstance(app);
        assertThrows("No entries in table devices", call(() -> controller.getDevices(null)));
        Device device = new Device();
        device.setName("Home");
        device.setNumber("+41446681800");
        device.setType(Device.TYPE_CALL);
        // The second save, after the rename, returns the same id, so it updated the row instead of
        // adding one.
        long id = controller.saveDevice(device);
        device.setName("Office");
        assertEquals(id, controller.saveDevice(device));
        Device other = new Device();
        other.setName("Barn");
        other.setNumber("+41446681800");
        other.setType(Device.TYPE_SMS);
        // Same number but another type, so it is stored as a separate row; lookups by type and
        // number tell the two apart.
        controller.saveDevice(other);
        // The stored row holds the updated name "Office".
        assertTrue(device.equalValues(controller.getDevice(id)));
        assertTrue(device.equalValues(controller.getDevice(Device.TYPE_CALL, "+41446681800")));
        // "Barn" sorts before "Office".
        assertEquals("Barn", controller.getDevices(" ORDER BY name").get(0).getName());
        // The return value is the number of rows deleted.
        assertEquals(1, controller.deleteDevice(id));
        // Single lookups fail with the singular "No entry", while list lookups above use "No
        // entries".
        assertThrows("No entry in table devices", call(() -> controller.getDevice(id)),
                call(() -> controller.getDevice(Device.TYPE_CALL, "+41446681800")));
        assertThrows("Delete row with rowid = " + id, call(() -> controller.deleteDevice(id)));
        // The row is gone, so saving the object that still holds its id fails on update.
        assertThrows("Update table devices", call(() -> controller.saveDevice(device)));
    }

    @Test
    public void newsController() throws Exception {
        NewsController controller = NewsController.getInstance(app);
        assertThrows("No entry in table news", call(controller::getLatestNews), call(() -> controller.getNews(1)));
        // The times are set relative to the real clock, because expiry is judged against the
        // present.
        long now = System.currentTimeMillis();
        String[] titles = {"expired", "older", "newer", "newest but expired"};
        // Each pair is {created, expired}. "expired" and "newest but expired" have already
        // expired, and the other two expire a minute from now.
        long[][] times = {{now - 20000, now - 1}, {now - 10000, now + 60000}, {now - 5000, now + 60000}, {now, now - 1}};
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            News news = new News();
            news.setTitle(titles[i]);
            news.setTimestampCreated(times[i][0]);
            news.setTimestampExpired(times[i][1]);
            ids.add(controller.saveNews(news));
        }
        // "newest but expired" has the latest creation time but has expired, so the latest live
        // entry is "newer" (now - 5000).
        assertEquals("newer", controller.getLatestNews().getTitle());
        assertEquals("older", controller.getNews(ids.get(1)).getTitle());
        controller.deleteNewsExpired();
        // Only the two expired entries were removed, which leaves "older" and "newer".
        assertEquals(2, controller.getNews(" ORDER BY timestamp_created").size());
        assertEquals(1, controller.deleteNews(ids.get(2)));
        // With "newer" deleted, "older" is the only live entry left.
        assertEquals("older", controller.getLatestNews().getTitle());
        controller.deleteNews(ids.get(1));
        assertThrows("No entry in table news", call(controller::getLatestNews));
        assertThrows("Delete row", call(() -> controller.deleteNews(ids.get(1))));
    }

    /**
     * Lists every table and index from sqlite_master, sorted by name and with its CREATE
     * statement, one per line, so two databases can be compared as strings.
     */
    private String schema() {
        StringBuilder s = new StringBuilder();
        Cursor c = Database.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT type, name, tbl_name, sql FROM sqlite_master ORDER BY name", null);
        while (c.moveToNext()) {
            s.append(c.getString(0)).append(' ').append(c.getString(1)).append(' ').append(c.getString(2))
                    .append(' ').append(c.getString(3)).append('\n');
        }
        c.close();
        return s.toString();
    }

    @Test
    public void upgradeFromVersion1() throws Exception {
        // This first controller-free access creates a fresh database through Database; setUp then
        // deletes it, so the hand-built file below takes its place.
        String fresh = schema();
        setUp();
        // Writes the version 1 layout directly: the alarms table has no device_type column and
        // there is no news table.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(Database.DATABASE_NAME), null);
        old.execSQL("CREATE TABLE alarms (title TEXT, text TEXT, confirmation_text TEXT, cancel_text TEXT, "
                + "link_text TEXT, link_type INTEGER, link_type_value TEXT, confirmation_code TEXT, "
                + "timestamp_created INTEGER, trigger TEXT, confirmation_status INTEGER, confirmation_type INTEGER, "
                + "confirmation_message INTEGER, confirmation_message_delivered_timestamp INTEGER)");
        old.execSQL("CREATE INDEX index_timestamp_created ON alarms ( timestamp_created)");
        old.execSQL("CREATE TABLE devices (number TEXT, name TEXT, type INTEGER, status INTEGER)");
        old.execSQL("CREATE INDEX index_number ON devices ( number)");
        ContentValues values = new ContentValues();
        values.put("title", "old");
        values.put("timestamp_created", T);
        old.insert("alarms", null, values);
        // Version 1 makes the next open through Database run its upgrade.
        old.setVersion(1);
        old.close();

        // The first controller access opens and upgrades the file; the row inserted above
        // survives.
        Alarm alarm = AlarmController.getInstance(app).getAlarms("").get(0);
        assertEquals("old", alarm.getTitle());
        SQLiteDatabase db = Database.getInstance(app).getReadableDatabase();
        // The upgrade sets device_type to TYPE_SMS on the rows that already exist.
        assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT count(*) FROM alarms WHERE device_type = ?",
                new String[]{String.valueOf(Device.TYPE_SMS)}));
        assertEquals(2, db.getVersion());
        // The upgraded schema must match a fresh one text for text, indexes included.
        assertEquals(fresh, schema());
        News news = new News();
        news.setTimestampExpiredDefault();
        NewsController.getInstance(app).saveNews(news);
        // The news table added by the upgrade takes writes, and saveNews puts the new id on the
        // object.
        assertEquals(news.getId(), NewsController.getInstance(app).getLatestNews().getId());
    }
}
