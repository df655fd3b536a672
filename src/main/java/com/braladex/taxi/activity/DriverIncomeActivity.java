/*
 * Shows a driver's earnings for one chosen day. On creation it sets the shared server date to
 * midnight today if none is stored, marks the last 31 days on a calendar, shows the date label and
 * asks the order manager for income. The reply arrives in visit as a node of type 96, and
 * showIncome parses its XML text into a total and a key-value list. Picking a calendar day goes
 * through onDateSelected, which enforces a 0 to 30 days-ago window, stores the date in shared
 * order state and requests income again. While a request is pending, the loading label is shown
 * and the content is hidden.
 */
package com.braladex.taxi.activity;

import app.core.TaxiApplication;

import app.net.KeyValueListAdapter;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.messages.BaseNode;
import app.messages.TextNode;

import app.download.DrawableCache;

import com.braladex.taxi.R;

import util.DateUtils;
import app.util.Dialogs;

import kotlin.Pair;

import app.xml.XmlUtils;

import com.braladex.taxi.gui.CalendarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Element;

public class DriverIncomeActivity extends TaxiBaseActivity {

	TextView				loadingView;
	View					dateSelector;

	View 					contentView;

	CalendarView            calendarView;
	CalendarView.OnDayClickListener
		dateListener;
	/**
	 * onDateSelected drops clicks while this is true; showCalendar resets it to false each time
	 * the calendar opens.
	 */
	boolean                 ignoreDateClicks = false;

