package pl.renrevan.rogermobilekey2.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import pl.renrevan.rogermobilekey2.R;
import pl.renrevan.rogermobilekey2.model.Key;
import pl.renrevan.rogermobilekey2.utils.Utils;

/**
 * Adapter for the list of keys.
 */
public class KeysAdapter extends ArrayAdapter<Key> {

    /**
     * Context.
     */
    Context context;

    /**
     * Whether the key MAC is shown next to its name.
     */
    boolean fileExists;

    /**
     * List.
     */
    ArrayList<Key> data;

    /**
     * Layout.
     */
    int layoutResource;

    /**
     * Id returned for invalid positions.
     */
    final int INVALID_ID = -1;

    /**
     * HashMap of ids
     */
    HashMap<Key, Integer> mIdMap = new HashMap<>();

    /**
     * Class constructor used by key list.
     * @param context used by the action
     * @param layoutResource resource for the list
     * @param data for the list
     * @param fileExists whether to show the key MAC next to its name
     */
    public KeysAdapter(Context context, int layoutResource, ArrayList<Key> data, boolean fileExists) {
        super(context, layoutResource, data);
        this.context = context;
        this.layoutResource = layoutResource;
        this.data = data;
        this.fileExists = fileExists;

        // Each key maps to its list index, which getItemId returns. Keys equal under
        // equals/hashCode share one entry, which holds the later index.
        for (int i = 0; i < data.size(); ++i) {
            mIdMap.put(data.get(i), i);
        }
    }

    /**
     * Method returning size of key list.
     * @return int size of key list
     */
    public int getCount() {
        return this.data.size();
    }

