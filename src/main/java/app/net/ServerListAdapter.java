package app.net;

import app.core.TaxiApplication;

import android.content.Context;

import java.util.ArrayList;

/**
 * Leaderboard rows: InfoListAdapter over the lines DriverState keeps in menuItems from reply 45.
 * The lines are copied; reload copies them again.
 */
public class ServerListAdapter extends InfoListAdapter {

	public ServerListAdapter(Context context) {
		super(context);
	}

	@Override
	public void reload() {
		lines.clear();
		ArrayList<String> list = TaxiApplication.orderState.menuItems;
		if (list != null)
			lines.addAll(list);
		notifyDataSetChanged();
	}
}
