/*
 * Robolectric tests for the alarm list in MainActivity. setUp stores one SMS device and four
 * alarms that differ in timestamp, device type, trigger, title, text and confirmation values, and
 * each test calls start() to launch the activity with that data in place. Helpers read rows
 * straight from the list adapter and reduce each one to its visible text, a drawable resource id
 * or the last three digits of its trigger, so order and filtering can be asserted as short lists.
 * Other helpers fire toolbar menu items and press dialog buttons, and tearDown runs
 * AppReset.reset() after each test.
 */
package ch.dolphin.alarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ch.dolphin.AppReset;
import ch.dolphin.atur.R;
import ch.dolphin.model.Alarm;
import ch.dolphin.model.AlarmController;
import ch.dolphin.model.Device;
import ch.dolphin.shop.Parcel;

@RunWith(RobolectricTestRunner.class)
public class AlarmListFragmentTest {
    private MainActivity activity;
    private ListView list;
    /**
     * Alarm with the smallest timestamp (trigger ending 111); it is the bottom row in the default
     * order and supplies the expected date text and id.
     */
    private Alarm oldest;

    @Before
    public void setUp() throws Exception {
        // The device number equals the trigger of the "Fire" alarm, which is why that row shows
        // "Gate\n+41791234567" instead of the bare number.
        DeviceListFragmentTest.store("Gate", "+41791234567", Device.TYPE_SMS, Device.STATUS_ACTIV);
        // time, device type, trigger, title, text, confirmation status, confirmation type
        store(1_400_000_300_000L, 0, "+41791234567", "Fire", "Smoke in hall 2", 0, -1);
        // Empty title and text, so this row hides both views; status 1 with type 1 selects the
        // confirmation_type1 icon.
        oldest = store(1_400_000_100_000L, 1, "+41441111111", "", "", 1, 1);
        // Text longer than 23 characters, which the delete dialog shortens with "...".
        store(1_400_000_400_000L, 1, "+41442222222", "", "A long text of more than twenty-three", 1, 0);
        // Text of exactly 23 characters: the boundary case that the delete dialog shows whole.
        store(1_400_000_200_000L, 0, "+41793333333", "", "Exactly twenty-three ch", 0, -1);
    }

    @After
    public void tearDown() {
        AppReset.reset();
    }

    /**
     * Public and static so other tests can seed alarms. It fills a new Alarm built on the
     * application context, saves it through the AlarmController singleton and returns the same
     * object, whose getId() and getTimestampCreatedText() tests later compare against the UI.
     */
    public static Alarm store(long time, int deviceType, String trigger, String title, String text, int status, int type) throws Exception {
        Alarm alarm = new Alarm(RuntimeEnvironment.getApplication());
        alarm.setTimestampCreated(time);
        alarm.setDeviceType(deviceType);
        alarm.setTrigger(trigger);
        alarm.setTitle(title);
        alarm.setText(text);
        alarm.setConfirmationStatus(status);
        alarm.setConfirmationType(type);
        AlarmController.getInstance(RuntimeEnvironment.getApplication()).saveAlarm(alarm);
        return alarm;
    }

    private void start() {
        // ExtraCategory 0 opens the screen titled "All alarms". Idling the main looper runs the
        // posted work that fills the list, so the adapter is populated before the ListView is
        // looked up.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("ExtraCategory", 0)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(R.id.ListViewAlarmList);
    }

    private View row(int position) {
        // Builds a fresh row from the adapter with no recycled view, so any position can be
        // inspected, including rows not laid out on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private String text(int position, int id) {
        TextView view = row(position).findViewById(id);
        // Hidden views read as null, which lets tests assert that an empty title or text is not
        // shown rather than shown blank.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static int resId(Drawable drawable) {
        // Robolectric records the resource a drawable was inflated from, so icons and backgrounds
        // are compared by resource id rather than by drawable object.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private int image(int position, int id) {
        return resId(((ImageView) row(position).findViewById(id)).getDrawable());
    }

