package pl.renrevan.rogermobilekey2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Class responsible for loading communication channels into a spinner.
 */
public class CommunicationChannelSpinnerAdapter extends ArrayAdapter<String> {

    /**
     * Layout and item resource ids.
     */
    private int resourceLayout;
    private int resourceItem;

    /**
     * Class adapter responsible for loading communication channels definitions to spinner.
     * @param context passed context used by adapters
     * @param layout layout to inflate object
     * @param item layout item to hold communication channel definition
     * @param items communication channels definitions
     */
    public CommunicationChannelSpinnerAdapter(Context context, int layout, int item, ArrayList<String> items) {
        // Only getView is overridden here. Drop-down rows come from ArrayAdapter's own
        // getDropDownView, using the layout and item ids passed here.
        super(context, layout, item, items);
        resourceLayout = layout;
        resourceItem = item;
    }

    /**
     * Method loading items to current preformatted item view and returning this view.
     * @param position get from parent
     * @param convertView view to insert
     * @param parent container of view
     * @return prepared view item
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v;
        String rowItem = getItem(position);
        // With no view to recycle, a row is inflated and its TextView is cached in the tag.
        // Otherwise the cached TextView is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            v = inflater.inflate(resourceLayout, parent, false);
            holder.name = v.findViewById(resourceItem);
            v.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
            v = convertView;
        }
        // The text is set on every call, because a recycled row still holds the previous channel.
        holder.name.setText(rowItem);
        return v;
    }

    /**
     * Class is used to hold actual channel definition displayed on the list.
     */
    private static class ViewHolder {
        TextView name;
    }
}
