/*
 * Shows the current order's chat messages in a list view. reload copies the messages held in
 * TaxiApplication.orderState.messagesById, sorts them by ascending id and notifies the view; the
 * constructor calls it once, and later changes appear only after another reload. getView fills
 * each row with sender, formatted time and text, picks the bubble background from the mine flag,
 * and colours the three texts from theme attributes.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources.Theme;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.braladex.taxi.R;

public class ChatAdapter extends BaseAdapter
{
	List<ChatMessage> items = new ArrayList<ChatMessage>();
	final Activity activity;

	public ChatAdapter(Context context)
	{
		// The context must be an Activity, which supplies the layout inflater and the theme; any
		// other context throws ClassCastException here.
		activity = (Activity)context;
		reload();
	}

	class IdComparator implements Comparator<ChatMessage> 
	{
	    public int compare(ChatMessage message1, ChatMessage message2)
	    {
	        // Sorts by ascending id: for ids 7 and 3 the result is 4, so 3 comes first.
	        return message1.id - message2.id;
	    }
	}
	
	private int resolveThemeColor(int id)
	{
		TypedValue typedValue = new TypedValue();
		Theme theme = activity.getTheme();
		// Resolves the attribute with references followed and returns its data, which for a colour
		// attribute is the colour value.
		theme.resolveAttribute(id, typedValue, true);
		return typedValue.data;
	}
	
	/**
	 * Times from today show as HH:mm; other days of this year get a "dd MMM" prefix; other years
	 * show "dd MMM", then the year, then HH:mm.
	 */
	private String formatTime(long time)
	{
		Calendar cTime = Calendar.getInstance();
		cTime.setTimeInMillis(time);
		Calendar cCurrent = Calendar.getInstance();
		cCurrent.setTimeInMillis(System.currentTimeMillis());		
		String hhmm = (new SimpleDateFormat("HH:mm")).format(cTime.getTime());
		// The day of year only counts together with the year check, so the same day in another
		// year still gets the full form.
		boolean bData = cTime.get(Calendar.DAY_OF_YEAR) == cCurrent.get(Calendar.DAY_OF_YEAR);
		boolean bYear = cTime.get(Calendar.YEAR) == cCurrent.get(Calendar.YEAR);
		if (!bYear) hhmm = String.format("%d %s", cTime.get(Calendar.YEAR), hhmm);
		if (!(bData && bYear))
			hhmm = String.format("%s %s", (new SimpleDateFormat("dd MMM")).format(cTime.getTime()), hhmm);
		return hhmm;
	}
	
	/**
	 * Linear search over the sorted items; -1 when no message has the id.
	 */
	public int indexOfId(int id)
	{
		for (int i = 0; i < items.size(); ++i)
			if (items.get(i).id == id)
				return i;
		return -1;
	}
	
	public void reload()
	{
		items.clear();
		
		// Copies the map's values so sorting leaves the shared map as it is.
		ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>(TaxiApplication.orderState.messagesById.values());
		Collections.sort(messages, new IdComparator());
		for (ChatMessage message : messages)
			items.add(message);
		
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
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
		ChatMessage item = items.get(position);
		if (view == null)
			view = activity.getLayoutInflater().inflate(R.layout.chatItem, parent, false);
		
		RelativeLayout bubbleLayout = (RelativeLayout)view.findViewById(R.id.chatBubble);
		if (item.mine)
			bubbleLayout.setBackgroundResource(R.drawable.chatBubbleMine); 
		else
			bubbleLayout.setBackgroundResource(R.drawable.chatBubbleOther);
		
		TextView textViewName = (TextView)view.findViewById(R.id.chatSender);
		TextView textViewTime = (TextView)view.findViewById(R.id.chatTime);
		TextView textViewText = (TextView)view.findViewById(R.id.chatText);
		textViewName.setText(item.sender);
		textViewTime.setText(formatTime(item.time));
		textViewText.setText(item.text);
		textViewName.setTextColor(resolveThemeColor(R.attr.chatSenderColor));
		textViewTime.setTextColor(resolveThemeColor(R.attr.chatTimeColor));
		textViewText.setTextColor(resolveThemeColor(R.attr.chatTextColor));
		
		return view;
	}

}
