/*
 * Lets the driver invite another driver by name and phone, and explains the bonus for that
 * driver's orders. OK sends the pair through AppUtils.Commands.addDriver, and a server Event with
 * code 60 brings up a confirmation dialog and closes the screen. The explanation uses the driver
 * bonus amount and day count from AppUtils.Config.
 */
package com.braladex.taxi.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.braladex.taxi.AppUtils;
import app.core.DriverState;
import com.braladex.taxi.messages.Event;
import app.util.Dialogs;
import app.util.AddressFormat;

import com.braladex.taxi.R;

public class AddMyRelationDriver extends MenuActivity {
	EditText nameEdit;
	EditText phoneEdit;
	TextView infoText;
	
	
	public void OnOkButtonClick(View view) {
		try {
			String name = nameEdit.getText().toString();
			String phone = phoneEdit.getText().toString();
			// Only the name is required; an empty name returns without a message, while an empty
			// phone is still sent.
			if (TextUtils.isEmpty(name)) return;
			AppUtils.Commands.addDriver(name, phone);
		} catch (Exception e) {
			// Errors raised while sending appear in an error dialog rather than being thrown from
			// the handler.
			Dialogs.showError(e.getLocalizedMessage());
		}
	}
	
	
	@Override
	@SuppressLint("DefaultLocale")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_my_relation_driver);
		
		nameEdit = (EditText)findViewById(R.id.nameEdit);
		phoneEdit = (EditText)findViewById(R.id.phoneEdit);
		Button okButton = (Button)findViewById(R.id.okButton);
		infoText = (TextView)findViewById(R.id.infoText);
		
		String infoTemplate = "За каждый заказ, выполненный приглашённым Вами водителем, Вам будет начислено "
				+ "<b><font color=\"#0099CC\">%d</font></b> %s</b>, если заказ выполнен в течение %d %s после приглашения.";
				
		// The two %d slots need integral driverBonusAmount and driverBonusDays values, or
		// String.format throws; each count is passed to AddressFormat.pluralize with its word
		// forms.
		String info = String.format(infoTemplate,
				AppUtils.Config.driverBonusAmount, 
				AddressFormat.pluralize(AppUtils.Config.driverBonusAmount, DriverState.bashWordForms), 
				AppUtils.Config.driverBonusDays, 
				AddressFormat.pluralize(AppUtils.Config.driverBonusDays, "дня", "дней", "дней"));
		
		infoText.setText(Html.fromHtml(info));
	}
	
	@Override
	public void onServerMessage(Event e) {
		super.onServerMessage(e);
		
		// The base class handles the message first, and any code other than 60 is ignored here.
		switch (e.code) {
		case 60:
			Dialogs.showMessage("Водитель успешно добавлен. За выполненные заказы данным водителем Вам будут начисляться Баши.");
			onBackPressed();
			break;
		}
	} 
}
