/*
 * Robolectric tests for the device list screen that MainActivity shows for drawer category 1. Each
 * test stores devices through the DeviceController singleton and builds the activity with
 * ExtraCategory 1. openList then taps the first-run tutorial away, and row finds a list row by its
 * two-line "name\nnumber" text. The tests check which controls each row shows, the switch, edit,
 * delete and add actions, the do-not-disturb menu, a tap on the test alarm and every sort order.
 * tearDown runs AppReset.reset after each test.
 */
package ch.dolphin.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import ch.dolphin.AppReset;
import ch.dolphin.atur.R;
import ch.dolphin.model.Alarm;
import ch.dolphin.model.AlarmController;
import ch.dolphin.model.Device;
import ch.dolphin.model.DeviceController;
import ch.dolphin.module.AlarmBellManager;
import ch.dolphin.module.DoNotDisturb;

@RunWith(RobolectricTestRunner.class)
public class DeviceListFragmentTest {
    /**
     * Application used for the controller singletons and for the shadow that records started
     * activities.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppReset.reset();
    }

    /**
     * Builds a Device from the four values and saves it through DeviceController, then returns
     * that same object. deviceList reads its getId to look the device up again and to check the
     * edit intent.
     */
    public static Device store(String name, String number, int type, int status) throws Exception {
        Device device = new Device();
        device.setName(name);
        device.setNumber(number);
        device.setType(type);
        device.setStatus(status);
        DeviceController.getInstance(RuntimeEnvironment.getApplication()).saveDevice(device);
        return device;
    }

