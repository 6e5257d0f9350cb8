package pl.renrevan.rogermobilekey2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Spinner adapter that writes each channel string into the TextView resourceItem inside the row
 * layout resourceLayout.
 */
public class CommunicationChannelSpinnerAdapter extends ArrayAdapter<String> {

    // Hold views of the ListView for improved performance
    private static class ViewHolder {
        TextView name;
    }

    private int resourceItem;
    private int resourceLayout;

    /**
     * item must be the id of a TextView inside layout, otherwise the cast or setText in getView
     * fails.
     */
    public CommunicationChannelSpinnerAdapter(Context context, int layout,
                                              int item, ArrayList<String> items) {
        super(context, layout,item, items);
        resourceLayout = layout;
        resourceItem = item;
    }

    // Returns a view for each object in the list
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        String channel = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // attachToRoot is false because the parent view adds the returned row itself.
            convertView = LayoutInflater.from(getContext()).inflate(
                    resourceLayout, parent, false);

            viewHolder.name = (TextView) convertView.findViewById(resourceItem);

            convertView.setTag(viewHolder);
        } else {
            // Recycled rows always carry a holder, since every newly inflated row gets one.
            viewHolder = (ViewHolder) convertView.getTag();
        }



        // Populate the channel into the template view using the data object
        viewHolder.name.setText(channel);

        // Return the completed view to render on screen
        return convertView;
    }
}
