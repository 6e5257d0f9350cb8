/*
 * Displays scanned Bluetooth devices in a list, one row per device with its name, address and a
 * signal-strength icon, and dims preferred devices that were not found. Rows are read straight
 * from the devices field rather than through getItem, so getCount and getView always follow the
 * list given last to setListOfDevices. The static setListViewHeightBasedOnItems measures every row
 * the list's adapter produces and fixes the list height to their sum, capped at 800 pixels. It
 * should run after the adapter is attached and after each data change, since the height is not
 * recomputed on its own.
 */
package pl.renrevan.rogermobilekey2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.renrevan.rogermobilekey2.R;
import pl.renrevan.rogermobilekey2.model.Device;
import pl.renrevan.rogermobilekey2.utils.Utils;

public class ScannedDevicesAdapter extends ArrayAdapter<Device> {
    private Context context;
    public ArrayList<Device> devices;
    private int layoutResource;
    private final int INVALID_ID = -1;
    private ListView listView;

    public ScannedDevicesAdapter(Context context, int layoutResource, ListView listView, ArrayList<Device> devices) {
        super(context, layoutResource, devices);
        this.context = context;
        this.layoutResource = layoutResource;
        this.devices = devices;
        this.listView = listView;
    }

    /**
     * Returns true once a height has been set, and false when the list has no adapter, in which
     * case its layout is left untouched.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                // A null convertView makes the adapter inflate a fresh row for each position, so
                // each measurement is of a newly bound view.
                View item = listAdapter.getView(itemPos, null, listView);

                // 500 dp converted to pixels is the widest a row may measure; at density 2.0 that
                // is 1000 px. The height spec is UNSPECIFIED, so each row reports its natural
                // height.
                float px = 500 * (listView.getResources().getDisplayMetrics().density);
                item.measure(View.MeasureSpec.makeMeasureSpec((int) px, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);

            // Get padding.
            int totalPadding = listView.getPaddingTop() + listView.getPaddingBottom();

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // With three 150 px rows, 2 px dividers and no padding this gives 450 + 4 + 0 = 454
            // px, below the 800 px cap.
            int listViewHeight = totalItemsHeight + totalDividersHeight + totalPadding;
            if (listViewHeight > 800) {
                params.height = 800;
            } else {
                params.height = listViewHeight;
            }
            listView.setLayoutParams(params);
            listView.requestLayout();
            return true;
        }

        return false;
    }

    @Override
    public int getCount() {
        return devices.size();
    }


    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        View v;
        // Indexing devices directly means positions must lie within the current list.
        Device rowItem = devices.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            v = inflater.inflate(layoutResource, null);
            holder.deviceNameTextView = v.findViewById(R.id.bleDeviceNameTextViewID);
            holder.macTextView = v.findViewById(R.id.bleMacTextViewID);
            holder.signalStrengthImageView = v.findViewById(R.id.signalStrengthImageViewID);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            v = convertView;
        }

        String getNameMac = context.getString(R.string.refBluetoothMethodADL2) + "B";

        String deviceName = rowItem.getName();
        String deviceAddress = rowItem.getAddress();
        int signalStrength = rowItem.getRssi();

        holder.deviceNameTextView.setText(deviceName);
        holder.macTextView.setText(deviceAddress);

        String signalStrengthString = String.valueOf(signalStrength);

        // Negative RSSI readings are bucketed by dBm: -40 gives signal5 and -70 gives signal3.
        // Zero maps to signal0, while positive values and values below -150 match no branch and
        // leave the icon untouched.
        if (!Utils.isEmptyString(signalStrengthString)) {
            int signalStrengthValue = Integer.parseInt(signalStrengthString);
            if (signalStrengthValue < 0 && signalStrengthValue >= -55) {
                holder.signalStrengthImageView.setImageResource(R.drawable.signal5);
            } else if (signalStrengthValue <= -56 && signalStrengthValue >= -65) {
                holder.signalStrengthImageView.setImageResource(R.drawable.signal4);
            } else if (signalStrengthValue <= -66 && signalStrengthValue >= -75) {
                holder.signalStrengthImageView.setImageResource(R.drawable.signal3);
            } else if (signalStrengthValue <= -76 && signalStrengthValue >= -85) {
                holder.signalStrengthImageView.setImageResource(R.drawable.signal2);
            } else if (signalStrengthValue <= -86 && signalStrengthValue >= -150) {
                holder.signalStrengthImageView.setImageResource(R.drawable.signal1);
            } else if (signalStrengthValue == 0) {
                holder.signalStrengthImageView.setImageResource(R.drawable.signal0);
            }
        } else {
            holder.signalStrengthImageView.setImageResource(R.drawable.signal0);
        }

        // Dim preferred devices that were not found; reused views get full opacity back.
        if(rowItem.isPreferred() && !rowItem.isPreferredDeviceFound()){
            v.setAlpha(0.5f);
        } else {
            v.setAlpha(1.0f);
        }

        return v;
    }

    /**
     * The given list is stored by reference, not copied, so later changes to it appear after the
     * next notifyDataSetChanged.
     */
    public void setListOfDevices(ArrayList<Device> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    @Override
    public boolean hasStableIds() {
        // Ids are not declared stable, so the list view does not match rows to items by id when
        // the device list is replaced.
        return false;
    }

    private static class ViewHolder {
        TextView deviceNameTextView;
        TextView macTextView;
        ImageView deviceImageView;
        ImageView signalStrengthImageView;
    }

}
