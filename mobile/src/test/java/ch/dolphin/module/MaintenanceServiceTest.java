/*
 * Creating MaintenanceService runs one maintenance pass at once. The pass deletes alarms older
 * than the log period and then trims them to the log count, both read from the preferences,
 * deletes expired news, removes notification 1 and stops the service.
 */
package ch.dolphin.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ch.dolphin.AppReset;
import ch.dolphin.alarm.AlarmListFragmentTest;
import ch.dolphin.atur.R;
import ch.dolphin.model.Alarm;
import ch.dolphin.model.AlarmController;
import ch.dolphin.model.News;
import ch.dolphin.model.NewsController;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceServiceTest {
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppReset.reset();
    }

    /**
     * Returns the triggers of the remaining alarms, oldest first; an empty table throws, and that
     * counts as no alarms.
     */
    private List<String> remaining() {
        List<String> triggers = new ArrayList<>();
        try {
            for (Alarm alarm : AlarmController.getInstance(app).getAlarms(" ORDER BY timestamp_created")) {
                triggers.add(alarm.getTrigger());
            }
        } catch (Exception noAlarms) {
        }
        return triggers;
    }

    private void news(String title, long expired) throws Exception {
        News news = new News();
        news.setTitle(title);
        news.setTimestampCreatedNow();
        news.setTimestampExpired(expired);
        NewsController.getInstance(app).saveNews(news);
    }

    @Test
    public void serviceCleansLogsUpdatesNotificationAndStops() throws Exception {
        long now = System.currentTimeMillis();
        // 31 days old, so it falls outside the deletion period the service uses with default
        // settings, while the one from a day ago stays.
        AlarmListFragmentTest.store(now - 31 * DAY, 0, "old", "", "", 0, -1);
        AlarmListFragmentTest.store(now - DAY, 0, "new", "Fire", "", 1, 1);
        news("expired", now - 1);
        news("current", now + DAY);
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        // Storing the alarms has already posted notification 1, so its removal below is the
        // service's doing.
        assertNotNull(shadowOf(notificationManager).getNotification(1));

        // create() runs the whole pass before it returns, so the checks below can follow at once.
        MaintenanceService service = Robolectric.buildService(MaintenanceService.class).create().get();

        assertEquals("[new]", remaining().toString());
        assertEquals(1, NewsController.getInstance(app).getNews("").size());
        assertEquals("current", NewsController.getInstance(app).getLatestNews().getTitle());
        assertNull(shadowOf(notificationManager).getNotification(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void periodThenCountKeepNewest() throws Exception {
        long now = System.currentTimeMillis();
        // Created 8, 6, 1 and 0 days ago.
        AlarmListFragmentTest.store(now - 8 * DAY, 0, "a", "", "", 1, 1);
        AlarmListFragmentTest.store(now - 6 * DAY, 0, "b", "", "", 1, 1);
        AlarmListFragmentTest.store(now - DAY, 1, "c", "", "", 1, 1);
        AlarmListFragmentTest.store(now, 1, "d", "", "", 1, 1);
        // Keep 7 days and at most 10 alarms.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_log_delete_period_key), "7")
                .putString(app.getString(R.string.pref_log_delete_count_key), "10").commit();

        Robolectric.buildService(MaintenanceService.class).create();
        // The 7-day period removes a (8 days old); the count of 10 removes nothing.
        assertEquals("[b, c, d]", remaining().toString());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_log_delete_count_key), "2").commit();
        Robolectric.buildService(MaintenanceService.class).create();
        assertEquals("[c, d]", remaining().toString());
    }
}