	KeyValueListAdapter     incomeAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_driver_income);
		loadingView = (TextView)findViewById(R.id.income_loading);
		contentView = findViewById(R.id.income_content);

		loadingView.setVisibility(View.VISIBLE);
		contentView.setVisibility(View.INVISIBLE);

        dateSelector = findViewById(R.id.date_selector);
        dateSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalendar();
            }
        });
        // The date lives in shared order state, so a day picked earlier is kept. It is set to
        // midnight today only when nothing is stored yet.
        if(TaxiApplication.orderState.serverDate == null)
            TaxiApplication.orderState.serverDate = DateUtils.startOfDay(Calendar.getInstance().getTime());

		calendarView = (CalendarView) findViewById(R.id.calendar_view);
		setupCalendar();

		((ImageView)findViewById(R.id.date_icon)).setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.calendar_icon,
				getResources().getColor(R.color.icon_tint)));

		updateDateLabel();
		requestIncome();
	}

	private void showCalendar()
	{
		contentView.setVisibility(View.INVISIBLE);
        calendarView.setVisibility(View.VISIBLE);
		ignoreDateClicks = false;
	}

    /**
     * Subtracts the two midnight timestamps and divides by 86,400,000 ms, truncating toward zero.
     * Yesterday gives 1, today gives 0 and a future day gives a negative number.
     */
    private int daysAgo(Date date)
    {
        return (int)((DateUtils.startOfDay(Calendar.getInstance().getTime()).getTime() - DateUtils.startOfDay(date).getTime() ) / (1000 * 60 * 60 * 24));
    }
	private void setupCalendar()
	{
        calendarView.setCurrentDate(Calendar.getInstance());
        //Add event to calendar
		long dayTime = DateUtils.startOfDay(Calendar.getInstance().getTime()).getTime();
		// Marks today and the 30 days before it, 31 events in all, which matches the 0 to 30 range
		// that onDateSelected accepts. Each step moves back 86,400,000 ms from midnight today.
		for(long i = 0; i <= 30; i++) {
			calendarView.addEventDate(dayTime - i * 24 * 60 * 60 * 1000);
		}

        dateListener = new CalendarView.OnDayClickListener() {
            @Override
            public void onDayClick(Calendar calendar) {
                // Calendar.MONTH is zero-based. onDateSelected sets it back with the same field,
                // so no offset is applied.
                int year  = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day   = calendar.get(Calendar.DATE);

                onDateSelected(year, month, day);
            }
        };

        calendarView.setOnEventClickedListener(dateListener );
	}

	private void requestIncome()
	{
		loadingView.setVisibility(View.VISIBLE);
		contentView.setVisibility(View.INVISIBLE);
		// The date is sent in epoch milliseconds. The result comes back later through visit as a
		// type 96 node.
		TaxiApplication.orderManager.requestIncome(TaxiApplication.orderState.serverDate.getTime());
	}

    private void updateDateLabel()
    {
        String dateLabel = (new SimpleDateFormat("dd MMM yyyy")).format(TaxiApplication.orderState.serverDate);
        TextView dateLabelView = (TextView) findViewById(R.id.date_label);
        int daysAgo = daysAgo(TaxiApplication.orderState.serverDate);
        // Today and yesterday get a word prefix with the formatted date in parentheses; any other
        // day shows only the formatted date.
        if(daysAgo == 0)
            dateLabel = "Сегодня ("+dateLabel+")";
        else if (daysAgo == 1)
            dateLabel = "Вчера ("+dateLabel+")";
        dateLabelView.setText(dateLabel);
    }
	
	private void showIncome(TextNode node)
	{
		try {			
			// All nine attributes are required. A missing or non-integer attribute throws to the
			// catch below before the views are switched, so the loading label stays visible.
			Element	elem = XmlUtils.parseRootElement(node.text);
			
			int income = XmlUtils.getRequiredIntAttribute(elem, "Income");
			int dayDeclCount = XmlUtils.getRequiredIntAttribute(elem, "ExecutedDeclCount");
			int dayCanceledDeclCount = XmlUtils.getRequiredIntAttribute(elem, "CanceledDeclCount");
			int dayDeclCostSum = XmlUtils.getRequiredIntAttribute(elem, "DeclCostSum");
			int commissionSum = XmlUtils.getRequiredIntAttribute(elem, "CommissionSum");
			int sessCommissionSum = XmlUtils.getRequiredIntAttribute(elem, "SessionCommissionSum");
			int compensationSum = XmlUtils.getRequiredIntAttribute(elem, "CompensationSum");
			int rentSum = XmlUtils.getRequiredIntAttribute(elem, "RentSum");
			int fineSum = XmlUtils.getRequiredIntAttribute(elem, "FineSum");
			
			((TextView)findViewById(R.id.income_total)).setText( Integer.toString(income) + " " + TaxiApplication.orderState.currencySymbol);
			
			ArrayList<Pair<String, Object>> incomeItems = new ArrayList<Pair<String,Object>>();
			incomeItems.add(new Pair<String, Object>("Выполнено заказов", Integer.toString(dayDeclCount)));
			incomeItems.add(new Pair<String, Object>("Отменено заказов", Integer.toString(dayCanceledDeclCount)));
			incomeItems.add(new Pair<String, Object>("Общая стоимость заказов", Integer.toString(dayDeclCostSum) + " " + TaxiApplication.orderState.currencySymbol));
			incomeItems.add(new Pair<String, Object>("Комиссия за заказы", Integer.toString(commissionSum)+ " " + TaxiApplication.orderState.currencySymbol));
			// The first four rows always appear. The optional rows appear only when their sum is
			// nonzero, and compensation is shown with a leading plus sign.
			if(sessCommissionSum != 0)			
				incomeItems.add(new Pair<String, Object>("За начало смены", Integer.toString(sessCommissionSum)+ " " + TaxiApplication.orderState.currencySymbol));
			if(rentSum != 0)
                incomeItems.add(new Pair<String, Object>("Аренда", Integer.toString(rentSum)+ " " + TaxiApplication.orderState.currencySymbol));
            if(fineSum != 0)
                incomeItems.add(new Pair<String, Object>("Штрафы", Integer.toString(fineSum)+ " " + TaxiApplication.orderState.currencySymbol));
			if(compensationSum != 0)
				incomeItems.add(new Pair<String, Object>("Компенсации и доплаты", "+" + Integer.toString(compensationSum)+ " " + TaxiApplication.orderState.currencySymbol));
			
			// A new adapter is built on every reply and replaces the previous list.
			incomeAdapter = new KeyValueListAdapter(DriverIncomeActivity.this, incomeItems);
			ListView listView = (ListView)findViewById(R.id.income_list);
			listView.setAdapter(incomeAdapter);

			loadingView.setVisibility(View.INVISIBLE);
			contentView.setVisibility(View.VISIBLE);

		} catch (Exception e) {
			Dialogs.handleException(e);
		}
	}
	
	@Override
	public boolean matches(BaseNode node) {
		// The returned decision always comes from the base class; a type 96 node additionally
		// triggers onBackPressed.
		boolean closeState = super.matches(node);
		// 96: income request
		if (node.type == 96) {
			onBackPressed();
		}
		
		return closeState;
	}

    @Override
	public void visit(BaseNode node) {
		super.visit(node);
        if (node.type == 96) {
			// Type 96 nodes carry the income XML as text, so the cast to TextNode is needed before
			// showIncome can read it.
			showIncome((TextNode) node);
		}
	}

    public void onDateSelected(int year, int month, int day) {
        if(ignoreDateClicks)
            return;
        // Starts from now and moves the chosen day to midnight, matching what daysAgo compares
        // against. For example, picking yesterday gives daysAgo 1.
        Calendar selDate = Calendar.getInstance();
        selDate.set(Calendar.YEAR, year);
        selDate.set(Calendar.MONTH, month);
        selDate.set(Calendar.DATE, day);
        selDate.set(Calendar.HOUR_OF_DAY, 0);
        selDate.set(Calendar.MINUTE, 0);
        selDate.set(Calendar.SECOND, 0);
        selDate.set(Calendar.MILLISECOND, 0);

        int daysAgo = daysAgo(selDate.getTime());
        // A negative value means a future day, and anything above 30 is outside the marked window.
        // In both cases the stored date stays unchanged and the calendar stays open.
        if(daysAgo < 0)
        {
            TaxiApplication.showMessage("Данные за указанный день ещё не доступны");
            return;
        }
        else
        if(daysAgo > 30)
        {
            TaxiApplication.showMessage("Данные за указанный день недоступны.\n" +
                    "Выберите день не ранее чем за 30 дней до текущей даты");
            return;
        }

        // Only a date that passes the checks is stored. The label is then refreshed, the calendar
        // hidden and a new income request sent.
        TaxiApplication.orderState.serverDate = selDate.getTime();
        updateDateLabel();
        calendarView.setVisibility(View.GONE);
        requestIncome();
    }
}