    /**
     * Method provides stable id for the key.
     * @param position index of key
     * @return long id for the key by the position
     */
    @Override
    public long getItemId(int position) {
        // Positions outside the map's size get -1 instead of a map lookup.
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }
        Key item = getItem(position);
        return mIdMap.get(item);
    }

    /**
     * Method creating view of the list item.
     * @param position index of list item
     * @param convertView view used in
     * @param parent parent view
     * @return view item
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v;
        Key rowItem = getItem(position);
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // The row is inflated with no parent, so its root layout params are not resolved
            // against the list.
            v = inflater.inflate(layoutResource, null);
            holder.titleTextView=v.findViewById(R.id.key_text);
            holder.keyImage = v.findViewById(R.id.memo_image);
            holder.imageViewStarImage = v.findViewById(R.id.star);
            holder.assignedReaderAndCommChannelTextView = v.findViewById(R.id.assigned_reader_and_comm_channel_text);
            holder.relativeLayout = v.findViewById(R.id.leftLayoutCardID);
            v.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
            v = convertView;
        }

        /**
         * When the file is present the key MAC is shown next to its name.
         */
        if(fileExists){
            holder.titleTextView.setText(rowItem.name + " [" + rowItem.macAddress + "]");
        } else {
            holder.titleTextView.setText(rowItem.name);
        }

        // fuse5 holds a color string for Color.parseColor. When it is empty, Utils.defaultColor is
        // used instead. The background is set on every call so recycled rows lose their old color.
        if (!Utils.isEmptyString(rowItem.fuse5)) {
            holder.relativeLayout.setBackgroundColor(Color.parseColor(rowItem.fuse5));
        }
        else {
            holder.relativeLayout.setBackgroundColor(Color.parseColor(Utils.defaultColor));
        }

        String readerAndCommunicationChannelDefinition = "";
        String assignedReaderMACNotFormatted = "";
        String assignedReaderMAC = "";
        String assignedChannelSuffix = "";
        String assignedReaderFieldText = getContext().getResources().getString(R.string.preferredReaderLabel);
        // '#' and ';' are stripped before splitting on ':'. "#AABBCCDDEEFF:1:2;" becomes
        // "AABBCCDDEEFF:1:2".
        String assignedCommunicationChannel = rowItem.macAddress.replace("#", "");
        assignedCommunicationChannel = assignedCommunicationChannel.replace(";", "");

        /**
         * Collect the colon separated parts that follow the reader MAC.
         */
        if(assignedCommunicationChannel.split(":").length == 2){
            assignedReaderMAC = assignedCommunicationChannel.split(":")[1];
            assignedChannelSuffix = "";
        }
        else if (assignedCommunicationChannel.split(":").length == 3){
            assignedReaderMAC = assignedCommunicationChannel.split(":")[1];
            if(Utils.isEmptyString(assignedCommunicationChannel.split(":")[2])){
                assignedChannelSuffix = "";
            } else {
                assignedChannelSuffix = ":" + assignedCommunicationChannel.split(":")[2];
            }
        }

        assignedReaderMACNotFormatted = assignedReaderMAC + assignedChannelSuffix;

        // A 17-character value such as "AA:BB:CC:DD:EE:FF" loses its colons and becomes
        // "AABBCCDDEEFF". Only then is it read as the reader MAC.
        if(assignedCommunicationChannel.length() == 17){
            assignedCommunicationChannel = assignedCommunicationChannel.replace(":", "");
        }

        // An empty macAddress, or one starting with ':', gives an empty first part. "".split(":")
        // still returns one empty element, so index 0 exists.
        if(Utils.isEmptyString(assignedCommunicationChannel.split(":")[0])){
            assignedReaderMAC = "";
        }
        else{
            assignedReaderMAC = Utils.formatStringToMAC(assignedCommunicationChannel.split(":")[0]);
        }

        // The text is cleared explicitly, because a recycled row may still show a previous reader.
        if(Utils.isEmptyString(assignedReaderMAC)){
            holder.assignedReaderAndCommChannelTextView.setText("");
        }
        else{
            /**
             * A single preferred reader is shown in full, several only as a count.
             */
            if(assignedCommunicationChannel.split(",").length == 1){
                readerAndCommunicationChannelDefinition = assignedReaderFieldText + "\n" + assignedReaderMACNotFormatted + "\n" + assignedReaderMAC;
            }
            else{
                readerAndCommunicationChannelDefinition = assignedReaderFieldText + assignedCommunicationChannel.split(",").length;
            }

            // In the count form the MAC does not appear in the text, so indexOf returns -1 and
            // only the label is styled.
            final int indexOfExtractedMAC = readerAndCommunicationChannelDefinition.indexOf(assignedReaderMAC);
            final Spannable spannableMACInfo = new SpannableString(readerAndCommunicationChannelDefinition);
            // The label starts the text in both forms, so the bold span always covers it.
            spannableMACInfo.setSpan(new StyleSpan(Typeface.BOLD), 0, assignedReaderFieldText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if(indexOfExtractedMAC != -1){
                spannableMACInfo.setSpan(new StyleSpan(Typeface.ITALIC), indexOfExtractedMAC, indexOfExtractedMAC + assignedReaderMAC.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // AbsoluteSizeSpan(50) is in pixels, because the dip flag is not set.
                spannableMACInfo.setSpan(new AbsoluteSizeSpan(50), indexOfExtractedMAC, indexOfExtractedMAC + assignedReaderMAC.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            holder.assignedReaderAndCommChannelTextView.setText(spannableMACInfo, TextView.BufferType.SPANNABLE);
        }

        // typeOfKey must exactly equal one of these localized strings from the current resources.
        // When typeOfKey is null the icon is not set here.
        if (rowItem.typeOfKey != null) {
            if (rowItem.typeOfKey.equals(getContext().getResources().getString(R.string.HCE))
                    || rowItem.typeOfKey.equals(getContext().getResources().getString(R.string.HCE) + " " + getContext().getString(R.string.refBluetoothMethodLowSecurity))
                    || rowItem.typeOfKey.equals(getContext().getResources().getString(R.string.HCE) + " " + getContext().getString(R.string.refBluetoothMethodLowSecurityNew))) {
                holder.keyImage.setImageResource(R.drawable.nfc_w);
            }
            else if (rowItem.typeOfKey.equals(getContext().getResources().getString(R.string.BLE))
                    || rowItem.typeOfKey.equals(getContext().getResources().getString(R.string.refBluetoothMethodHighSecurity))
                    || rowItem.typeOfKey.equals(getContext().getResources().getString(R.string.refBluetoothMethodLowSecurity))
                    || rowItem.typeOfKey.equals(getContext().getResources().getString(R.string.refBluetoothMethodHighSecurityNew))
                    || rowItem.typeOfKey.equals(getContext().getResources().getString(R.string.refBluetoothMethodLowSecurityNew))
                    || rowItem.typeOfKey.equals(getContext().getResources().getString(R.string.refBluetoothMethodMacNew))) {
                holder.keyImage.setImageResource(R.drawable.ble_w);
            }
            else if (rowItem.typeOfKey.equals(getContext().getResources().getString(R.string.QR))) {
                holder.keyImage.setImageResource(R.drawable.qr_w);
            }
            else if (rowItem.typeOfKey.equals(getContext().getResources().getString(R.string.refBluetoothMethodADL2))) {
                holder.keyImage.setImageResource(R.drawable.adl_w);
            }
            else if (rowItem.typeOfKey.equals(getContext().getResources().getString(R.string.CLIP))) {
                holder.keyImage.setImageResource(R.drawable.clip_w);
            }
            else if (rowItem.typeOfKey.equals(getContext().getResources().getString(R.string.SMS))) {
                holder.keyImage.setImageResource(R.drawable.sms_w);
            }
            else {
                // Resource 0 clears the image when the type matches none of the known strings.
                holder.keyImage.setImageResource(0);
            }
        }

        return v;
    }

    /**
     * Method is used to notify data set changes.
     * @param newKeysData is list of displayed keys
     */
    public void refresh(ArrayList<Key> newKeysData) {
        // The list is refilled in place, because it is the same instance ArrayAdapter was given.
        // newKeysData must not be that list, or clear() would empty it before addAll.
        data.clear();
        data.addAll(newKeysData);
        mIdMap.clear();
        for (int i = 0; i < data.size(); ++i) {
            mIdMap.put(data.get(i), i);
        }
        // The ids are rebuilt before the notify, so the redrawn rows resolve to the new indices.
        notifyDataSetChanged();
    }

    /**
     * Method returning stable IDs.
     * @return true as default value
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * This class is used when item on the list of keys created.
     */
    private static class ViewHolder{
        TextView titleTextView;
        TextView assignedReaderAndCommChannelTextView;
        ImageView keyImage;
        ImageView imageViewStarImage;
        RelativeLayout relativeLayout;
    }
}
