/*
 * Lists route stops by address, one text row per stop. The constructor copies each stop and its
 * address into a row once, so later changes to the passed vector, or a stop's address being
 * reassigned, are not shown. getItem hands back the stop itself.
 */
package app.net;

import app.core.RouteStop;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braladex.taxi.R;

import java.util.ArrayList;
import java.util.Vector;

/*
 * Адаптер - список точек маршрута
 */
public class ItemListAdapter extends BaseAdapter {

	final Activity activity;

	static class ItemRow {
		Object item;
		String label;
	}

	final ArrayList<ItemRow> rows = new ArrayList<ItemRow>();

	/**
	 * The context must be an Activity for the row inflater, and stops must be non-null, since the
	 * loop iterates it directly.
	 */
	public ItemListAdapter(Context context, Vector<RouteStop> stops) {
		this.activity = (Activity) context;
		for (RouteStop stop : stops) {
			ItemRow row = new ItemRow();
			row.item = stop;
			row.label = stop.address;
			rows.add(row);
		}
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int i) {
		return rows.get(i).item;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup viewGroup) {
		ItemRow row = rows.get(position);
		if (v == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			v = inflater.inflate(R.layout.routeStopItem, null);
			TextView src = (TextView) v.findViewById(android.R.id.text1);
			v.setTag(src);
		}
		TextView text1 = (TextView) v.getTag();
		text1.setText(row.label);
		return v;
	}
}
