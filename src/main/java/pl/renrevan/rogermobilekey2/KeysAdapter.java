/*
 * Binds a list of Key objects to list rows. Each row shows the key's name, plus its MAC address
 * when fileExists is set, an icon chosen by key type, and a star for the default key. The
 * constructor records each key's starting index in mIdMap. getItemId returns that index, and with
 * hasStableIds returning true the list can track rows by identity. Rows reuse inflated views
 * through a ViewHolder stored as the view's tag.
 */
package pl.renrevan.rogermobilekey2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class KeysAdapter extends ArrayAdapter<Key> {

	Context context;
	int layoutResource;
	ArrayList<Key> data = null;
	boolean fileExists;

	public KeysAdapter(Context context, int layoutResource, ArrayList<Key> data, boolean fileExists) {
		super(context, layoutResource, data);
		this.context = context;
		this.layoutResource = layoutResource;
		this.data = data;
		this.fileExists = fileExists;
		// Each key's index at construction becomes its id, so keys A, B and C map to 0, 1 and 2.
		for (int i = 0; i < data.size(); i++) {
            mIdMap.put(data.get(i), i);
        }
	}

	@Override
	public int getCount() {
		return data.size();
	}

	final int INVALID_ID = -1;
	HashMap<Key, Integer> mIdMap = new HashMap<Key, Integer>();
	@Override
	public long getItemId(int position) {
		long returning = INVALID_ID;
		// A position outside the map's range returns -1 and does no lookup.
		if(position >= 0 && position < mIdMap.size()) {
            Key item = getItem(position);
            returning = mIdMap.get(item);
        }
		return returning;
	}
	@Override
	public boolean hasStableIds() {
	    return true;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		Key myKey = getItem(position);
		if(convertView == null){
			holder = new ViewHolder();
			// The context must be an Activity, because it is cast to one to get its inflater.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			convertView = inflater.inflate(layoutResource, parent, false);
			holder.titleTextView = (TextView)convertView.findViewById(R.id.key_text);
			holder.keyImage = (ImageView)convertView.findViewById(R.id.memo_image);
			holder.imageViewStarImage = (ImageView)convertView.findViewById(R.id.star);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}

		if(fileExists) {
			holder.titleTextView.setText(myKey.name + " [" + myKey.macAddress + "]");
		} else {
			holder.titleTextView.setText(myKey.name);
		}
		// A type that matches none of the HCE, BLE or QR strings leaves the icon unchanged.
		if (myKey.typeOfKey != null) {
			if (myKey.typeOfKey.equals(getContext().getResources().getString(R.string.HCE))) {
				holder.keyImage.setImageResource(R.drawable.nfc_icon_2);
			} else if (myKey.typeOfKey.equals(getContext().getResources().getString(R.string.BLE))) {
				holder.keyImage.setImageResource(R.drawable.ble_icon_2);
			} else if (myKey.typeOfKey.equals(getContext().getResources().getString(R.string.QR))) {
				holder.keyImage.setImageResource(R.drawable.qr_icon_2);
			}
		}

		// Only the values 1 and 0 change the star; any other value leaves its visibility as it
		// was.
		if (myKey.defaultKey == 1) {
			holder.imageViewStarImage.setVisibility(View.VISIBLE);
			holder.imageViewStarImage.setImageResource(R.drawable.star);
		} else if (myKey.defaultKey == 0){
			holder.imageViewStarImage.setVisibility(View.GONE);
		}

		return convertView;
	}

	private static class ViewHolder{
		TextView titleTextView;
		ImageView keyImage;
		ImageView imageViewStarImage;
	}
}
