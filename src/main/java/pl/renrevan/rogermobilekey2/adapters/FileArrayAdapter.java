/*
 * Binds each Item to a row view, reusing the recycled one when the list offers it. It fills three
 * text views from the item's strings and looks up the icon drawable by the name the item stores,
 * in this app's package.
 */
package pl.renrevan.rogermobilekey2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import pl.renrevan.rogermobilekey2.R;
import pl.renrevan.rogermobilekey2.model.Item;

/**
 * Rows of the file list: name, size or item count, date and the icon that the item names.
 */
public class FileArrayAdapter extends ArrayAdapter<Item> {
    private final int layoutResource;

    public FileArrayAdapter(Context context, int layoutResource, List<Item> items) {
        super(context, layoutResource, items);
        this.layoutResource = layoutResource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating with attachToRoot false leaves adding the row to the ListView itself.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutResource, parent, false);
        Item item = getItem(position);
        ((TextView) view.findViewById(R.id.fileNameTextViewID)).setText(item.getName());
        ((TextView) view.findViewById(R.id.fileDataTextViewID)).setText(item.getData());
        ((TextView) view.findViewById(R.id.fileDateTextViewID)).setText(item.getDate());
        // getIdentifier returns 0 when the name matches no drawable in this package.
        int icon = getContext().getResources().getIdentifier(item.getImage(), "drawable", getContext().getPackageName());
        ((ImageView) view.findViewById(R.id.fileIconImageViewID)).setImageResource(icon);
        return view;
    }
}
