/*
 * Feeds a list of Address objects to a list view, one single-line row per item showing its full
 * address; findByName matches against that same text.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class NamedItemAdapter extends BaseAdapter
{
	List<Address> items;
	final Activity activity;

	public NamedItemAdapter(Context context, List<Address> items)
	{
		// The context must be an Activity; the list is held by reference, not copied.
		activity = (Activity)context;
		this.items = items;
	}

	/**
	 * Case-insensitive linear scan returning the first match, or null; name must not be null
	 * because equalsIgnoreCase is called on it.
	 */
	public Address findByName(String name)
	{
		for (Address item : items)
			if (name.equalsIgnoreCase(item.getFullAddress()))
				return item;
		return null;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int index)
	{
		return items.get(index);
	}

	@Override
	public long getItemId(int index)
	{
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int index, View view, ViewGroup parent)
	{
		Address item = items.get(index);
		if (view == null)
		{
			view = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
			// The row's TextView is stored as the tag so recycled views skip findViewById.
			view.setTag(view.findViewById(android.R.id.text1));
		}
		TextView textView = (TextView)view.getTag();
		textView.setText(item.getFullAddress());
		return view;
	}

}
