/*
 * Lets a driver choose and buy either an unlimited or a discount tariff, selected by an int extra
 * (1 or 2). loadTariffInfo reads the matching XML list from shared order state and parses its
 * Unlimit children into Tariff rows for a radio list. It skips the rebuild when the XML is
 * unchanged. onResume asks the order manager to refresh the lists, and replies of type 1 or 9
 * reload the list. Buying disables the button until a type 85 node reaches matches, and visit then
 * confirms the purchase.
 */
package com.braladex.taxi.activity;

import app.core.Tariff;
import app.core.TaxiApplication;

import app.net.RadioListAdapter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import app.messages.BaseNode;

import com.google.android.material.button.MaterialButton;

import com.braladex.taxi.R;

import app.util.Dialogs;

import app.xml.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class DriverUnlimit extends TaxiBaseActivity {
	
	RadioListAdapter adapter;
	int unlimitType;
	MaterialButton actionButton;
	
	@Override
	@SuppressLint("DefaultLocale")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_driver_unlimit);
		actionButton = (MaterialButton)findViewById(R.id.ok_button);
		
		// With the default 0, loadTariffInfo still sets the button label but returns at the
		// default case without building a list.
		unlimitType = getIntent().getIntExtra(getString(R.string.extra_unlimit_kind), 0);
		loadTariffInfo(true);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		TaxiApplication.orderManager.requestSession();
	}

	@Override
	public boolean matches(BaseNode node) {
		// 85: tariff purchase
		if (node.type == 85)
		{
			actionButton.setEnabled(true);
		}
		return super.matches(node);
	}
	/* Открыть подключение услуги */
	public void OnOkButtonClick(View view)
	{
		try {
			// A negative selectedIndex means no row is chosen. When a rest timer exists, a
			// confirmation dialog runs purchaseTariff only if the user accepts.
			if(adapter != null && adapter.selectedIndex() >= 0)
			{
				if(TaxiApplication.orderState.unlimitParams != null)
				{
					Dialogs.showConfirm(DriverUnlimit.this, unlimitType == 1 ? "Покупка безлимита" : "Покупка скидочного тарифа",
							String.format("У Вас ещё действует %s. Вы действительно хотите купить новый?",
									TaxiApplication.orderState.unlimitParams.type == 1 ? "безлимит" : "скидочный тариф"),
							new Runnable() {
								@Override
								public void run() {
									purchaseTariff();
								}
							}, null);
				}
				else
					purchaseTariff();
			}
			else 
				TaxiApplication.showMessage("Выберите "+ (unlimitType == 1 ? "безлимит" : "скидочный тариф"));
		} catch (Exception e) {
			Dialogs.showError(e.getLocalizedMessage());
		}
	}

	public void purchaseTariff() {
        // The button stays disabled while a purchase is pending; matches re-enables it when a type
        // 85 node arrives.
        actionButton.setEnabled(false);
		// The selected row position is sent as is; it equals the sequential tariffId given while
		// parsing.
		TaxiApplication.orderManager.buyUnlimit(adapter.selectedIndex());
	}

	/**
	 * Holds the last XML shown. Comparing against it avoids rebuilding the adapter, and so keeps
	 * the current selection, when a refresh returns identical data.
	 */
	String activeTariffXml;

	void loadTariffInfo(boolean silent)
	{
		try
		{
			actionButton.setText(unlimitType == 1 ? "Получить безлимит" : "Получить скид. тариф");
			String tariffXml = null;
            String infoText = null;
			switch(unlimitType)
			{
				case 1:
					tariffXml = TaxiApplication.orderState.unlimitList;
                    infoText = "Вы получаете возможность брать любое количество заказов определённого типа (город, пригород, межгород) без оплаты комиссии в течение действия безлимита.";
                    break;
				case 2:
					if(TextUtils.equals(activeTariffXml, TaxiApplication.orderState.unlimitDiscountList))
						return;
					tariffXml = TaxiApplication.orderState.unlimitDiscountList;
                    infoText = "Вы получаете возможность брать любое количество заказов определённого типа " +
							"(город, пригород, межгород) с низкой комиссией в течение действия скидочного тарифа.";
                    break;
				default:
					return;
			}
			if(TextUtils.equals(activeTariffXml, tariffXml))
				return;
			activeTariffXml = tariffXml;

            // добавить время действия
            String restTime = TaxiApplication.orderState.getRestTimeText();
            // unlimitParams.type picks the wording for the remaining-time note. The note is added only
            // when the rest time text is non-empty.
            if(!TextUtils.isEmpty(restTime))
                infoText += "\n\n"+String.format("Действие текущего %s закончится через ", TaxiApplication.orderState.unlimitParams.type == 1 ? "безлимита" : "скидочного тарифа") +
                        restTime;

			ArrayList<Tariff> tariffs = new ArrayList<Tariff>();
			// Null or empty XML hides the button. When silent, the info text is blank, so the
			// unavailable notice appears only after a type 1 or 9 reply still finds no list.
			if(!TextUtils.isEmpty(activeTariffXml))
			{
				actionButton.setVisibility(View.VISIBLE);
				// Разобрать список тарифов
				Element elem = XmlUtils.parseRootElement(activeTariffXml);
				// Ids are assigned 0, 1, 2 in document order, so each id equals the tariff's
				// position in the list.
				int tariffId = 0;
				for (Element tariff : XmlUtils.getChildren(elem, "Unlimit")) {
					Tariff t = Tariff.fromXml(tariff, tariffId++);
					tariffs.add(t);
				}
			} else {
				actionButton.setVisibility(View.GONE);
				infoText = silent ? "" : "На текущий момент функция \"Безлимит\\Скидочный тариф\" недоступна";
			}
			adapter = new RadioListAdapter(DriverUnlimit.this, tariffs, infoText);


			ListView lv = (ListView)findViewById(R.id.unlimit_list);
			lv.setAdapter(adapter);

		} catch (Exception e) {
			Dialogs.handleException(e);
		}	
	}
	
	@Override
	public void visit(BaseNode node) {
		super.visit(node);
		if (node.type == 1 || node.type == 9) {
			loadTariffInfo(false);
		}else
		if (node.type == 85) {
			// Once the user dismisses the success dialog, the screen closes through onBackPressed.
			Dialogs.showInfo(DriverUnlimit.this, "", String.format("Вы подключили %s", unlimitType == 1 ? "безлимит" : "скидочный тариф"),
					new Runnable() {
						@Override
						public void run() {
							onBackPressed();
						}
					});
		}
	}
}
