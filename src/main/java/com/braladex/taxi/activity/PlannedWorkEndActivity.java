/*
 * Lets the driver choose how many hours to work before the shift ends, then sends the work end or
 * opens add-on service selection. onCreate shows a placeholder and calls refreshState on the order
 * manager. A server node of type 93 then carries an XML string that parseSettings reads into the
 * fields, and refreshUi fills the status line and the hour picker. Each picker change stores the
 * hour count in the shared order state and, after a 200 ms pause, animates the summed planned
 * income through the shared Handler. The confirm button runs onConfirmClick, which may show
 * warning dialogs before finishWork computes the end time from startTime.
 */
package com.braladex.taxi.activity;

import app.core.AppLog;
import app.core.StatusNames;
import app.core.TaxiApplication;
import app.download.DrawableCache;
import app.download.ThemeColorCache;
import app.messages.BaseNode;
import app.messages.StringFieldResponse;
import app.xml.XmlUtils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import com.braladex.taxi.R;
import app.util.AddressFormat;
import app.util.Dialogs;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.w3c.dom.Element;

public class PlannedWorkEndActivity extends TaxiBaseActivity  {

    // Данные, полученные от сервера
    long startTime;         // Когда смена началась
    private int endCount;
    private int minWorkCount;
    private int maxWorkCount;
    private int startHour;		        // Время начала смены
    private int sessionStartHour;
    private int sessionEndHour;
    private int maxAlienSessionHours;
    private int entryTariffStatus;
    private int entryStartHour;
    private int entryEndHour;
    /**
     * Set from a non-zero DecreaseTimeFine attribute; it makes onConfirmClick warn about a fine
     * when fewer hours than the booked session are chosen, even when the status is not 2 or 3.
     */
    private boolean decreaseTimeFine;
    /**
     * Income per hour, with index 0 for the first hour; sumPlannedIncome adds a prefix of it, and
     * an empty list hides the income views and skips the animation.
     */
    private ArrayList<Integer> plannedIncome = new ArrayList<Integer>();

    /**
     * Indexed by the chosen hour count; only a value of 2 at that index triggers the extension
     * question in onConfirmClick, and indices past the end count as 0.
     */
    private ArrayList<Integer> driversLackTypes = new ArrayList<Integer>();
    
    // Элементы пользовательского интерфейса
    View contentPanel;
    TextView placeholderText;
    View plannedIncomeView;
    TextView plannedIncomeText;
    TextView statusText;
    ImageView statusIcon;
    NumberPicker hourPicker;
    TextView timerText;
    MaterialButton confirmButton;
    /**
     * Target of the last income animation, used as the starting point of the next one.
     */
    private int pickerProgress = 0;
    /**
     * Created on the thread that builds the activity, so posted runnables touch views on that
     * thread; it carries both the delayed picker update and the animation frames, and clearing it
     * cancels both.
     */
    Handler handler = new Handler();
    /**
     * Numbers still to be shown in timerText, taken from the front one every 40 ms.
     */
    private ArrayList<Integer> pendingValues = new ArrayList<Integer>();
    
    // Служебные данные
    boolean rescheduleAsked = false;
    // Порог часов для флага isBlocked при завершении смены
    int fineHour = 1000;
	
