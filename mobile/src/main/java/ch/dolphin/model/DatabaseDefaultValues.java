/*
 * Seeds the devices table with one active entry for each system phone number and device type,
 * skipping any pair already stored so repeated runs add no duplicates. Lookup and insert both go
 * through the shared DeviceController.
 */
package ch.dolphin.model;

import android.content.Context;

import ch.dolphin.atur.R;

public class DatabaseDefaultValues {

    private Context context;

    public DatabaseDefaultValues(Context context) {
        this.context = context;
    }

    public void insertDevices() {

        final String[] phoneNumbers = PhoneNumber.getSystemNumbers();

        final int[] types = {Device.TYPE_SMS, Device.TYPE_CALL};

        for (String number : phoneNumbers) {
            for (int intType : types) {

                // check if already inserted
                Device device = null;
                try {
                    // getDevice throws when no row matches instead of returning null, so the
                    // caught exception leaves device null and marks the pair as missing.
                    device = DeviceController.getInstance(context).getDevice(intType, number);
                } catch (Exception e) {
                    // no entry yet, one is created below
                }

                if (device == null) {
                    device = new Device();
                    // Every seeded entry gets the same name from string resources, whatever its
                    // number or type.
                    device.setName(context.getString(R.string.device_trigger_testalarm));
                    device.setNumber(number);
                    device.setType(intType);
                    device.setStatus(Device.STATUS_ACTIV);

                    try {
                        DeviceController.getInstance(context).saveDevice(device);
                    } catch (Exception e) {
                        // the device could not be inserted
                        // this is not a critical error
                    }
                }
            }
        }
    }
}
