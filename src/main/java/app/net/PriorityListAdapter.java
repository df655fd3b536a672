/*
 * Holds a reorderable copy of the sorted route groups. Tapping a row selects it and shows its up
 * and down buttons. These swap the item with its neighbour and move the selection with it, and
 * getOrderIds reports the route ids in the current order.
 */
package app.net;

import app.core.RouteData;
import app.core.TaxiApplication;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braladex.taxi.R;

import java.util.ArrayList;
import java.util.List;

public class PriorityListAdapter extends BaseAdapter {

	final ArrayList<RouteData> items;
	final Activity activity;
	/**
	 * -1 means no row is selected, so no buttons are shown.
	 */
	int selectedPos = -1;

	public PriorityListAdapter(Context context) {
		this.activity = (Activity) context;
		items = new ArrayList<RouteData>();
		items.addAll(TaxiApplication.orderState.getSortedGroups());
	}

	private void move(int position, boolean up) {
		// Moving up from the first row or down from the last is ignored. Otherwise, with 4 items,
		// move(2, true) swaps items 1 and 2 and selectedPos goes from 2 to 1; the buttons show
		// only on the selected row, so the selection follows the moved item.
		if (position <=0 && up || position>= items.size()-1 && !up)
			return;
		int otherPos = up ? position -1 : position +1;
		RouteData o = items.get(otherPos);
		items.set(otherPos, items.get(position));
		items.set(position, o);
		if (up)
			selectedPos --;
		else
			selectedPos ++;
		notifyDataSetChanged();
	}

	public List<Integer> getOrderIds () {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (RouteData data : items)
			ids.add(data.routeId);
		return ids;
	}

	public void setSelected(int sel) {
		selectedPos = sel;
		notifyDataSetChanged();
	}

	static class PriorityRow {
		TextView nameView;
		LinearLayout upButton;
		LinearLayout downButton;
		int position;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		RouteData routeData = items.get(position);
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.priorityListItem, null);
			final PriorityRow holder = new PriorityRow();
			holder.nameView = (TextView) convertView.findViewById(R.id.itemTitle);
			holder.upButton = (LinearLayout) convertView.findViewById(R.id.moveUpButton);
			holder.downButton = (LinearLayout) convertView.findViewById(R.id.moveDownButton);
			convertView.setTag(holder);
			// This listener is attached once per created view, so it reads the row's position from
			// the holder, which each bind updates.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PriorityRow clicked = (PriorityRow) v.getTag();
					setSelected(clicked.position);
				}
			});
		}
		PriorityRow holder = (PriorityRow) convertView.getTag();
		holder.nameView.setText(routeData.routeName);
		holder.position = position;

		TypedValue tv = new TypedValue();
		activity.getTheme().resolveAttribute(R.attr.selectedBackground, tv, true);
		convertView.setBackgroundColor(position == selectedPos ? tv.data : activity.getResources().getColor(android.R.color.background_light));

		// INVISIBLE rather than GONE keeps the buttons' space, so rows keep their layout when the
		// selection moves.
		int visibility = position == selectedPos ? View.VISIBLE : View.INVISIBLE;
		holder.upButton.setVisibility(visibility);
		holder.downButton.setVisibility(visibility);
		// The button listeners are replaced on every bind so they capture this call's position
		// rather than one from an earlier use of the recycled view.
		holder.upButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				move(position, true);
			}
		});
		holder.downButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				move(position, false);
			}
		});
		return convertView;
	}
}