	/********** Вывод данных на экранy ********/
	private void refreshUi() {
        // Status 0 means no booked session, so no hours text and no icon; any other value shows
        // the booked hours, status 1 hides the icon, and 2 to 4 each get their own tinted icon.
        switch (entryTariffStatus) {
        case 0:
            statusText.setText(R.string.statusNone);
            statusIcon.setVisibility(View.GONE);
            break;
        default:
            statusText.setText(String.format(getString(R.string.statusHoursFormat), entryStartHour, entryEndHour));
            statusIcon.setVisibility(entryTariffStatus == 1 ? View.GONE : View.VISIBLE);
            switch (entryTariffStatus) {
            
            case 2:
                statusIcon.setImageDrawable(DrawableCache.getTintedDrawable(
                        R.drawable.statusIcon2, ThemeColorCache.getCachedThemeColor(R.attr.statusColor2)));
                break;
            case 3:
                statusIcon.setImageDrawable(DrawableCache.getTintedDrawable(
                        R.drawable.statusIcon3, ThemeColorCache.getCachedThemeColor(R.attr.statusColor3)));
                break;
            case 4:
                statusIcon.setImageDrawable(DrawableCache.getTintedDrawable(
                        R.drawable.statusIcon4, ThemeColorCache.getCachedThemeColor(R.attr.statusColor4)));
                break;
            }
        }
        
	    // Bounds are set before the value so the value falls within 0..maxWorkCount; with
	    // maxWorkCount 0 the picker offers only 0.
	    hourPicker.setMinValue(0);
        hourPicker.setMaxValue(maxWorkCount);
        hourPicker.setValue(0);
        timerText.setText("0");
		
		plannedIncomeText.setVisibility(plannedIncome.size() > 0 ? View.VISIBLE : View.GONE);
		plannedIncomeView.setVisibility(plannedIncome.size() > 0 ? View.VISIBLE : View.GONE);
		placeholderText.setVisibility(View.INVISIBLE);

        contentPanel.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        
        // Initial choice: a count saved in shared order state wins, otherwise the hours to the end
        // of the booked session, each capped at maxWorkCount; for example, saved 0, status 2,
        // session hours 9 and max 8 give 8.
        int suggestedValue = getSessionHours();
        int savedHours = TaxiApplication.orderState.pollCount;
        if (savedHours > 0) {
            hourPicker.setValue(savedHours >= maxWorkCount ? maxWorkCount : savedHours);
        }
        else if (entryTariffStatus != 0) {
            // По умолчанию предложить время до конца записанной смены
            hourPicker.setValue(suggestedValue >= maxWorkCount ? maxWorkCount : suggestedValue);
        }
        else {
            hourPicker.setValue(0);
        }

        // setValue does not fire the value-change listener, so the update is run by hand to store
        // the count and start the animation; a value of 0 is skipped and the counter keeps the 0
        // set above.
        if (hourPicker.getValue() != 0) onPickerChanged(0, hourPicker.getValue());
	}

	/**
	 * Shows one queued value and reposts itself every 40 ms until the queue is empty; clearing the
	 * handler stops it midway.
	 */
	private void showNextValue() {
	    if (pendingValues.size() == 0) return;
	    
	    int v = pendingValues.get(0);
	    pendingValues.remove(0);
	    
	    timerText.setText(Integer.toString(v));
	    if (pendingValues.size() > 0) {
	        this.handler.postDelayed(new Runnable() {
                @Override public void run() { showNextValue(); }
	        }, 40);
	    }
	}

    /**
     * Adds the first n hourly incomes and ignores hours past the end of the list: with [100, 200,
     * 300], n = 2 gives 300, n = 5 gives 600 and n = 0 gives 0.
     */
    private int sumPlannedIncome(int n) {
        int sum = 0;

        for (int i = 1; i <= n; i++) {
            if (i <= plannedIncome.size()) {
            	sum += plannedIncome.get(i - 1);
            }
        }        

        return sum;
    }
    
    private void animateToValue(int finalValue) {
        this.pendingValues.clear();
        // The step is the integer 1/25 of the gap, giving 24 frames and then the exact target:
        // from 0 to 100 the step is 4, giving 0, 4 ... 92, 100; a gap under 25 gives step 0, so
        // the old value repeats until the last frame.
        int d = (finalValue - pickerProgress) / 25;
        for (int i = 0; i < 24; i++) {
            this.pendingValues.add(pickerProgress + i * d);
        }
        this.pendingValues.add(finalValue);
        
        // Музыка плюс или минус
        TaxiApplication.soundPlayer.removeSound(R.raw.DOWN);
        TaxiApplication.soundPlayer.removeSound(R.raw.UP);
        if (finalValue < pickerProgress) {
            TaxiApplication.soundPlayer.play(R.raw.DOWN);
        }
        else {
            TaxiApplication.soundPlayer.play(R.raw.UP);
        }
        
        // Updated before the frames run, so a change during the animation starts from this target
        // rather than from the frame on screen.
        this.pickerProgress = finalValue;
        showNextValue();
        
    }	

