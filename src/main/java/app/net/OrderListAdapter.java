/*
 * Builds the list rows for orders of type City, taking them from the shared order state on each
 * reload. reload walks the chosen list and has bindRow reuse or append a row per index and compute
 * its price and extra text. fillRow decides the header, title and footer, and surplus rows are
 * then dropped. getView binds a row to a recycled view through a RowHolder and sets every text,
 * color and visibility each time, so no state carries over between orders.
 */
package app.net;

import app.core.City;
import app.core.TaxiApplication;
import app.download.DrawableCache;
import app.download.ThemeColorCache;
import com.braladex.taxi.activity.TaxiBaseActivity;
import com.braladex.taxi.R;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * City list for either the region orders or the driver's orders, chosen once by regionMode.
 */
public class OrderListAdapter extends BaseAdapter {

	final Activity activity;
	/**
	 * True selects the driverOrders list in reload; false selects orderList.
	 */
	final boolean regionMode;

	static class OrderRow {
		City order;
		String header;
		String title;
		String extra;
		String footer;
		String price;
	}

	/**
	 * Rows are reused by index across reloads, so every field must be overwritten when a row is
	 * rebound.
	 */
	final ArrayList<OrderRow> rows = new ArrayList<OrderRow>();

	public OrderListAdapter(Context context, boolean regionMode) {
		this.activity = (Activity) context;
		this.regionMode = regionMode;
	}

	/**
	 * Reuses the row at index i when it exists, else appends one; reload passes i in ascending
	 * order from 0, so i never exceeds the current size.
	 */
	private OrderRow bindRow(int i, City order) {
		OrderRow row;
		if (i >= rows.size()) {
			row = new OrderRow();
			rows.add(row);
		}
		else
			row = rows.get(i);
		fillRow(row, order);
		row.order = order;

		// For service type 14 with priceIn 0 the price is hidden. Otherwise a positive priceIn
		// shows the total and the currency symbol, so a total of 350 with symbol S gives "350 S",
		// while zero or less shows "По тарифу".
		if (order.isPriceVisible()) {
			if (order.serviceType == 14 && order.priceIn == 0)
				row.price = null;
			else {
				row.price = order.priceIn > 0 ? String.valueOf(order.getTotalPrice()) + " " + TaxiApplication.orderState.currencySymbol : "По тарифу";
			}
		}
		else
			row.price = null;

		// extra is cleared when absent, so a reused row never keeps the previous order's extra text.
		row.extra = order.hasExtra() ? order.getExtraPriceLabel() : null;

		return row;

	}

	/**
	 * Prefixes the start address with addressPrefix when one is set, so "Gate 2" and "Main St 5"
	 * give "Gate 2 Main St 5".
	 */
	private void fillRow(OrderRow row, City order) {
		String addr = order.getStartPointText();
		if (!TextUtils.isEmpty(order.addressPrefix)) {
			addr = order.addressPrefix + " " + addr;
		}

		// The header is reset first so that a reused row shows a header only for timed orders.
		row.header = "";
		if (order.serviceType == 14) {
			// Service type 14 falls back to the formatted title when there is no start point text.
			row.title = TextUtils.isEmpty(order.getStartPointText()) ? order.getFormattedTitle() : addr;
		}
		else if (order.hasTime) {
			row.header = order.getRequestTime();
			row.title = addr;
		}
		else {
			row.title = addr;
		}
		row.footer = order.getRouteSummary();
	}

