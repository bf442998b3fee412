/*
 * Binds a list of Device objects to list rows, one row per device, each showing a type icon, the
 * name and number, an on/off switch, and test, edit and delete buttons chosen by the kind of
 * number. Row clicks, switch toggles and confirmed deletions go to an optional listener set with
 * setOnDeviceListAdapterListener, and every call to it is skipped while it is null. The list given
 * to the constructor is held here and also handed to the ArrayAdapter base, so sorting and removal
 * change the caller's list in place. sort records the chosen order and reorders that list.
 */
package ch.dolphin.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.dolphin.alarm.TestalarmActivity;
import ch.dolphin.atur.R;
import ch.dolphin.model.Device;
import ch.dolphin.model.PhoneNumber;
import ch.dolphin.model.Testalarm;

import java.util.Comparator;
import java.util.List;

public class DeviceListAdapter extends ArrayAdapter<Device> {
    /**
     * Orders that sort can apply. The one last used is kept in sortType.
     */
    public static enum SortType {
        NAME_ASC,
        NAME_DESC,
        NUMBER_ASC,
        NUMBER_DESC,
        STATUS_ACTIV,
        STATUS_INACTIV,
        TYPE_SMS,
        TYPE_CALL
    };

    /**
     * Only records the order last passed to sort, for getSortType. The list is not sorted by name
     * until sort is actually called.
     */
    private SortType sortType = SortType.NAME_ASC;
    /**
     * Same list reference as the base class holds. getCount, getView and the delete animation read
     * and change it directly.
     */
    private List<Device> devices;
    private OnDeviceListAdapterListener onDeviceListAdapterListener;

    /**
     * Child views looked up once per newly built row and stored as the row's tag, so recycled rows
     * skip findViewById.
     */
    private static class ViewHolder {
        private LinearLayout linearLayoutElement;
        private ImageView imageViewType;
        private TextView textView;
        private SwitchCompat switchCompat;
        private ImageView imageViewTestalarm;
        private ImageView imageViewEdit;
        private ImageView imageViewDelete;
    }

    /**
     * onDeviceSave follows a switch toggle, onDeviceEdit follows a tap on the row or the edit
     * icon, and onDeviceDelete follows a confirmed delete, before the row slides out.
     */
    public static interface OnDeviceListAdapterListener {
        void onDeviceSave(Device device);
        void onDeviceEdit(Device device);
        void onDeviceDelete(Device device);
    }

    public DeviceListAdapter(Context context, int resourceId, int textFieldId, List<Device> devices) {
        super(context, resourceId, textFieldId, devices);

        this.devices = devices;
    }

    public List<Device> getItems() {
        return devices;
    }

    @Override
    public int getCount() {
        // Counts the held list, so rows removed from it disappear once notifyDataSetChanged runs.
        return devices.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            // Passing null makes the base class build a fresh row from the layout given to the
            // constructor. The text it sets there is replaced below.
            convertView = super.getView(position, null, parent);

            viewHolder = new ViewHolder();
            viewHolder.linearLayoutElement = (LinearLayout) convertView.findViewById(R.id.LinearLayoutElementDevice);
            viewHolder.imageViewType = (ImageView) convertView.findViewById(R.id.ImageViewElementDeviceListType);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.TextViewElementDeviceList);
            viewHolder.switchCompat = (SwitchCompat) convertView.findViewById(R.id.SwitchCompatElementDeviceList);
            viewHolder.imageViewTestalarm = (ImageView) convertView.findViewById(R.id.ImageViewElementDeviceListTestalarm);
            viewHolder.imageViewEdit = (ImageView) convertView.findViewById(R.id.ImageViewElementDeviceListEdit);
            viewHolder.imageViewDelete = (ImageView) convertView.findViewById(R.id.ImageViewElementDeviceListDelete);

