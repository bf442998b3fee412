/*
 * Robolectric tests of DeviceEditActivity, the form that adds or edits a device of a given type by
 * phone number and name. open() starts it with the type and, for editing, a device id; save()
 * fills both fields and taps save; errors() reads the label colours; stored() reads a saved device
 * back through DeviceController. pick() registers the Contacts provider, presses the phonebook
 * button and returns contact 7 as the ACTION_PICK result, so the activity's contact queries get
 * fixed rows. The tests cover phonebook import, validation and duplicate numbers, normalization to
 * international form, choosing among several numbers, and the discard prompt on back.
 */
package ch.dolphin.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ch.dolphin.AppReset;
import ch.dolphin.atur.R;
import ch.dolphin.model.Device;
import ch.dolphin.model.DeviceController;

@RunWith(RobolectricTestRunner.class)
public class DeviceEditActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The device's contacts: contact 7 with the given name and phone rows {normalized, number}. */
    public static class Contacts extends ContentProvider {
        /**
         * Static because Robolectric creates the provider; pick() sets both fields before
         * registering it.
         */
        static String name;
        static String[][] phones;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A query under /contacts/ gets one row with the id from the URI, has_phone_number "1"
            // only when phones is not empty, and the name. Any other query is treated as a phone
            // lookup whose columns data4 and data1 are the phone kind's normalized number and
            // number.
            if (uri.getPath().startsWith("/contacts/")) {
                MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "has_phone_number", "display_name"});
                cursor.addRow(new Object[]{uri.getLastPathSegment(), phones.length > 0 ? "1" : "0", name});
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{"data4", "data1"});
            // Phones are returned only when the first selection argument is "7", the id pick()
            // hands back; any other id gets no rows.
            for (String[] phone : "7".equals(args[0]) ? phones : new String[0][]) {
                cursor.addRow(phone);
            }
            return cursor;
        }
    }

    @After
    public void tearDown() {
        AppReset.reset();
    }

    private static DeviceEditActivity open(int type, long id) {
        Intent intent = new Intent().putExtra("ExtraDeviceType", type);
        // Only a positive id is passed on, so -1 opens the form in add mode (toolbar title "Add
        // device").
        if (id > 0) {
            intent.putExtra("ExtraDeviceID", id);
        }
        return Robolectric.buildActivity(DeviceEditActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void pick(DeviceEditActivity activity, String name, String[]... phones) {
        Contacts.name = name;
        Contacts.phones = phones;
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        activity.findViewById(R.id.ButtonDevicePhonebook).performClick();
        // The phonebook button must start an ACTION_PICK for a result; answering it with the
        // content URI of contact 7 makes the activity read that contact from the provider above.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills both fields and taps save; true if the screen closed. */
    private static boolean save(DeviceEditActivity activity, String number, String name) {
        ((TextView) activity.findViewById(R.id.EditTextDeviceNumber)).setText(number);
        ((TextView) activity.findViewById(R.id.EditTextDeviceName)).setText(name);
        activity.findViewById(R.id.ButtonDeviceSave).performClick();
        // A finishing activity means the save went through and the screen closed.
        return activity.isFinishing();
    }

    /** Which labels show the error colour: "number name". */
    private String errors(Activity activity) {
        // Compares each label's current text colour with R.color.error, e.g. "number -" when only
        // the number label is marked.
        int error = app.getResources().getColor(R.color.error);
        return (((TextView) activity.findViewById(R.id.TextViewDeviceNumber)).getCurrentTextColor() == error ? "number " : "- ")
                + (((TextView) activity.findViewById(R.id.TextViewDeviceName)).getCurrentTextColor() == error ? "name" : "-");
    }

    private static String snackbar(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // Idles first so a snackbar posted by the click is attached; returns null when none is
        // shown.
        TextView view = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return view == null ? null : view.getText().toString();
    }

    private String stored(int type, String number) throws Exception {
        Device device = DeviceController.getInstance(app).getDevice(type, number);
        // Looks up by type and number and reports "name|status".
        return device.getName() + "|" + device.getStatus();
    }

    @Test
    public void addFromPhonebook() throws Exception {
        DeviceEditActivity activity = open(Device.TYPE_SMS, -1);
        Toolbar toolbar = activity.findViewById(R.id.ToolbarDefault);
        assertEquals("Add device SMS", toolbar.getTitle() + " " + toolbar.getSubtitle());
        // This phone row has no normalized form, so the national number "079 123 45 67" becomes
        // +41791234567; without a SIM country it is read as Swiss.
        pick(activity, "Anna Muster", new String[]{null, "079 123 45 67"});
        assertEquals("+41791234567", text(activity, R.id.EditTextDeviceNumber));
        assertEquals("Anna Muster", text(activity, R.id.EditTextDeviceName));
        activity.findViewById(R.id.ButtonDeviceSave).performClick();
        assertTrue(activity.isFinishing());
        // A newly added device is stored with status 1.
        assertEquals("Anna Muster|1", stored(Device.TYPE_SMS, "+41791234567"));
    }

    @Test
    public void validation() throws Exception {
        Device home = DeviceListFragmentTest.store("Home", "+41791234567", Device.TYPE_SMS, Device.STATUS_INACTIV);
        DeviceEditActivity activity = open(Device.TYPE_SMS, -1);
        // "1" is rejected as a number while "Bo" passes as a name, so only the number label turns
        // red and only the number field gets an animation. Next, the one-character name "B" fails
        // too.
        assertFalse(save(activity, "1", "Bo"));
        assertEquals("number -", errors(activity));
        assertNotNull(activity.findViewById(R.id.EditTextDeviceNumber).getAnimation());
        assertNull(activity.findViewById(R.id.EditTextDeviceName).getAnimation());
        assertFalse(save(activity, "ab", "B"));
        assertEquals("number name", errors(activity));
        assertNull(snackbar(activity));
        // A well-formed number that normalizes to Home's +41791234567 under the same SMS type is
        // refused, and the snackbar names the device that holds it.
        assertFalse(save(activity, "079 123 45 67", "Bo"));
        assertEquals("number -", errors(activity));
        assertEquals("This number is already used by Home (SMS)", snackbar(activity));
        assertEquals(3, DeviceController.getInstance(app).getDevices("").size());

        // The same number is accepted under the call type, so duplicates are checked per type.
        assertTrue(save(open(Device.TYPE_CALL, -1), "079 123 45 67", "Bo"));
        assertEquals("Bo|1", stored(Device.TYPE_CALL, "+41791234567"));
        // Editing Home keeps its own number without a duplicate error, and its status stays 0
        // instead of the 1 a new device gets.
        DeviceEditActivity edit = open(Device.TYPE_SMS, home.getId());
        assertEquals("Edit device", ((Toolbar) edit.findViewById(R.id.ToolbarDefault)).getTitle());
        assertTrue(save(edit, "+41791234567", "Home 2"));
        assertEquals("Home 2|0", stored(Device.TYPE_SMS, "+41791234567"));
    }

    @Test
    public void numberNormalization() throws Exception {
        // Formatting is stripped from "+41 (79) 111-22-33" to +41791112233, and "044 222 33 44"
        // becomes +41442223344. "12" is stored as typed, unlike "1", which validation rejects.
        assertTrue(save(open(Device.TYPE_SMS, -1), "+41 (79) 111-22-33", "A1"));
        assertTrue(save(open(Device.TYPE_SMS, -1), "044 222 33 44", "A2"));
        assertTrue(save(open(Device.TYPE_SMS, -1), "12", "A3"));
        // With telephony present and the SIM country set to "de", "0151 2345 6789" becomes
        // +4915123456789.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setSimCountryIso("de");
        assertTrue(save(open(Device.TYPE_SMS, -1), "0151 2345 6789", "A4"));
        StringBuilder numbers = new StringBuilder();
        // Sorting by name and keeping only names starting with "A" lists A1 to A4 in order and
        // skips any other stored device.
        for (Device device : DeviceController.getInstance(app).getDevices(" ORDER BY name")) {
            numbers.append(device.getName().startsWith("A") ? device.getNumber() + " " : "");
        }
        assertEquals("+41791112233 +41442223344 12 +4915123456789 ", numbers.toString());
    }

    @Test
    public void phonebookChoices() {
        DeviceEditActivity activity = open(Device.TYPE_CALL, -1);
        // With two numbers a chooser dialog opens; picking item 1 takes the second row, whose
        // national "044 222 22 22" becomes +41442222222.
        pick(activity, "Office", new String[]{"+41791111111", "079 111 11 11"}, new String[]{null, "044 222 22 22"});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose a number", shadowOf(dialog).getTitle().toString());
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(1);
        assertEquals("+41442222222 Office", text(activity, R.id.EditTextDeviceNumber) + " " + text(activity, R.id.EditTextDeviceName));

        // A contact without phones empties the number field, fills the name and shows a snackbar.
        pick(activity, "Nobody");
        assertEquals(" Nobody", text(activity, R.id.EditTextDeviceNumber) + " " + text(activity, R.id.EditTextDeviceName));
        assertEquals("This contact has no phone number", snackbar(activity));
    }

    @Test
    public void backAsksOnlyWithChanges() throws Exception {
        DeviceEditActivity activity = open(Device.TYPE_SMS, -1);
        // An untouched new form closes at once, and so does an unchanged edit form.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        Device home = DeviceListFragmentTest.store("Home", "+41791234567", Device.TYPE_CALL, Device.STATUS_ACTIV);
        activity = open(Device.TYPE_CALL, home.getId());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        activity = open(Device.TYPE_CALL, home.getId());
        ((TextView) activity.findViewById(R.id.EditTextDeviceName)).setText("Office");
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Discard your changes?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals("Home", DeviceController.getInstance(activity).getDevice(home.getId()).getName());
    }
}