    /** Last three digits of each visible row's trigger, top to bottom. */
    private List<String> triggers() {
        List<String> triggers = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String trigger = text(i, R.id.TextViewElementAlarmTrigger);
            // The four triggers differ in their last three digits (567, 111, 222, 333). The
            // substring also works on a row that shows a device name first, such as
            // "Gate\n+41791234567", which still ends in 567.
            triggers.add(trigger.substring(trigger.length() - 3));
        }
        return triggers;
    }

    private Menu menu() {
        // The menu belongs to the appcompat toolbar that serves as the support action bar.
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private void select(int id) {
        // performIdentifierAction returns false when no item has that id, so the assert catches a
        // missing menu entry; idling afterwards lets the list refresh.
        assertTrue(menu().performIdentifierAction(id, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Advancing the clock one second lets work posted with a delay after the button press run
        // before the test reads the list or the store.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void listShowsEveryAlarmNewestFirst() {
        start();
        assertEquals("All alarms", activity.getSupportActionBar().getTitle());
        // Newest first by timestamp: …400 (222), …300 (567), …200 (333), …100 (111).
        assertEquals(Arrays.asList("222", "567", "333", "111"), triggers());
        assertEquals("Gate\n+41791234567", text(1, R.id.TextViewElementAlarmTrigger));
        assertEquals("Fire", text(1, R.id.TextViewElementAlarmTitle));
        assertEquals("Smoke in hall 2", text(1, R.id.TextViewElementAlarmText));
        // Row 0 has an empty title and row 3 an empty text, so those views are hidden and text()
        // returns null.
        assertNull(text(0, R.id.TextViewElementAlarmTitle));
        assertNull(text(3, R.id.TextViewElementAlarmText));
        assertEquals(oldest.getTimestampCreatedText(), text(3, R.id.TextViewElementAlarmDate));
        assertEquals(R.drawable.ic_action_device_type_call, image(0, R.id.ImageViewElementAlarmDeviceType));
        assertEquals(R.drawable.ic_action_device_type_sms, image(1, R.id.ImageViewElementAlarmDeviceType));
        // A confirmed alarm (status 1) shows its confirmation type icon, e.g. type 0 for row 0;
        // the unconfirmed row 1 (status 0) shows the status icon instead.
        assertEquals(R.drawable.ic_element_confirmation_type0, image(0, R.id.ImageViewElementAlarmStatus));
        assertEquals(R.drawable.ic_element_confirmation_status0, image(1, R.id.ImageViewElementAlarmStatus));
        assertEquals(R.drawable.ic_element_confirmation_type1, image(3, R.id.ImageViewElementAlarmStatus));
        // Backgrounds alternate between element0 and element1 from row to row.
        assertEquals(R.drawable.element0, resId(row(0).getBackground()));
        assertEquals(R.drawable.element1, resId(row(1).getBackground()));
        assertTrue(((ViewGroup) activity.findViewById(R.id.LinearLayoutAlarmListAd)).getChildAt(0) instanceof AdView);
    }

    @Test
    public void noAdRowWithPackage1() {
        // Registering package1 before launch means the ad container stays empty.
        Parcel.getInstance(RuntimeEnvironment.getApplication()).addPackage("package1");
        start();
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.LinearLayoutAlarmListAd)).getChildCount());
    }

    private String filter(int id) {
        select(id);
        // Packs title, subtitle, visible triggers and the filter icon's entry name into one string
        // so each filter step needs one assert; an unset subtitle prints as "null".
        return activity.getSupportActionBar().getTitle() + "|" + activity.getSupportActionBar().getSubtitle() + "|" + triggers()
                + "|" + activity.getResources().getResourceEntryName(resId(menu().findItem(R.id.menu_filter_device_type).getIcon()));
    }

    @Test
    public void filterHidesUncheckedTypes() {
        start();
        // The menu items toggle. Unchecking SMS leaves the two call alarms (222, 111); unchecking
        // Call too empties the list and shows the empty view; re-checking SMS shows only 567 and
        // 333; re-checking Call restores every alarm, the "All alarms" title, no subtitle and the
        // full icon.
        assertEquals("Filtered alarms|Call|[222, 111]|ic_action_filter_part", filter(R.id.menu_filter_device_type_sms));
        assertEquals("Filtered alarms||[]|ic_action_filter_empty", filter(R.id.menu_filter_device_type_call));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals("Filtered alarms|SMS|[567, 333]|ic_action_filter_part", filter(R.id.menu_filter_device_type_sms));
        assertEquals("All alarms|null|[222, 567, 333, 111]|ic_action_filter_full", filter(R.id.menu_filter_device_type_call));
    }

    @Test
    public void sortOrders() {
        start();
        // Ascending date gives 111, 333, 567, 222. By status, the unconfirmed 333 and 567 come
        // before the confirmed 111 and 222. In both type orders the type -1 alarms (333, 567) stay
        // last, while 111 (type 1) and 222 (type 0) swap places. Ties come out in ascending date
        // order here.
        select(R.id.menu_sort_date_asc);
        assertEquals(Arrays.asList("111", "333", "567", "222"), triggers());
        select(R.id.menu_sort_confirmation_status_asc);
        assertEquals(Arrays.asList("333", "567", "111", "222"), triggers());
        select(R.id.menu_sort_confirmation_type_desc);
        assertEquals(Arrays.asList("111", "222", "333", "567"), triggers());
        select(R.id.menu_sort_confirmation_type_asc);
        assertEquals(Arrays.asList("222", "111", "333", "567"), triggers());
        select(R.id.menu_sort_date_desc);
        assertEquals(Arrays.asList("222", "567", "333", "111"), triggers());
    }

    @Test
    public void deleteRowAsksAndRemovesIt() throws Exception {
        start();
        // Uses the laid-out child rather than a fresh adapter row, so the click goes through the
        // live list. The dialog names the alarm by its title.
        list.getChildAt(1).findViewById(R.id.ImageViewElementAlarmDelete).performClick();
        assertEquals("Delete \"Fire\"?", dialogMessage());
        confirm();
        assertEquals(Arrays.asList("222", "333", "111"), triggers());
        // Deleting removes the alarm from the list and from the store as well, taking the count
        // from 4 to 3.
        assertEquals(3, AlarmController.getInstance(activity).getCount());
    }

    @Test
    public void deleteDialogCutsTextsLongerThan23() {
        start();
        // Row 0 has no title, so the dialog uses its text, cut to "A long text of more ..."; row
        // 2's 23-character text appears whole.
        row(0).findViewById(R.id.ImageViewElementAlarmDelete).performClick();
        assertEquals("Delete \"A long text of more ...\"?", dialogMessage());
        row(2).findViewById(R.id.ImageViewElementAlarmDelete).performClick();
        assertEquals("Delete \"Exactly twenty-three ch\"?", dialogMessage());
    }

    @Test
    public void deleteLogRemovesOnlyVisibleAlarms() throws Exception {
        start();
        // Unchecking Call leaves the two SMS alarms visible, and the delete-log prompt counts only
        // those.
        select(R.id.menu_filter_device_type_call);
        select(R.id.menu_delete_log);
        assertEquals("Delete 2 alarms?", dialogMessage());
        confirm();
        assertEquals(0, list.getAdapter().getCount());
        // Re-checking Call shows that the hidden call alarms survived, and the store holds just
        // those 2.
        select(R.id.menu_filter_device_type_call);
        assertEquals(Arrays.asList("222", "111"), triggers());
        assertEquals(2, AlarmController.getInstance(activity).getCount());
    }

    @Test
    public void rowAndViewIconOpenAlarmCenter() {
        start();
        // Both the row click and the view icon start AlarmCenterActivity with ExtraIDs holding
        // only the oldest alarm's id; the loop takes the two started intents in turn.
        list.performItemClick(list.getChildAt(3), 3, 3);
        row(3).findViewById(R.id.ImageViewElementAlarmView).performClick();
        for (int i = 0; i < 2; i++) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(AlarmCenterActivity.class.getName(), intent.getComponent().getClassName());
            assertArrayEquals(new long[]{oldest.getId()}, intent.getLongArrayExtra("ExtraIDs"));
        }
    }
}