	public void reload() {
		ArrayList<City> list;
		if (regionMode)
			list = TaxiApplication.orderState.driverOrders;
		else
			list = TaxiApplication.orderState.orderList;

		// With 5 old rows and 3 orders, rows 0 to 2 are rebound and the loop below removes index 3
		// twice, leaving 3; a null list clears all rows.
		int i = 0;
		if (list != null)
			for (City order : list) {
				bindRow(i, order);
				i++;
			}

		while (i < rows.size()) {
			rows.remove(i);
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int i) {
		return rows.get(i).order;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		OrderRow row = rows.get(position);
		if (v == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			v = inflater.inflate(R.layout.orderListItem, null);
			RowHolder holder = new RowHolder();
			holder.rootView = v;
			holder.headerView = (TextView) v.findViewById(R.id.orderHeader);
			holder.titleView = (TextView) v.findViewById(R.id.orderTitle);
			holder.footerView = (TextView) v.findViewById(R.id.orderFooter);
			holder.extraView = (TextView) v.findViewById(R.id.orderExtra);
			holder.distanceView = (TextView) v.findViewById(R.id.orderDistance);
			holder.priceView = (TextView) v.findViewById(R.id.orderPrice);
			holder.commissionView = (TextView) v.findViewById(R.id.orderCommission);

			holder.subtitleView = (TextView) v.findViewById(R.id.orderNote);

			holder.mainIcon = (ImageView) v.findViewById(R.id.orderMainIcon);
			holder.flagIcon = (ImageView) v.findViewById(R.id.orderFlagIcon);
			holder.extraIcon = (ImageView) v.findViewById(R.id.orderExtraIcon);

			v.setTag(holder);
		}
		RowHolder tag = (RowHolder) v.getTag();

		if (TextUtils.isEmpty(row.header)) {
			tag.headerView.setVisibility(View.GONE);
			tag.headerView.setText("");
		}
		else {
			tag.headerView.setVisibility(View.VISIBLE);
			tag.headerView.setText(row.header);

			// Выделение красным просроченного времени
			boolean outdated = row.order.pickupTime < TaxiApplication.orderState.getLocalTime();
			// A header that is not outdated gets the theme text color back, since a recycled view
			// may still carry the red from an earlier row.
			tag.headerView.setTextColor(outdated ? Color.rgb(200, 0, 0) : ThemeColorCache.getCachedThemeColor(android.R.attr.textColor));
		}

		tag.titleView.setText(row.title);
		tag.extraView.setText(row.extra);

		TaxiBaseActivity.showDistance(tag.distanceView, row.order);

		tag.footerView.setText(row.footer);
		tag.footerView.setTextColor(ThemeColorCache.getCachedThemeColor(android.R.attr.textColor));

		if (TextUtils.isEmpty(row.order.comment))
			tag.subtitleView.setVisibility(View.GONE);
		else {
			tag.subtitleView.setVisibility(View.VISIBLE);
			tag.subtitleView.setText(row.order.comment);
		}

		// Цена или тариф
		if (TextUtils.isEmpty(row.price))
			tag.priceView.setVisibility(View.GONE);
		else {
			tag.priceView.setVisibility(View.VISIBLE);
			tag.priceView.setText(row.price);
		}

		// Комиссия
		if (row.order.commission > 0) {
			tag.commissionView.setVisibility(View.VISIBLE);
			tag.commissionView.setText(String.format("Комиссия %d %s", row.order.commission, TaxiApplication.orderState.currencySymbol));
		}
		else
			tag.commissionView.setVisibility(View.GONE);

		// Icon drawables are tinted from theme attributes on each bind; the icons show only when
		// mainMark is nonzero or flagCount is positive.
		tag.mainIcon.setVisibility(row.order.mainMark != 0 ? View.VISIBLE : View.GONE);
		tag.mainIcon.setImageDrawable(
				DrawableCache.getTintedDrawable(R.drawable.mainIcon, ThemeColorCache.getCachedThemeColor(R.attr.mainIconColor))
		);

		tag.flagIcon.setVisibility(row.order.flagCount > 0 ? View.VISIBLE : View.GONE);
		tag.flagIcon.setImageDrawable(
				DrawableCache.getTintedDrawable(R.drawable.flagIcon, ThemeColorCache.getCachedThemeColor(R.attr.flagIconColor))
		);

		if (TextUtils.isEmpty(row.order.iconName))
			tag.extraIcon.setVisibility(View.GONE);
		else {
			tag.extraIcon.setVisibility(View.VISIBLE);
			tag.extraIcon.setImageDrawable(row.order.getTariffDrawable(activity));
		}

		return v;
	}

	static class RowHolder {
		protected View rootView;
		protected TextView headerView;
		protected TextView titleView;
		protected TextView footerView;
		protected TextView extraView;
		protected TextView distanceView;
		protected TextView priceView;
		protected TextView commissionView;
		protected TextView subtitleView;

		protected ImageView mainIcon;
		protected ImageView flagIcon;
		protected ImageView extraIcon;
	}

}
