/*
 * Shows a fixed menu of three relation options and opens the matching screen when one is tapped.
 */
package com.braladex.taxi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.braladex.taxi.R;

import java.util.ArrayList;

public class MyRelations extends MenuActivity implements AdapterView.OnItemClickListener {
	private ListView listView;
	ArrayList<String> options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order of adds sets the row positions, which onItemClick maps back to these labels.
		options = new ArrayList<>();
		options.add("Привлечь клиента");
		options.add("Привлечь водителя");
		options.add("Статистика");

		setContentView(R.layout.list_screen);
		listView = (ListView) findViewById(R.id.list);

		ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
				R.layout.list_item, options);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (position >= 0 && position < options.size()) {
			// The label is compared by reference with the same literals added in onCreate, which
			// match because Java interns string literals; changing a label means changing it in
			// both places.
			final String typ = options.get(position);
			if (typ == "Привлечь клиента")
				startActivity(new Intent(this, AddMyRelation.class));
			else if (typ == "Привлечь водителя")
				startActivity(new Intent(this, AddMyRelationDriver.class));
			else if (typ == "Статистика")
				startActivity(new Intent(this, MyRelationStatistics.class));
		}
	}
}
