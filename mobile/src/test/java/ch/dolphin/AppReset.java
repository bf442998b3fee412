package ch.dolphin;

import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric creates a new application for every test in one JVM, while Parse and these classes keep
 * process-wide static state (singletons, contexts, the open database) of the test before. Every test
 * class calls reset() after each test, so the next one starts as a new process would.
 */
public final class AppReset {
    private static final String[] CLASSES = ("model.NewsController model.AlarmType model.AlarmController model.Category"
            + " model.DeviceController model.Database notification.AlarmNotification app.Edition api.push.parse.PushService"
            + " media.CameraFlash media.Rumble media.Wearable media.Sound module.PhoneStateBroadcastReceiver"
            + " module.ReminderManager module.DoNotDisturb module.AlarmBellManager base.util.Store"
            + " base.analytics.GoogleAnalyticsController shop.Parcel shop.Inventory").split(" ");

    public static void reset() {
        com.parse.ParseReset.reset();
        try {
            for (String name : CLASSES) {
                for (Field field : Class.forName("ch.dolphin." + name).getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        if (field.get(null) instanceof SQLiteOpenHelper) {
                            ((SQLiteOpenHelper) field.get(null)).close();
                        }
                        field.set(null, null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
