/*
 * Backs a list view with CityItem entries, holding the caller's list itself rather than a copy, so
 * its current contents are read on each call.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter showing each CityItem's name in a single-line text row.
 */
public class TariffListAdapter extends BaseAdapter
{
	List<CityItem> items;
	final Activity activity;

	public TariffListAdapter(Context context, List<CityItem> items)
	{
		this.activity = (Activity)context;
		this.items = items;
	}

	@Override
	public int getCount()
	{
		return this.items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		CityItem item = this.items.get(position);
		if (view == null)
		{
			// Inflated with a null parent, so the row's layout parameters from XML are not
			// applied.
			view = this.activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
			// The TextView is stored as the tag so recycled views skip findViewById.
			view.setTag(view.findViewById(android.R.id.text1));
		}
		TextView textView = (TextView)view.getTag();
		textView.setText(item.name);
		return view;
	}

}
