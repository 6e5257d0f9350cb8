package pl.renrevan.rogermobilekey2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import pl.renrevan.rogermobilekey2.R;
import pl.renrevan.rogermobilekey2.model.Device;

/**
 * Adapter for the list of devices.
 */
public class DevicesAdapter extends ArrayAdapter<Device> {

    /**
     * Context.
     */
    private Context context;

    /**
     * List.
     */
    private ArrayList<Device> data;

    /**
     * Layout.
     */
    private int layoutResource;

    /**
     * Id returned for invalid positions.
     */
    private final int INVALID_ID = -1;

    /**
     * List of ids.
     */
    private HashMap<Device, Integer> mIdMap = new HashMap<>();

    /**
     * Creates the adapter for the list of devices.
     * @param context passed context
     * @param layoutResource passed layout resource id
     * @param data passed list of devices to display
     */
    public DevicesAdapter(Context context, int layoutResource, ArrayList<Device> data) {
        super(context, layoutResource, data);
        this.context = context;
        this.layoutResource = layoutResource;
        this.data = data;

        // Each device maps to its list index, and getItemId returns that index. Devices equal
        // under equals/hashCode share one entry, which holds the later index.
        for (int i = 0; i < data.size(); ++i) {
            mIdMap.put(data.get(i), i);
        }
    }

    /**
     * Method is used to return current list of devices count.
     * @return count of devices
     */
    public int getCount() {
        return data.size();
    }

    /**
     * Method return item id.
     * @param position of the item
     * @return key id
     */
    @Override
    public long getItemId(int position) {
        // Positions outside the map's size get -1 instead of a map lookup.
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }
        Device item = getItem(position);
        return mIdMap.get(item);
    }

    /**
     * Method is used to update view and list as well.
     * @param position of item on the list
     * @param convertView displayed view to update
     * @param parent of view
     * @return prepared and updated view
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v;
        Device rowItem = getItem(position);
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // The row is inflated with no parent, so its root layout params are not resolved
            // against the list.
            v = inflater.inflate(layoutResource, null);
            holder.deviceTextView = v.findViewById(R.id.device_item_id);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            v = convertView;
        }

        // The name is split on ":". "Light:Hall" gives name "Light" and desc "Hall". A name
        // without a colon, or with three or more parts, keeps only the first part and an empty
        // desc.
        final String[] nameParts = rowItem.getName().split(":");
        String name;
        String desc;
        if (nameParts.length == 2){
            name = nameParts[0];
            desc = nameParts[1];
        } else {
            name = nameParts[0];
            desc = "";
        }

        // Any name containing this text is shown as the unknown_device string.
        if (name.contains("RogerDev")) {
            name = context.getResources().getString(R.string.unknown_device);
        }

        // Example: name "Light", desc "Hall" and RSSI -60 give "[Light]: Hall, -60".
        holder.deviceTextView.setText("[" + name + "]: " + desc + ", " + rowItem.getRssi());

        return v;
    }

    /**
     * Method is used to implicitly refresh list of devices.
     * @param newDeviceData is current list of detected devices
     */
    public void refresh(ArrayList<Device> newDeviceData) {
        // The list is refilled in place, because it is the same instance ArrayAdapter was given.
        // newDeviceData must not be that list, or clear() would empty it before addAll.
        data.clear();
        data.addAll(newDeviceData);
        mIdMap.clear();
        for (int i = 0; i < data.size(); ++i) {
            mIdMap.put(data.get(i), i);
        }
        // The ids are rebuilt before the notify, so the redrawn rows resolve to the new indices.
        notifyDataSetChanged();
    }

    /**
     * Method checks if list has IDs.
     * @return true all the time
     */
    @Override
    public boolean hasStableIds() {
        // Ids are list indices, rebuilt on every refresh.
        return true;
    }

    /**
     * Class is used as item on the list of devices.
     */
    private static class ViewHolder {
        TextView deviceTextView;
    }
}
