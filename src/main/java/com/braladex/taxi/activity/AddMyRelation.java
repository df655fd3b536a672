/*
 * Lets the driver register an invited client by name and phone, and explains the bonus for that
 * client's trips. OK sends the pair through AppUtils.Commands.addClient, and the screen closes
 * when the server answers with an Event of code 59 or 60. onCreate builds the HTML explanation
 * from the bonus amount and day count in AppUtils.Config.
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

public class AddMyRelation extends MenuActivity {
	EditText nameEdit;
	EditText phoneEdit;
	TextView infoText;
	
	
	public void OnOkButtonClick(View view) {
		try {
			String name = nameEdit.getText().toString();
			String phone = phoneEdit.getText().toString();
			// An empty name returns with no feedback; the phone is not checked and may be sent
			// empty.
			if (TextUtils.isEmpty(name)) return;	
			AppUtils.Commands.addClient(name, phone);
		} catch (Exception e) {
			// Any failure while sending is shown in an error dialog instead of escaping the click
			// handler.
			Dialogs.showError(e.getLocalizedMessage());
		}
	}

	@Override
	@SuppressLint("DefaultLocale")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_my_relation);
		
		nameEdit = (EditText)findViewById(R.id.nameEdit);
		Button okButton = (Button)findViewById(R.id.okButton);
		phoneEdit = (EditText)findViewById(R.id.phoneEdit);
		infoText = (TextView)findViewById(R.id.infoText);
		
		
		// Both %d slots need clientBonusAmount and clientBonusDays to be integral, or
		// String.format throws IllegalFormatConversionException; the format uses the default
		// locale, which the DefaultLocale suppression covers.
		String infoTemplate = "Приглашенный Вами клиент получает приоритет при подаче автомобиля. "
				+ "При этом за каждую поездку данного клиента Вам будет начисленно <b><font color=\"#0099CC\">%d</font></b> %s"
				+ ", если поездка выполнена в течение %d %s после приглашения.";
		
		// Each count goes to AddressFormat.pluralize with its own word forms:
		// DriverState.bashWordForms for the bonus unit and three literal forms for days.
		String info = String.format(infoTemplate, AppUtils.Config.clientBonusAmount, 
				AddressFormat.pluralize(AppUtils.Config.clientBonusAmount, DriverState.bashWordForms), AppUtils.Config.clientBonusDays, 
				AddressFormat.pluralize(AppUtils.Config.clientBonusDays, "дня", "дней", "дней"));
		
		infoText.setText(Html.fromHtml(info));
	}
	  
	@Override
	public void onServerMessage(Event e) {
		// The base handler runs first; here only codes 59 and 60 are handled, and both close the
		// screen after their dialog.
		super.onServerMessage(e);
		switch (e.code) {
		case 60:
			Dialogs.showMessage("");
			onBackPressed();
			break;
		case 59:
			Dialogs.showMessage("Клиент успешно добавлен. За поездки данного клиента Вам будут начисляться Баши.");
			onBackPressed();
			break;
		}
	}

}
