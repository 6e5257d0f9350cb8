package pl.renrevan.rogermobilekey2.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import pl.renrevan.rogermobilekey2.R;
import pl.renrevan.rogermobilekey2.model.CredentialColor;

/**
 * Class responsible for loading credential colors into a color spinner.
 */
public class ColorSpinnerAdapter extends ArrayAdapter<CredentialColor> {

    /**
     * Layout and item resource ids.
     */
    private int resourceLayout;
    private int resourceItem;


    /**
     * Class responsible for loading key colors into a spinner;
     * {@link CredentialColor}
     *
     * @param context used by adapter
     * @param layout layout for spinner items
     * @param item layout item that holds the item names
     * @param data colors data
     */
    public ColorSpinnerAdapter(Context context, int layout, int item, ArrayList<CredentialColor> data) {
        // The layout and item ids go to ArrayAdapter and are also kept here, because getCustomView
        // inflates and looks up views itself.
        super(context, layout, item, data);
        resourceLayout = layout;
        resourceItem = item;
    }

    /**
     * Method getting current view item.
     * @param position position of view item
     * @param convertView previous view
     * @param parent view parent
     * @return view item
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner and its drop-down list build rows the same way, so the selected entry
        // looks like the list entries.
        return getCustomView(position, convertView, parent);
    }

    /**
     * Method getting drop down view process.
     * @param position current item position
     * @param convertView view to insert
     * @param parent container of view
     * @return prepared view item
     */
    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Both the text and the color swatch are set from the item at this position.
        return getCustomView(position, convertView, parent);
    }

    /**
     * Method loading items to current preformatted item view and returning this view.
     * @param position get from parent
     * @param convertView view to insert
     * @param parent container of view
     * @return prepared view item
     */
    private View getCustomView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v;
        CredentialColor rowItem = getItem(position);
        // A new row is inflated and its child views are cached in the tag. A recycled row reuses
        // the cached views and skips findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // The parent is passed so the row's layout params resolve against it. attachToRoot is
            // false because the spinner adds the row itself.
            v = inflater.inflate(resourceLayout, parent, false);

            holder.colorNameTextView = v.findViewById(resourceItem);
            holder.colorImageView = v.findViewById(R.id.color_spinner_item_color_id);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            v = convertView;
        }
        // Both fields are set on every call, because a recycled row still shows the previous item.
        holder.colorNameTextView.setText(rowItem.getName());
        // getHexColor must return a string that Color.parseColor accepts, such as "#FF0000". Any
        // other string throws IllegalArgumentException.
        holder.colorImageView.setBackgroundColor(Color.parseColor(rowItem.getHexColor()));

        return v;
    }

    /**
     * Class holding declared fields responsible for color items:
     * color image/circle and color name;
     */
    private static class ViewHolder{
        ImageView colorImageView;
        TextView colorNameTextView;
    }
}
