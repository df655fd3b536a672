/*
 * Shows tariffs as radio rows followed by one footer row with a message. The choice lives in each
 * tariff's enabled flag: checking a radio button sets enabled only on that tariff and refreshes
 * the list. selectedIndex and selectedOption read back the first enabled tariff.
 */
package app.net;

import app.core.Tariff;
import app.core.TaxiApplication;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.braladex.taxi.R;

import java.util.ArrayList;

public class RadioListAdapter  extends BaseAdapter {

	static class RadioRow {
		protected TextView titleView;
		protected TextView zonesView;
		protected TextView priceView;
		protected RadioButton radioButton;
	}

	final ArrayList<Tariff> options;
	final Activity activity;
	String footerText;

	public RadioListAdapter(Context context, ArrayList<Tariff> options, String footer) {
		this.activity = (Activity) context;
		this.options = options;
		this.footerText = footer;
	}

	/**
	 * Номер выбранного варианта или -1
	 */
	public int selectedIndex() {
		// Returns the num field of the first enabled tariff, not its position in the list.
		for (int i=0; i< options.size(); i++)
			if (options.get(i).enabled)
				return options.get(i).num;
		return -1;
	}

	public Tariff selectedOption () {
		for (int i=0; i< options.size(); i++)
			if (options.get(i).enabled)
				return options.get(i);
		return null;
	}

	@Override
	public int getCount() {
		// +1 для сообщения
		return options.size() + 1;
	}

	@Override
	public Object getItem(int i) {
		// Only positions below options.size() have an item; the footer position has none.
		return options.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		if (v == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			v = inflater.inflate(R.layout.tariffListItem, null);
			final RadioRow holder = new RadioRow();
			holder.titleView = (TextView) v.findViewById(R.id.tariffName);
			holder.zonesView = (TextView) v.findViewById(R.id.tariffZones);
			holder.priceView = (TextView) v.findViewById(R.id.tariffCost);
			holder.radioButton = (RadioButton) v.findViewById(R.id.tariffRadio);
			holder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					// The footer row's radio has a null tag, and unchecked events are ignored, so
					// only a newly checked tariff row changes the flags.
					if (!(compoundButton.getTag() instanceof Integer))
						return;
					int checked = (Integer) compoundButton.getTag();
					if (!compoundButton.isChecked())
						return;
					for (int i=0; i<options.size(); i++)
						options.get(i).enabled = i == checked;
					notifyDataSetChanged();
				}
			});
			v.setTag(holder);
			//to cover item clicks and delegate to radio button
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Tapping anywhere on a tariff row checks its radio; the footer hides its
					// radio, so taps on the footer do nothing.
					if (holder.radioButton.getVisibility() == View.VISIBLE)
						holder.radioButton.setChecked(true);
				}
			});
		}
		RadioRow holder = (RadioRow) v.getTag();

		if (position < options.size()) {
			//  Варианты в качестве радио кнопок
			Tariff o = options.get(position);
			holder.titleView.setText(o.name);
			holder.zonesView.setText(o.getZones());
			holder.priceView.setVisibility(View.VISIBLE);
			holder.priceView.setText(TaxiApplication.formatMoney(o.cost));
			holder.radioButton.setVisibility(View.VISIBLE);
			// The tag is set before setChecked so that any listener call it triggers reads this
			// row's position; a recycled view may still be checked from another tariff, and this
			// brings it in line with the current tariff's flag.
			holder.radioButton.setTag(position);
			if (holder.radioButton.isChecked() != o.enabled)
				holder.radioButton.setChecked(o.enabled);
		}
		else {
			// Текст сообщения
			String txt = TextUtils.isEmpty(footerText) ? "" : footerText.replace("\n", "<br/>");
			holder.titleView.setText(Html.fromHtml(txt));
			holder.zonesView.setText("");
			holder.priceView.setVisibility(View.GONE);
			holder.radioButton.setTag(null);
			holder.radioButton.setVisibility(View.GONE);
		}
		return v;
	}

}
