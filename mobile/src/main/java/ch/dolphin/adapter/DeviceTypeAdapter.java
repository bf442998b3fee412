/*
 * Shows one device type per row, as a label and an icon, for a list or spinner over the given
 * Integer list. Each row is built fresh from element_device_type. Only the position decides what
 * is shown: position 0 shows SMS and any other position shows call, so the Integer values
 * themselves are never read here.
 */
package ch.dolphin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import ch.dolphin.atur.R;
import ch.dolphin.widget.TextView;

import java.util.List;

public class DeviceTypeAdapter extends ArrayAdapter<Integer> {
    List<Integer> deviceTypes;

    public DeviceTypeAdapter(Context context, int resourceId, List<Integer> deviceTypes) {
        super(context, resourceId, deviceTypes);

        this.deviceTypes = deviceTypes;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // convertView is ignored and a new row is inflated on every call, so rows are never
        // recycled.
        convertView = layoutInflater.inflate(R.layout.element_device_type, parent, false);

        TextView textView = (TextView) convertView.findViewById(R.id.TextViewElementDeviceType);
        textView.setText(position == 0 ? getContext().getString(R.string.device_type_sms) : getContext().getString(R.string.device_type_call));

        ImageView imageView = (ImageView) convertView.findViewById(R.id.ImageViewElementDeviceListType);
        imageView.setImageResource(position == 0 ? R.drawable.ic_action_device_type_sms : R.drawable.ic_action_device_type_call);

        return convertView;
    }
}