    private void onPickerChanged(int oldValue, int newValue) {
		// Reads the picker rather than newValue, so the manual call from refreshUi behaves the
		// same; the count is kept in shared order state and restored by refreshUi next time.
		TaxiApplication.orderState.pollCount = hourPicker.getValue();
		if (plannedIncome.size() == 0) return;
		
		final int v = sumPlannedIncome(hourPicker.getValue()); 
		
		// Drops pending frames and any earlier scheduled update, so only the last change within
		// 200 ms gets animated.
		this.handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override	public void run() { animateToValue(v); }
        }, 200);
		
	}

	/********** Обработчики событий с экрана (собственно логика) ********/

	private void finishWork(int hoursCount) {

        // fineHour stays 1000 unless the extension question was asked, in which case it is one
        // more than the hours chosen then: asked at 3 hours gives 4, so keeping 3 leaves isBlocked
        // false and later choosing 5 sets it true.
        TaxiApplication.orderState.isBlocked = (hoursCount >= fineHour);

        // The chosen hours are added to the server's start time in milliseconds; 2 hours adds
        // 7,200,000.
        long endTime = startTime + hoursCount * 60 * 60 * 1000;

        if (TaxiApplication.orderState.additionalServices.size() == 0) {
            // Доп. услуг нет - завершить смену сразу
            TaxiApplication.orderManager.sendWorkEnd(1, endTime, null,
                    TaxiApplication.orderState.isBlocked);
            
            TaxiApplication.orderManager.setWorkActive(false);
            onBackPressed();
        }
        else {
            // Перейти к выбору доп. услуг
            Intent intent = new Intent(PlannedWorkEndActivity.this, SelectAddServicesActivity.class);
            // The next screen receives the computed end time, and isBlocked stays in shared order
            // state.
            intent.putExtra("mode", 1);
            intent.putExtra("endTime", endTime);
            startActivity(intent);
        }

    }

	/**
	 * Empties the input filters of the picker's internal text field, reached by reflection on the
	 * private field mInputText; if the field is missing or not an EditText, the exception is
	 * ignored and the picker keeps its filters.
	 */
	private void removeInputFilter(NumberPicker picker) {
	    
	    try {
            Field inputTextField = NumberPicker.class.getDeclaredField("mInputText");
            inputTextField.setAccessible(true);
            ((EditText)inputTextField.get(picker)).setFilters(new InputFilter[0]);
        } catch (Exception e) {
        }	    
	}

	/**
	 * Checks run in order, and each dialog returns early. A count below the minimum shows only a
	 * message. Fewer hours than the booked session (at status 2 or 3, or with the fine flag) asks
	 * the driver to choose again. At status 2 or 3, a lack type of 2 for this count asks once
	 * about extending. In both dialogs one callback does nothing and leaves the picker open, while
	 * the other calls finishWork with the same hours.
	 */
	private void onConfirmClick() {
        final int hours = hourPicker.getValue();
        
        if (hours < minWorkCount) {
            TaxiApplication.showMessage(String.format("Вы должны работать минимум %d %s", minWorkCount,
                        AddressFormat.pluralize(minWorkCount, "час", "часа", "часов")));
            return;
        }

        int allHourCount = getSessionHours();
        
        if (entryTariffStatus == 2 || entryTariffStatus == 3 || this.decreaseTimeFine) {
            // Выбрано меньше часов, чем до конца записанной смены
            if (hours < allHourCount) {
                
                // The text depends on the cause: status 2 or 3 with the fine flag warns of a fine
                // and a lowered status, status 2 or 3 alone warns of a lowered status, and the
                // fine flag alone warns of a fine.
                String s = "Вы будете оштрафованы!";
                if (entryTariffStatus == 2 || entryTariffStatus == 3) {
                    s = decreaseTimeFine ? "Вы будете оштрафованы и Ваш статус будет понижен!" : "Ваш статус будет понижен!";
                }
                
                Dialogs.showConfirm(PlannedWorkEndActivity.this,
                        "Предупреждение",
                        String.format("Вы записаны в смену до %d:00, но указали меньшее время. %s Выбрать время работы заново?", 
                                entryEndHour, s),
                        "Выбрать время заново",
                        "Оставить выбранное",
                        new Runnable() { @Override public void run() { } },
                        new Runnable() { @Override public void run() { finishWork(hours); } }
                        );
                
                return;
            }
        }

        if (entryTariffStatus == 2 || entryTariffStatus == 3) {

            // A count past the end of the list counts as type 0, so no question is asked.
            int type = hours < this.driversLackTypes.size() ? this.driversLackTypes.get(hours) : 0;

            // rescheduleAsked limits this to one question per activity instance; setting fineHour
            // to the next hour makes finishWork flag isBlocked only if the driver later picks more
            // hours than these.
            if (type == 2 && !rescheduleAsked) {
                fineHour = hours + 1;
                
                rescheduleAsked = true;
                String msg = "Если вы будете работать дольше, ваш статус %s будет продлён. Выбрать время работы заново?";

                Dialogs.showConfirm(PlannedWorkEndActivity.this,
                        "Время работы",
                        String.format(msg, StatusNames.getName(entryTariffStatus)),
                        "Выбрать время заново",
                        "Оставить выбранное",
                        new Runnable() { @Override public void run() { } },
                        new Runnable() { @Override public void run() { finishWork(hours); } }
                        );

                return;
            }
        }
        
        finishWork(hours);
    }
	
	/**
	 * Attributes missing from the XML default to 0, and both lists are rebuilt from their child
	 * elements. Any exception, including a missing required Sum or Type, is logged and ends
	 * parsing, which leaves the fields read so far set and a list possibly only partly filled.
	 */
	private void parseSettings(String xml) {

	    try {
            Element root = XmlUtils.parseRootElement(xml);
            
            // Получить параметры расчета времени
            this.startTime = XmlUtils.getLongAttribute(root, "StartTime", 0L);
            this.endCount = XmlUtils.getIntAttribute(root, "EndCount", 0);
            this.minWorkCount = XmlUtils.getIntAttribute(root, "MinWorkCount", 0);
            this.maxWorkCount = XmlUtils.getIntAttribute(root, "MaxWorkCount", 0);
            
            this.startHour = XmlUtils.getIntAttribute(root, "StartHour", 0);
            this.sessionStartHour = XmlUtils.getIntAttribute(root, "SessionStartHour", 0);
            this.sessionEndHour = XmlUtils.getIntAttribute(root, "SessionEndHour", 0);
            this.maxAlienSessionHours = XmlUtils.getIntAttribute(root, "MaxAlienSessionHours", 0);
            
            this.entryTariffStatus = XmlUtils.getIntAttribute(root, "EntryTariffStatus", 0);
            this.entryStartHour = XmlUtils.getIntAttribute(root, "EntryStartHour", 0);
            this.entryEndHour = XmlUtils.getIntAttribute(root, "EntryEndHour", 0);
            
            this.decreaseTimeFine = XmlUtils.getIntAttribute(root, "DecreaseTimeFine", 0) != 0;
            
            // Прочитать планируемый доход
            this.plannedIncome.clear();
            
            Element plannedIncomeEl = XmlUtils.getChild(root, "PlannedIncome");
            if (plannedIncomeEl != null)
            {
                for (Element iEl : XmlUtils.getChildren(plannedIncomeEl, "I")) {
                    this.plannedIncome.add(XmlUtils.getRequiredIntAttribute(iEl, "Sum"));
                }
            }
            
            this.driversLackTypes.clear();
            Element driversLackTypeEl = XmlUtils.getChild(root, "DriversLackType");
            if (driversLackTypeEl != null)
            {
                for (Element lEl : XmlUtils.getChildren(driversLackTypeEl, "L"))
                {
                    this.driversLackTypes.add(XmlUtils.getRequiredIntAttribute(lEl, "Type"));
                }
            }
        } 
        catch (Exception ex) {
            AppLog.error(this, "Ошибка при разборе xml с параметрами планируемого времени работы");
        }
	}

	/**
	 * Counts hours from the shift start hour to the end of the booked session, or 0 with no booked
	 * session. When the session wraps past midnight (start hour not below end hour), hours before
	 * the session start move to the next day: session 20 to 6, start 22 and end 4 give 28 - 22 =
	 * 6. An end before the start gives 0.
	 */
	int getSessionHours() {
	    
	    if (this.entryTariffStatus == 0) return 0;

	    int endHour = entryEndHour;
        int fromHour = startHour;
        
        boolean nonOverlap = this.sessionStartHour < this.sessionEndHour;
        
        // Сессия переходит через полночь - часы после полуночи сдвинуть на сутки
        if (!nonOverlap && endHour < this.sessionStartHour) endHour += 24; 
        if (!nonOverlap && fromHour < this.sessionStartHour) fromHour += 24;
	    
        return endHour >= fromHour ? endHour - fromHour : 0;
	}
	
	/********** Обработчики событий от сервера ********/

    @Override
    public void visit(BaseNode data) {
        super.visit(data);

        // Only node type 93 is handled here; its string value is the settings XML, parsed before
        // refreshUi so the screen uses the new fields.
        switch (data.type) {
        case 93:
            parseSettings(((StringFieldResponse)data).value);
            refreshUi();
            break;
        }
    }

	/********** Override методы активити ********/

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
        setContentView(R.layout.plannedWorkEnd);
        
        // The content and the confirm button stay hidden, with the placeholder shown, until
        // refreshUi runs.
        this.contentPanel = findViewById(R.id.contentPanel);
        this.contentPanel.setVisibility(View.INVISIBLE);
        this.placeholderText = (TextView) findViewById(R.id.placeholderText);
        this.placeholderText.setVisibility(View.VISIBLE);
        
        this.plannedIncomeView = findViewById(R.id.plannedIncomeView);
        this.plannedIncomeText = (TextView) findViewById(R.id.plannedIncomeText);
        
        this.statusText = (TextView) findViewById(R.id.statusText);
        this.statusIcon = (ImageView) findViewById(R.id.statusIcon);
        
        this.confirmButton = (MaterialButton) findViewById(R.id.confirmButton);
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onConfirmClick(); }
        });
        // The label shows whether finishWork will send the work end directly or open the add-on
        // services screen.
        if (TaxiApplication.orderState.additionalServices.size() > 0) {
            this.confirmButton.setText(R.string.nextButton);
        }
        else {
            this.confirmButton.setText(R.string.finishButton);
        }
        this.confirmButton.setVisibility(View.INVISIBLE);
		
        this.hourPicker = (NumberPicker) this.findViewById(R.id.hourPicker);
		// Without wrapping, scrolling cannot jump from maxWorkCount back to 0.
		hourPicker.setWrapSelectorWheel(false);
		hourPicker.setFormatter(new NumberPicker.Formatter() {
			@Override	public String format(int value) {
			    // The picker value is an hour count, shown as the clock hour it ends at: startHour
			    // 22 and value 3 show 01:00.
			    return String.format("%02d", ((value + startHour) % 24)) + ":00";
			}
		});
		removeInputFilter(hourPicker);
		hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override public void onValueChange(NumberPicker picker,int oldVal, int newVal) { 
				onPickerChanged(oldVal, newVal); 
			}
		});
		this.timerText = (TextView) this.findViewById(R.id.timerText);
		
		// Resets shared order state so a payment or isBlocked flag from an earlier flow does not
		// carry over.
		TaxiApplication.orderState.selectedPayment = null;
		TaxiApplication.orderState.isBlocked = false;
		
        TaxiApplication.orderManager.refreshState();
	}

    @Override
    protected void onPause() {
        // Cancels pending income updates and animation frames while the activity is not in front.
        this.handler.removeCallbacksAndMessages(null);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A non-zero driver status closes the screen on every resume.
        if (TaxiApplication.orderState.driverStatus != 0) {
            onBackPressed();
        }
    }



}
