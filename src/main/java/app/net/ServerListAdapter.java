package app.net;

import app.core.TaxiApplication;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braladex.taxi.R;

import java.util.ArrayList;

/**
 * Leaderboard rows: the lines DriverState keeps in menuItems from reply 45, one text row each.
 * The lines are copied; reload copies them again.
 */
public class ServerListAdapter extends BaseAdapter {

	final Activity activity;
	final ArrayList<String> lines = new ArrayList<String>();

	public ServerListAdapter(Context context) {
		this.activity = (Activity) context;
		reload();
	}

	public void reload() {
		lines.clear();
		ArrayList<String> list = TaxiApplication.orderState.menuItems;
		if (list != null)
			lines.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return lines.size();
	}

	@Override
	public Object getItem(int i) {
		return lines.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View v, ViewGroup viewGroup) {
		if (v == null)
			v = activity.getLayoutInflater().inflate(R.layout.listItem, null);
		((TextView) v).setText(lines.get(i));
		return v;
	}
}
