package app.net;

import app.core.AddressGroup;
import app.core.SavedAddress;
import app.core.TaxiApplication;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braladex.taxi.R;

import java.util.ArrayList;

/**
 * Balance history list for BalanceHistory: the groups DriverState keeps in orderExtras (reply 48),
 * each shown as a header row with its name followed by one row per entry (time and title, amount).
 * Entries are SavedAddress items, which BalanceHistory opens in BalanceHistoryDetail; headers are
 * the AddressGroup itself and are not clickable. refresh copies the current state again.
 */
public class HistoryAdapter extends BaseAdapter {

	final Activity activity;
	final ArrayList<Object> rows = new ArrayList<Object>();

	public HistoryAdapter(Context context) {
		this.activity = (Activity) context;
		refresh();
	}

	public void refresh() {
		rows.clear();
		ArrayList<AddressGroup> groups = TaxiApplication.orderState.orderExtras;
		if (groups != null) {
			for (AddressGroup group : groups) {
				rows.add(group);
				rows.addAll(group.addresses);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int i) {
		return rows.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return rows.get(position) instanceof SavedAddress ? 1 : 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return rows.get(position) instanceof SavedAddress;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		Object row = rows.get(position);
		LayoutInflater inflater = activity.getLayoutInflater();
		if (row instanceof SavedAddress) {
			SavedAddress item = (SavedAddress) row;
			if (v == null)
				v = inflater.inflate(R.layout.keyValueItem, null);
			((TextView) v.findViewById(R.id.itemTitle)).setText(item.description + "  " + item.street);
			((TextView) v.findViewById(R.id.itemValue)).setText(item.streetId + " " + TaxiApplication.orderState.currencySymbol);
		} else {
			if (v == null)
				v = inflater.inflate(R.layout.listItem, null);
			((TextView) v).setText(((AddressGroup) row).name);
		}
		return v;
	}
}
