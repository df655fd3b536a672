/*
 * Shows a list of string-keyed pairs, with the key as the title and the second value as the text.
 * It keeps the caller's list itself rather than a copy, so changes to that list appear once the
 * adapter is notified.
 */
package app.net;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braladex.taxi.R;
import kotlin.Pair;

import java.util.ArrayList;

public class KeyValueListAdapter  extends BaseAdapter {

	final Activity activity;
	final ArrayList<? extends Pair<String, ?>> items;

	public KeyValueListAdapter(Context context, ArrayList<? extends Pair<String, ?>> items) {
		this.activity = (Activity) context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		Pair<String, ?> pair = items.get(position);
		if (v == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			v = inflater.inflate(R.layout.keyValueItem, null);
		}
		((TextView)v.findViewById(R.id.itemTitle)).setText(pair.getFirst());
		((TextView)v.findViewById(R.id.itemValue)).setText(String.valueOf(pair.getSecond()));
		return v;
	}

}
