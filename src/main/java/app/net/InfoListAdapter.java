/*
 * Shows the order state's extra messages as a list of title and value rows. The constructor and
 * reload copy the current messages into a local list and notify the view, so the list changes only
 * on reload or refresh. getView splits each message on a bar into a title and a value and renders
 * both as HTML.
 */
package app.net;

import app.core.TaxiApplication;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braladex.taxi.R;

import java.util.ArrayList;

public class InfoListAdapter  extends BaseAdapter {

	static class InfoRow {
		protected TextView titleView;
		protected TextView valueView;
	}

	final Activity activity;
	final ArrayList<String> lines = new ArrayList<String>();

	public InfoListAdapter(Context context) {
		// The context must be an Activity, since getView inflates rows through its layout
		// inflater; any other Context fails this cast.
		this.activity = (Activity) context;
		reload();
	}

	public void reload() {
		lines.clear();
		// A null message list leaves the adapter empty instead of failing.
		ArrayList<String> list = TaxiApplication.orderState.extraMessages;
		if (list != null)
			lines.addAll(list);
		notifyDataSetChanged();
	}

	public void refresh() {
		reload();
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
		return 0;
	}

	@Override
	public View getView(int i, View v, ViewGroup viewGroup) {
		String str = lines.get(i);
		if (v == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			v = inflater.inflate(R.layout.infoListItem, null);
			InfoRow row = new InfoRow();
			row.titleView = (TextView) v.findViewById(R.id.infoTitle);
			row.valueView = (TextView) v.findViewById(R.id.infoValue);
			v.setTag(row);
		}
		InfoRow row = (InfoRow) v.getTag();

		// Признак строки - "ключ|значение"

		String[] params = str.split("\\|");
		// One segment, as with "Note" or "Note|" (split drops trailing empty parts), gives a title
		// with an empty value; otherwise "Fare|a|120" shows "Fare:" and "120", and middle segments
		// are skipped.
		if (params.length == 1) {
			row.titleView.setText(Html.fromHtml(params[0]));
			row.valueView.setText(Html.fromHtml(""));
		}
		else {
			row.titleView.setText(Html.fromHtml(params[0] + ":"));
			row.valueView.setText(Html.fromHtml(params[params.length-1]));
		}
		return v;
	}
}
