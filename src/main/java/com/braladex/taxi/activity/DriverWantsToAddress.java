/*
 * Lets a driver pick a destination address, send it through Commands, and keep a short history of
 * recent addresses for the active tariff. onCreate opens the AddressDatabase and loads street
 * names and saved addresses. updateView then shows one of two things: the entry form with the
 * recent-address list when Config.wantedAddress is empty, or the current address with a reset
 * button. Tapping the street field opens SelectStreet, and onActivityResult fills in the chosen
 * street; tapping a list row copies a saved address into the fields. Bus events drive the rest:
 * type 54 stores the typed address and redraws, type 9 only redraws.
 */
package com.braladex.taxi.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.braladex.taxi.R;
import app.core.AddressDatabase;
import app.core.SavedAddress;
import app.core.NamedItem;
import static com.braladex.taxi.AppUtils.Commands;
import static com.braladex.taxi.AppUtils.Config;
import com.braladex.taxi.events.Event;
import app.util.Dialogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DriverWantsToAddress extends MenuActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	ListView streetList;
	TextView streetView, houseView, nameView, labelView, currentAddressView;
	Button confirmButton;
	AddressDatabase addressStore;
	/**
	 * Street names keyed by street id; formatAddress and selectStreet look up labels here.
	 */
	SparseArray<NamedItem> streets;
	/**
	 * Saved addresses for the active tariff, sorted newest first by sortByTime and cut to three
	 * when saveAddress adds a new entry.
	 */
	ArrayList<SavedAddress> addresses;

	/**
	 * Street id and house number that identify an address, with an optional name; onClick sends
	 * the same street;house;name text that the String constructor parses back from
	 * Config.wantedAddress.
	 */
	class AddressKey {
		public int streetId, house;
		public String name;

		public AddressKey(int streetId, int house) {
			this.streetId = streetId;
			this.house = house;
		}

		/**
		 * Parses "streetId;house;name", e.g. "12;5;Home" gives 12, 5 and "Home"; missing parts
		 * become -1, -1 and "", and a non-numeric id or house throws NumberFormatException.
		 */
		public AddressKey(String text) {
			final String[] parts = text.split(";");
			streetId = (parts.length > 0) ? Integer.parseInt(parts[0]) : -1;
			house = (parts.length > 1) ? Integer.parseInt(parts[1]) : -1;
			name = (parts.length > 2) ? parts[2] : "";
		}
	}

	/**
	 * Reads both tables for the active tariff id; a failure is only logged, and the fields keep
	 * whatever they held before.
	 */
	private void loadData() {
		try {
			streets = addressStore.loadStreets(Config.activeTariff.id);
			addresses = addressStore.loadAddresses(Config.activeTariff.id);
		} catch (Exception e) {
			Dialogs.log(e.getMessage());
		}
	}

	private void sortByTime() {
		Collections.sort(addresses, new Comparator<SavedAddress>() {
			@Override
			public int compare(SavedAddress a, SavedAddress b) {
				// Negating the comparison sorts in descending order, so usedAt 200 comes before
				// 100 and the most recently used address is first.
				return -Long.valueOf(a.usedAt).compareTo(Long.valueOf(b.usedAt));
			}
		});
	}

	/**
	 * Sorts before building the rows so that row positions match indices in addresses, which
	 * onItemClick relies on.
	 */
	private void refreshList() {
		// update adapter
		sortByTime();
		ArrayList<String> arr = new ArrayList<>();
		for (SavedAddress addr : addresses)
			arr.add(formatAddress(addr));
		String[] labels = arr.toArray(new String[arr.size()]);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
				R.layout.list_item, labels);
		streetList.setAdapter(adapter);
		streetList.setOnItemClickListener(this);
		setListViewHeight(streetList);
	}

	private void updateView() {
		// An empty wanted address means none is set, so the entry form is shown; otherwise only
		// the current address and a reset button are shown.
		if (TextUtils.isEmpty(Config.wantedAddress)) {
			streetView.setVisibility(View.VISIBLE);
			houseView.setVisibility(View.VISIBLE);
			final AddressKey key = readCurrentKey();
			// The name field is shown only when the typed street and house match a saved address;
			// otherwise it is emptied, so that an old name is not saved for another address.
			final boolean saved = key != null && findAddress(key) != null;
			nameView.setVisibility(saved ? View.VISIBLE : View.GONE);
			if (!saved) nameView.setText("");
			confirmButton.setText(getString(R.string.set_address));
			streetList.setVisibility(View.VISIBLE);
			currentAddressView.setVisibility(View.GONE);
			labelView.setText("Адрес:");
			refreshList();
		} else {
			confirmButton.setText(getString(R.string.reset_address));
			streetView.setVisibility(View.GONE);
			houseView.setVisibility(View.GONE);
			nameView.setVisibility(View.GONE);
			streetList.setVisibility(View.GONE);

			labelView.setText("Текущий адрес:");
			AddressKey key = new AddressKey(Config.wantedAddress);
			SavedAddress addr = findAddress(key);
			// The stored address may not be in the history, so a temporary SavedAddress with just
			// the street and house is built to format it.
			if (addr == null) {
				addr = new SavedAddress();
				addr.streetId = key.streetId;
				addr.houseNum = key.house;
			}
			currentAddressView.setText(formatAddress(addr));
			currentAddressView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sizes the list to fit all its rows: padding, plus each row's measured height, plus one
	 * divider between each pair. For example, three 40 px rows with 2 px dividers and no padding
	 * give 120 + 2*2 = 124.
	 */
	public static void setListViewHeight(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) return;


		int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();

		for (int index = 0; index < listAdapter.getCount(); index++) {
			View listItem = listAdapter.getView(index, null, listView);
			// Wrap-content params are set on ViewGroup rows so that measure(0, 0), an unspecified
			// spec in both directions, gives their natural height.
			if (listItem instanceof ViewGroup)
				listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	private String formatAddress(SavedAddress sa) {
		final NamedItem s = streets.get(sa.streetId);
		// Shows "label house" or, with a name, "name (label house)", e.g. "Home (Lenina 5)"; an id
		// missing from streets yields a fixed placeholder text.
		return (s != null) ? ((TextUtils.isEmpty(sa.description)) ? (s.label + " " + sa.houseNum) : (sa.description + " (" + s.label + " " + sa.houseNum + ")")) : "УЛИЦА УДАЛЕНА";
	}

	/**
	 * Returns null when the street tag is not an Integer or the house text is not a whole number;
	 * an unselected street keeps tag -1 and still yields a key.
	 */
	AddressKey readCurrentKey() {
		try {
			final int streetId = (Integer) streetView.getTag();
			final int house = Integer.parseInt(houseView.getText().toString());
			return new AddressKey(streetId, house);
		} catch (Exception e) {
			return null;
		}
	}

	void fillFromAddress(SavedAddress sa) {
		selectStreet(sa.streetId);
		houseView.setText(Integer.toString(sa.houseNum));
		nameView.setText(sa.description);
	}

	/**
	 * Keeps the tag in step with the text: an unknown id clears both, so the tag is -1 whenever no
	 * street is shown.
	 */
	void selectStreet(int streetId) {
		final NamedItem s = streets.get(streetId);
		if (s == null) {
			streetView.setText("");
			streetView.setTag(-1);
		} else {
			streetView.setText(s.label);
			streetView.setTag(streetId);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null) return; // Do nothing
		switch (resultCode) {
			case Activity.RESULT_OK:
				// Only a positive street id is applied, so a result without the extra (default -1)
				// leaves the field unchanged; the request code is not checked.
				final int streetId = data.getIntExtra("streetId", -1);
				if (streetId > 0)
					selectStreet(streetId);
				break;
		}

	}

	@Override
	public void onClick(View view) {
		// With an address already set, the button acts as a reset and sends an empty address;
		// otherwise it sends street;house;name.
		if (!TextUtils.isEmpty(Config.wantedAddress)) {
			Commands.sendWantedAddress("");
		} else {
			AddressKey ak = readCurrentKey();
			if (ak == null) {
				Dialogs.show(this, getString(R.string.error_title), "Адрес задан неверно");
				return;

			}
			Commands.sendWantedAddress(ak.streetId + ";" + ak.house + ";" + nameView.getText());
		}
		// Asks for the driver state after either command is sent.
		Commands.requestDriverState(false);
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		setContentView(R.layout.driver_wants_to_address);
		streetList = (ListView) findViewById(R.id.list);
		streetView = (TextView) findViewById(R.id.street);
		// Starting with tag -1 lets the Integer cast in readCurrentKey and onSaveInstanceState
		// work before any street is chosen.
		streetView.setTag(-1);
		houseView = (TextView) findViewById(R.id.house);
		nameView = (TextView) findViewById(R.id.address_name);
		confirmButton = (Button) findViewById(R.id.confirm_button);
		labelView = (TextView) findViewById(R.id.address_label);
		currentAddressView = (TextView) findViewById(R.id.current_address);

		confirmButton.setOnClickListener(this);
		streetView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(DriverWantsToAddress.this, SelectStreet.class);
				// Request code 1 is ignored by onActivityResult, which reads only the result code
				// and the streetId extra.
				startActivityForResult(i, 1);
			}
		});

		addressStore = new AddressDatabase(this);
		loadData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (addressStore != null) {
			addressStore.close();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// Positions map straight to addresses because refreshList built the rows from the same
		// sorted list; the name field is shown because the picked address is a saved one.
		if (i >= 0 && i < addresses.size()) {
			fillFromAddress(addresses.get(i));
			nameView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		selectStreet(savedInstanceState.getInt("StreetId"));
		houseView.setText(savedInstanceState.getString("House"));
		nameView.setText(savedInstanceState.getString("Name"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sizes the list from its current adapter before updateView may rebuild it.
		setListViewHeight(streetList);
		updateView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves street id, house and name so onRestoreInstanceState can refill the form;
		// selectStreet clears an id that is no longer in streets.
		outState.putInt("StreetId", (Integer) streetView.getTag());
		outState.putString("House", houseView.getText().toString());
		outState.putString("Name", nameView.getText().toString());
	}

	@Override
	public void onBusEvent(Event e) {
		super.onBusEvent(e);
		switch (e.type) {
			// Type 9 only redraws; type 54 first stores the typed address in the history and then
			// redraws; type 41 closes the screen.
			case 9:
				updateView();
				break;
			case 54: {
				saveAddress();
				updateView();
				break;
			}
			case 41:
				onBackPressed();
				break;
		}
	}

	/**
	 * A matching entry gets a new timestamp and the typed name. A new address is added, sorted to
	 * the front and the list cut to three, so with three already saved the least recently used one
	 * is dropped. The result is written for the active tariff and the list redrawn; any exception,
	 * including one from a null key, is only logged.
	 */
	void saveAddress() {
		try {
			AddressKey ak = readCurrentKey();
			SavedAddress sa = findAddress(ak);
			if (sa != null) {
				sa.usedAt = System.currentTimeMillis();
				sa.description = nameView.getText().toString();
			} else {
				sa = new SavedAddress();
				sa.streetId = ak.streetId;
				sa.houseNum = ak.house;
				sa.usedAt = System.currentTimeMillis();
				addresses.add(sa);
				sortByTime();
				while (addresses.size()>3)
					addresses.remove(addresses.size()-1);
			}
			addressStore.saveAddresses(Config.activeTariff.id, addresses);
			refreshList();
		} catch (Exception e) {
			Dialogs.log(e.getMessage());
		}
	}

	/**
	 * Linear search for the first entry with the same street id and house number; the name is not
	 * compared.
	 */
	SavedAddress findAddress(AddressKey ak) {
		for (SavedAddress sa : addresses)
			if (sa.streetId == ak.streetId && sa.houseNum == ak.house)
				return sa;
		return null;
	}

}