    /** Drawer position 1, as the intro opens it; the first-run tutorial is tapped away. */
    static MainActivity openList() {
        // setup() drives the activity through create, start and resume, so the list and the
        // tutorial overlay already exist when the views are looked up.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("ExtraCategory", 1)).setup().get();
        View tutorial = main.findViewById(R.id.RelativeLayoutTutorial);
        // Fails here when the tutorial is already hidden, instead of letting the click below do
        // nothing unnoticed.
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        tutorial.performClick();
        // Runs the work the click posted to the main looper before the caller inspects the list.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Looks only at the ListView's current child views, not at the adapter, so the row must be
     * laid out. Each child's TextViewElementDeviceList text is compared with the exact
     * "name\nnumber" string.
     */
    static View row(MainActivity main, String text) {
        ListView list = main.findViewById(R.id.ListViewDeviceList);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.TextViewElementDeviceList)).getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        // A missing row fails the test and names the text it looked for.
        throw new AssertionError("no row " + text);
    }

    /**
     * Only VISIBLE counts as shown, so both INVISIBLE and GONE read as hidden.
     */
    static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theTutorialGoesWithOneTapAfterTheListIsChosenAgain() {
        // The list is chosen a second time by selecting drawer item 0 and then 1 again. One click
        // on the tutorial must then leave no visible tutorial in FrameLayoutMain.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("ExtraCategory", 1)).setup().get();
        main.getNavigationDrawerFragment().selectItem(0);
        main.getNavigationDrawerFragment().selectItem(1);
        main.findViewById(R.id.RelativeLayoutTutorial).performClick();
        ViewGroup frame = main.findViewById(R.id.FrameLayoutMain);
        // Checks every child of the frame, so a second tutorial overlay added when the list is
        // chosen again is caught as well.
        for (int i = 0; i < frame.getChildCount(); i++) {
            assertFalse(frame.getChildAt(i).getId() == R.id.RelativeLayoutTutorial && frame.getChildAt(i).isShown());
        }
    }

    @Test
    public void deviceList() throws Exception {
        // A single active SMS device. The list also shows a "Test alarm" row with number
        // +41790000000, which this test never stored.
        Device device = store("Alarm system", "+41791234567", Device.TYPE_SMS, Device.STATUS_ACTIV);
        MainActivity main = openList();
        assertFalse(main.findViewById(R.id.RelativeLayoutTutorial).isShown());
        View user = row(main, "Alarm system\n+41791234567");
        View test = row(main, "Test alarm\n+41790000000");
        // Stored rows offer the switch, edit and delete and hide the test-alarm icon, while the
        // test row shows only the test-alarm icon.
        assertTrue(shown(user, R.id.SwitchCompatElementDeviceList) && shown(user, R.id.ImageViewElementDeviceListEdit)
                && shown(user, R.id.ImageViewElementDeviceListDelete) && !shown(user, R.id.ImageViewElementDeviceListTestalarm));
        assertTrue(!shown(test, R.id.SwitchCompatElementDeviceList) && !shown(test, R.id.ImageViewElementDeviceListEdit)
                && !shown(test, R.id.ImageViewElementDeviceListDelete) && shown(test, R.id.ImageViewElementDeviceListTestalarm));

        user.findViewById(R.id.SwitchCompatElementDeviceList).performClick();
        // The switch writes through to storage: the status read back from the controller goes from
        // STATUS_ACTIV to STATUS_INACTIV.
        assertEquals(Device.STATUS_INACTIV, DeviceController.getInstance(app).getDevice(device.getId()).getStatus());

        user.findViewById(R.id.ImageViewElementDeviceListEdit).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceEditActivity.class.getName(), edit.getComponent().getClassName());
        // -1 is only the fallback when ExtraDeviceID is missing, so a missing extra fails the
        // comparison with the real id.
        assertEquals(device.getId(), edit.getLongExtra("ExtraDeviceID", -1));

        user.findViewById(R.id.ImageViewElementDeviceListDelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete \"Alarm system\"?", shadowOf(dialog).getMessage().toString());
        // Delete asks first, quoting the device name in the message, and only the positive button
        // goes on with the delete.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the one stored device is deleted, two entries remain. These match the two "T" rows
        // that sortOrders shows next to the stored devices.
        assertEquals(2, DeviceController.getInstance(app).getDevices("").size());
        // idleFor moves the main looper clock forward two seconds and runs tasks posted with
        // delays up to then, so the adapter is counted after a delayed refresh of the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, ((ListView) main.findViewById(R.id.ListViewDeviceList)).getAdapter().getCount());

        main.findViewById(R.id.FloatingActionButtonDeviceList).performClick();
        // The floating button opens a list dialog, and its item 1 opens DeviceEditActivity for a
        // new device of TYPE_CALL.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceEditActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(Device.TYPE_CALL, add.getIntExtra("ExtraDeviceType", -1));

        DoNotDisturb doNotDisturb = DoNotDisturb.getInstance(app);
        shadowOf(main).clickMenuItem(R.id.menu_do_not_disturb_1_hour);
        assertTrue(doNotDisturb.isRunning());
        // The one-hour menu item stores 3600 seconds, and the off item resets the stored value to
        // 0.
        assertEquals(3600, doNotDisturb.getTimeFromPreferences());
        shadowOf(main).clickMenuItem(R.id.menu_do_not_disturb_off);
        assertFalse(doNotDisturb.isRunning());
        assertEquals(0, doNotDisturb.getTimeFromPreferences());
    }

    @Test
    public void testAlarmTap() throws Exception {
        // Taps the test-alarm icon of the built-in row, then idles so the started activity gets
        // recorded.
        row(openList(), "Test alarm\n+41790000000").findViewById(R.id.ImageViewElementDeviceListTestalarm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent center = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmCenterActivity.class.getName(), center.getComponent().getClassName());
        assertTrue(AlarmBellManager.getInstance().shouldRing());
        // The long array in ExtraIDs is resolved through AlarmController with a null second
        // argument, and it must yield exactly one alarm.
        List<Alarm> alarms = AlarmController.getInstance(app).getAlarms(center.getLongArrayExtra("ExtraIDs"), null);
        Alarm alarm = alarms.get(0);
        assertEquals(1, alarms.size());
        assertEquals("Test alarm", alarm.getTitle());
        assertEquals("This is a test alarm. Hold \"Confirm\" to confirm it.", alarm.getText());
        // Joins four fields with "|" so one assertion shows all of them when it fails. The trigger
        // is the test row's number, and the confirmation status is 0.
        assertEquals("Confirm|Cancel|+41790000000|0", alarm.getConfirmationText() + "|" + alarm.getCancelText()
                + "|" + alarm.getTrigger() + "|" + alarm.getConfirmationStatus());
    }

    /** Each menu order applied in turn to the same list (rows: name initial and type; sorting is stable). */
    @Test
    public void sortOrders() throws Exception {
        // Three stored devices, out of name order and with mixed case. In the rows below TYPE_SMS
        // prints as 0 and TYPE_CALL as 1, and the two extra "T" rows are of types 0 and 1.
        store("beta", "+41791000003", Device.TYPE_CALL, Device.STATUS_INACTIV);
        store("Alpha", "+41791000001", Device.TYPE_SMS, Device.STATUS_ACTIV);
        store("gamma", "+41791000002", Device.TYPE_CALL, Device.STATUS_ACTIV);
        MainActivity main = openList();
        ListView list = main.findViewById(R.id.ListViewDeviceList);
        // 0 means no click, so step 0 checks the order the list opens with: by name, ignoring
        // case, giving A, b, g, T.
        int[] menu = {0, R.id.menu_sort_name_desc, R.id.menu_sort_number_asc, R.id.menu_sort_number_desc,
                R.id.menu_sort_status_activ, R.id.menu_sort_status_inactiv, R.id.menu_sort_type_sms,
                R.id.menu_sort_type_call, R.id.menu_sort_name_asc};
        // Each order is applied to the result of the step before, so ties show the sort is stable.
        // Step 4 puts the active rows first and keeps "b g A T0 T1" otherwise, giving "g1 A0 T0 T1
        // b1". The last step sorts by name after the call-type step, and the two T rows keep their
        // order T1 T0.
        String[] expected = {"A0 b1 g1 T0 T1", "T0 T1 g1 b1 A0", "T0 T1 A0 g1 b1", "b1 g1 A0 T0 T1", "g1 A0 T0 T1 b1",
                "b1 g1 A0 T0 T1", "A0 T0 b1 g1 T1", "b1 g1 T1 A0 T0", "A0 b1 g1 T1 T0"};
        for (int i = 0; i < menu.length; i++) {
            if (menu[i] != 0) {
                shadowOf(main).clickMenuItem(menu[i]);
            }
            StringBuilder rows = new StringBuilder();
            for (int j = 0; j < list.getAdapter().getCount(); j++) {
                Device device = (Device) list.getAdapter().getItem(j);
                // Each row becomes the first letter of its name followed by its type number, for
                // example "A0" for Alpha of TYPE_SMS.
                rows.append(j == 0 ? "" : " ").append(device.getName().charAt(0)).append(device.getType());
            }
            assertEquals("step " + i, expected[i], rows.toString());
        }
    }
}
