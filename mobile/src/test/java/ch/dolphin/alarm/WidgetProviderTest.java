/*
 * Drives the home-screen widget end to end under Robolectric. It creates a widget from
 * WidgetProvider, clicks its header icons and checks which activity each click starts. It then
 * stores a device and two alarms and reads rows from the WidgetService factory. The rows are
 * inflated the way a launcher would, handed to the widget's list through a plain adapter and laid
 * out, so that clicking a row can be checked for the alarm-center intent it fires.
 */
package ch.dolphin.alarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import ch.dolphin.AppReset;
import ch.dolphin.atur.R;
import ch.dolphin.model.Alarm;
import ch.dolphin.model.Device;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
    /**
     * The Robolectric application of the running test; clicked reads the started activities from
     * its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Runs after the test so the device and alarms stored here are not seen by the next test.
        AppReset.reset();
    }

    /**
     * Clicks the view with the given id, then drains the main looper so work the click posted has
     * run before the next recorded activity intent is taken; the result is null when nothing was
     * started.
     */
    private Intent clicked(View widget, int id) {
        widget.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * A hidden text view reads as "-", so one joined string shows both the content and which
     * fields are hidden, e.g. a row with only a trigger gives "trigger|-|-".
     */
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    /**
     * Icons are compared by the drawable resource id the shadow recorded, not by pixels.
     */
    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void widgetListsAlarmsAndOpensScreens() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget binds a widget instance to WidgetProvider, and getViewFor returns the view
        // built from its RemoteViews.
        View widget = widgets.getViewFor(widgets.createWidget(WidgetProvider.class, R.layout.widget));
        // With no data stored, the loading row is expected gone and the list's empty view shown.
        assertEquals(View.GONE, widget.findViewById(R.id.LinearLayoutWidgetLoading).getVisibility());
        ListView list = widget.findViewById(R.id.ListViewWidget);
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());
        assertEquals(R.id.empty, list.getEmptyView().getId());

        assertEquals(IntroActivity.class.getName(), clicked(widget, R.id.ImageViewWidgetLogo).getComponent().getClassName());
        Intent settings = clicked(widget, R.id.ImageViewWidgetSettings);
        assertEquals(MainActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(3, settings.getIntExtra("ExtraCategory", -1));
        Intent alarmList = clicked(widget, R.id.ImageViewWidgetAlarmList);
        assertEquals(MainActivity.class.getName(), alarmList.getComponent().getClassName());
        assertEquals(0, alarmList.getIntExtra("ExtraCategory", -1));

        // The factory is obtained by binding WidgetService as the system would; onCreate must run
        // before its counts are read.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class).onGetViewFactory(new Intent());
        factory.onCreate();
        // An empty store gives no rows, and one view type serves every row.
        assertEquals(0, factory.getCount());
        assertEquals(1, factory.getViewTypeCount());
        DeviceListFragmentTest.store("Gate", "+41791234567", Device.TYPE_SMS, Device.STATUS_ACTIV);
        // older has the earlier timestamp and is expected as the second row, so rows are listed
        // newest first. Its number belongs to the stored device, so its trigger shows the device
        // name above the number.
        Alarm older = AlarmListFragmentTest.store(1_400_000_000_000L, 0, "+41791234567", "Fire", "Smoke", 0, -1);
        // No device has this number, so the trigger is the bare number, and the empty title and
        // text leave those views hidden.
        AlarmListFragmentTest.store(1_400_000_100_000L, 1, "+41441111111", "", "", 1, 1);
        // The test calls onDataSetChanged by hand in place of a host's notify; rows are read only
        // after it.
        factory.onDataSetChanged();

        // The host's part: the launcher's adapter marks rows as collection children and applies them.
        final List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            // Both the method and the flag constant are hidden API, hence reflection; apply then
            // inflates each row with the list as parent.
            ReflectionHelpers.callInstanceMethod(row, "addFlags", ReflectionHelpers.ClassParameter.from(int.class,
                    (int) ReflectionHelpers.getStaticField(RemoteViews.class, "FLAG_WIDGET_IS_COLLECTION_CHILD")));
            rows.add(row.apply(app, list));
        }
        // Row 0 is the newer alarm: its trigger is shown, its title and text are hidden.
        assertEquals("+41441111111|-|-", text(rows.get(0), R.id.TextViewWidgetElementTrigger) + "|"
                + text(rows.get(0), R.id.TextViewWidgetElementTitle) + "|" + text(rows.get(0), R.id.TextViewWidgetElementText));
        assertEquals("Gate\n+41791234567|Fire|Smoke", text(rows.get(1), R.id.TextViewWidgetElementTrigger) + "|"
                + text(rows.get(1), R.id.TextViewWidgetElementTitle) + "|" + text(rows.get(1), R.id.TextViewWidgetElementText));
        // The date is compared with the model's own formatted text, so the check does not depend
        // on locale or time zone.
        assertEquals(older.getTimestampCreatedText(), text(rows.get(1), R.id.TextViewWidgetElementDate));
        // Device-type and status icons are expected to differ between the two rows, each checked
        // by resource id.
        assertEquals(R.drawable.ic_action_device_type_call, icon(rows.get(0), R.id.ImageViewWidgetElementDeviceType));
        assertEquals(R.drawable.ic_element_confirmation_type1, icon(rows.get(0), R.id.ImageViewWidgetElementStatus));
        assertEquals(R.drawable.ic_action_device_type_sms, icon(rows.get(1), R.id.ImageViewWidgetElementDeviceType));
        assertEquals(R.drawable.ic_element_confirmation_status0, icon(rows.get(1), R.id.ImageViewWidgetElementStatus));
        // Each row's background is expected from its own drawable, element0 for row 0 and element1
        // for row 1.
        assertEquals(R.drawable.element0, shadowOf(rows.get(0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.element1, shadowOf(rows.get(1).getBackground()).getCreatedFromResId());

        // getView is overridden so the adapter never inflates its resource 0 and hands out the
        // already applied rows instead.
        list.setAdapter(new ArrayAdapter<View>(app, 0, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return rows.get(position);
            }
        });
        // The list creates its children only during layout, so the widget is measured and laid out
        // at a fixed 720 by 900 before getChildAt can return a row.
        widget.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 720, 900);
        // Once the adapter holds two rows, the empty view is hidden.
        assertEquals(View.GONE, list.getEmptyView().getVisibility());
        // Clicking the second row (position 1, id 1) should start the alarm center with only the
        // older alarm's id.
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent center = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmCenterActivity.class.getName(), center.getComponent().getClassName());
        assertArrayEquals(new long[]{older.getId()}, center.getLongArrayExtra("ExtraIDs"));
    }
}