            convertView.setTag(viewHolder);
        } else {
            // A recycled row may still show another device, so every visibility and listener below
            // is set again on each bind.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Device device = devices.get(position);

        // Background alternates between drawables named element0 and element1 by row parity:
        // position 3 gives 3 % 2 = 1, so "element1".
        viewHolder.linearLayoutElement.setBackgroundResource(getContext().getResources().getIdentifier("element" + position % 2, "drawable", getContext().getPackageName()));
        // The device is captured per bind, so a recycled row's click goes to the device it
        // currently shows.
        viewHolder.linearLayoutElement.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(onDeviceListAdapterListener != null) {
                    onDeviceListAdapterListener.onDeviceEdit(device);
                }
            }
        });

        // Only these two types set an icon. Any other type value leaves the icon unchanged.
        if(device.getType() == Device.TYPE_SMS) {
            viewHolder.imageViewType.setImageResource(R.drawable.ic_action_device_type_sms);
        } else if(device.getType() == Device.TYPE_CALL) {
            viewHolder.imageViewType.setImageResource(R.drawable.ic_action_device_type_call);
        }

        viewHolder.textView.setText(device.getName() + "\n" + device.getNumber());

        // Hidden first and shown again only for numbers that are not test numbers, so a test row
        // never shows a switch.
        viewHolder.switchCompat.setVisibility(View.INVISIBLE);

        if(!PhoneNumber.isTestalarm(device.getNumber())) {
            // The listener is cleared before setChecked so that binding does not fire a listener
            // left from a recycled row, which would change and save a different device.
            viewHolder.switchCompat.setOnCheckedChangeListener(null);
            // Only the active status counts as checked. Any other value shows as off.
            viewHolder.switchCompat.setChecked(device.getStatus() == Device.STATUS_ACTIV);
            viewHolder.switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // A toggle writes the new status into the device, then asks the listener to
                    // store it.
                    device.setStatus(checked ? Device.STATUS_ACTIV : Device.STATUS_INACTIV);

                    if(onDeviceListAdapterListener != null) {
                        onDeviceListAdapterListener.onDeviceSave(device);
                    }
                }
            });

            viewHolder.switchCompat.setVisibility(View.VISIBLE);
        }

        // Test numbers get a test icon: a tap starts a Testalarm for the device's type, a long
        // press opens TestalarmActivity.
        if(PhoneNumber.isTestalarm(device.getNumber())) {
            viewHolder.imageViewTestalarm.setVisibility(View.VISIBLE);

            viewHolder.imageViewTestalarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new Testalarm(view.getContext(), device.getType()).start(0);
                }
            });

            viewHolder.imageViewTestalarm.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Intent intent = new Intent(view.getContext(), TestalarmActivity.class);
                    getContext().startActivity(intent);

                    // Returning true consumes the long press, so the plain click does not also
                    // fire.
                    return true;
                }
            });
        } else {
            viewHolder.imageViewTestalarm.setVisibility(View.GONE);
        }

        // System numbers can be neither edited nor deleted, so both icons are hidden for them.
        if(PhoneNumber.isSystemNumber(device.getNumber())) {
            viewHolder.imageViewEdit.setVisibility(View.GONE);
        } else {
            viewHolder.imageViewEdit.setVisibility(View.VISIBLE);
            viewHolder.imageViewEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(onDeviceListAdapterListener != null) {
                        onDeviceListAdapterListener.onDeviceEdit(device);
                    }
                }
            });
        }

        if(PhoneNumber.isSystemNumber(device.getNumber())) {
            viewHolder.imageViewDelete.setVisibility(View.GONE);
        } else {
            // The whole row is captured so the slide-out animation moves the row, not just the
            // icon.
            final View rootView = convertView;
            viewHolder.imageViewDelete.setVisibility(View.VISIBLE);
            viewHolder.imageViewDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The delete asks for confirmation first. The message inserts the device's
                    // name into the dialog text.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(true);
                    builder.setMessage(getContext().getString(R.string.dialog_delete_text, device.getName()));
                    builder.setPositiveButton(R.string.all_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The listener hears of the deletion at once, but the item leaves the
                            // list only when the animation ends.
                            if(onDeviceListAdapterListener != null) {
                                onDeviceListAdapterListener.onDeviceDelete(device);
                            }

                            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) { }
                                @Override
                                public void onAnimationRepeat(Animation animation) { }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // The device itself, as rows may have moved since this
                                    // row was bound.
                                    getItems().remove(device);
                                    // Redraws the list without the removed device.
                                    notifyDataSetChanged();
                                }
                            });
                            rootView.startAnimation(animation);
                        }
                    });
                    // Declining only closes the dialog, and the device stays.
                    builder.setNegativeButton(R.string.all_no, null);
                    builder.create().show();
                }
            });
        }

        return convertView;
    }

    public SortType getSortType() {
        return sortType;
    }

    /**
     * Stores the order, sorts the held list in place through the base class with the comparator
     * below, then refreshes the rows.
     */
    public void sort(final SortType sortType) {
        this.sortType = sortType;

        sort(new Comparator<Device>() {
            @Override
            public int compare(Device device1, Device device2) {
                // Switches on the parameter, which is final so that the comparator can use it.
                switch (sortType) {
                    case NAME_ASC:
                        return device1.getName().compareToIgnoreCase(device2.getName());
                    case NAME_DESC:
                        return device2.getName().compareToIgnoreCase(device1.getName());
                    // For example "+41 79-123" becomes 4179123. A number with no digits, or one
                    // too long for a long, makes Long.valueOf throw.
                    case NUMBER_ASC:

                        // compare numbers by their digits only
                        long dn1 = Long.valueOf(device1.getNumber().replaceAll("[\\D]", ""));
                        long dn2 = Long.valueOf(device2.getNumber().replaceAll("[\\D]", ""));

                        // An explicit three-way result rather than subtracting, since a difference
                        // of two longs can overflow.
                        return dn1 < dn2 ? -1 : (dn1 > dn2  ? 1 : 0 );
                    case NUMBER_DESC:
                        long do1 = Long.valueOf(device1.getNumber().replaceAll("[\\D]", ""));
                        long do2 = Long.valueOf(device2.getNumber().replaceAll("[\\D]", ""));

                        // The same digit keys as above with the result reversed, so the largest
                        // number comes first.
                        return do1 > do2 ? -1 : (do1 < do2  ? 1 : 0 );
                    case STATUS_ACTIV:
                        // Active sorts first and everything else after. Equal keys return 0, so
                        // the stable sort keeps their previous order.
                        return device1.getStatus() == device2.getStatus() ? 0 : (device1.getStatus() == Device.STATUS_ACTIV ? -1 : 1 );
                    case STATUS_INACTIV:
                        // Inactive comes first and any other status after it, the mirror image of
                        // STATUS_ACTIV.
                        return device1.getStatus() == device2.getStatus() ? 0 : (device1.getStatus() == Device.STATUS_INACTIV ? -1 : 1 );
                    case TYPE_SMS:
                    // SMS first. TYPE_CALL below puts calls first instead.
                    return device1.getType() == device2.getType() ? 0 : ( device1.getType() == Device.TYPE_SMS ? -1 : 1 );
                    case TYPE_CALL:
                        // Calls come first, and equal types return 0.
                        return device1.getType() == device2.getType() ? 0 : ( device1.getType() == Device.TYPE_CALL ? -1 : 1 );
                    default:
                        // Any other order falls back to name ascending.
                        return device1.getName().compareToIgnoreCase(device2.getName());
                }
            }
        });

        notifyDataSetChanged();
    }

    /**
     * Null is allowed. Every callback checks for it before calling.
     */
    public void setOnDeviceListAdapterListener(OnDeviceListAdapterListener onDeviceListAdapterListener) {
        this.onDeviceListAdapterListener = onDeviceListAdapterListener;
    }
}
