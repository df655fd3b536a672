/*
 * Sends money to a driver's bank card or, via SBP, to a phone number at a chosen bank. Editing the
 * sum sends a fee request after a 600 ms pause. The total with the fee is then shown, and pay is
 * enabled once the state is TaxCalculated and the active method's input is valid. Paying asks for
 * confirmation, posts payToDriverCard and leaves the screen on success. The state field, the
 * spinner position and orderState.selectedField (the chosen bank) decide everything updateUi shows
 * and enables.
 */
package com.braladex.taxi.activity;

import app.core.TaxiApplication;
import app.download.ThemeColorCache;
import app.download.ThemeHelper;
import com.braladex.taxi.R;
import app.util.Dialogs;
import kotlin.Pair;
import api.JsonRequests;
import api.JsonRequests.JsonCallback;
import errors.ErrorInfo;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PayToDriverCardActivity extends TaxiBaseActivity 
{
	/**
	 * Only TaxCalculated allows paying. WaitTax and WaitPayResult mark requests in flight. Done is
	 * set after a successful payment, and any later updateUi call then closes the screen.
	 */
	enum PaymentState
	{
		WaitSum,
		WaitTax,
		TaxCalculated,
		WaitPayResult,
		Done
	}
	
	EditText cardNumberInput;
	EditText phoneInput;
	EditText sumInput;
	TextView statusText;
	TextView taxText;
	TextView bankText;
	MaterialButton payButton;
	View cardPanel;
	View sbpPanel;
	Spinner methodSpinner;
	PaymentState state = PaymentState.WaitSum;
	Handler handler = new Handler();
	/**
	 * Position 0 is card and 1 is SBP. The same order is used by isCardMode, the adapter's icons
	 * and the saved payment way (1 or 2).
	 */
	String[] methodNames = new String[]{"На карту", "Через СБП"};
	
	
	private void scheduleTaxCalc()
	{
		// Cancels any pending calculation so that only the last edit within 600 ms sends a
		// request. For example, typing 1, 5 and 0 quickly produces a single request, for 150.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable(){
			public void run() 
			{
				requestTaxCalc();
			};
		}, 600);
	}
	
	private void requestTaxCalc()
	{
		long desiredAmount = 0;
		try
		{
			// No new fee request starts while one is pending or while a payment is in progress.
			if (state != PaymentState.WaitSum && state != PaymentState.TaxCalculated) return;
			// Whole units become hundredths: "150" becomes 15000. An empty or non-numeric sum
			// throws, and the method returns without changing the state.
			desiredAmount = Long.parseLong(sumInput.getText().toString()) * 100;
		}
		catch (Exception e)
		{
			return;
		}
		// The sum this fee is asked for; a reply after the sum changed is dropped.
		final String taxSum = sumInput.getText().toString();
		try
		{
			state = PaymentState.WaitTax;
			Request.Builder body = JsonRequests.createBody();
			
			JSONObject params = new JSONObject();
			params.put("driverCardAmount", Long.toString(desiredAmount));
			if (TextUtils.isEmpty(TaxiApplication.serverConnection.getUuid()))
			{
				params.put("driverPhone", TaxiApplication.serverConnection.getUserName());
				params.put("driverPassword", TaxiApplication.serverConnection.getPassword());
			}
			
			JSONObject request = JsonRequests.build("getPayToDriverCardTax", params);
			TaxiApplication.certLoader.post(body, request.toString(), new JsonCallback(this)
			{
				@Override
				public void onFailure(Call call, Response response, ErrorInfo error, IOException exception)
				{
					// The state check drops replies once the sum was edited (sumWatcher sets
					// WaitSum) or a payment started. The text check drops a stale reply while a
					// newer request is in WaitTax.
					if (state != PaymentState.WaitTax || !taxSum.equals(sumInput.getText().toString())) return;
					state = PaymentState.WaitSum;
					TaxiApplication.showToast(error != null ? error.message : "Не удалось рассчитать комиссию");
					updateUi();
				}

				@Override
				public void onSuccess(Call call, JSONObject result, Response response) throws JSONException
				{
					if (state != PaymentState.WaitTax || !taxSum.equals(sumInput.getText().toString())) return;
					long resultAmount = result.getLong("amountWithTax");
					// amountWithTax is in hundredths, the same as the amount sent: 15300 is shown
					// as 153 through formatMoney.
					taxText.setText(String.format("С учётом комиссии будет списано %s", TaxiApplication.formatMoney(resultAmount / 100d)));
					state = PaymentState.TaxCalculated;
					updateUi();
				}
			});
		}
		catch (Exception e)
		{
			state = PaymentState.WaitSum;
			Dialogs.showError(e);
			updateUi();
		}
	}
	
	private void submitPayment()
	{
		try
		{
			// Paying needs a fee calculated for the current sum.
			if (state != PaymentState.TaxCalculated) return;
			
			final long desiredAmount;
			try
			{
				desiredAmount = Long.parseLong(sumInput.getText().toString()) * 100;
			}
			catch (Exception e)
			{
				TaxiApplication.showToast("Введите сумму");
				return;
			}

			final String accountNumber;
			if (isCardMode())
			{
				accountNumber = getCardNumber();
			}
			else
			{
				// The SBP field holds ten digits; "7" is prepended, so an eleven-digit number is
				// sent.
				accountNumber = "7" + phoneInput.getText().toString();
			}
			String opName = isCardMode() ? String.format("на картy \n%s", accountNumber) : String.format("по номеру телефона \n%s", accountNumber);
			
			Dialogs.showConfirm(this, "Вывод средств", String.format("Вывести %s %s?", 
					TaxiApplication.formatMoney(desiredAmount / 100d),
					opName), 
			new Runnable()
			{
				@Override
				public void run()
				{				
					try
					{
						int paymentWay = 1;
						String bankId = "";
						
						if (isCardMode())
						{
							paymentWay = 1;
						}
						else
						{
							paymentWay = 2;
						}
						// Saving the way lets onCreate preselect the same method on the next
						// visit.
						TaxiApplication.serverConnection.setPayToDriverWay(paymentWay);
						
						if (paymentWay == 2)
						{
							// The first element of the chosen pair is sent as the bank id; with no
							// bank chosen, an empty id is sent.
							Pair<String, String> bank = TaxiApplication.orderState.selectedField;
							if (bank != null)
							{
								bankId = bank.getFirst();
							}
						}
						
						Request.Builder body = JsonRequests.createBody();
						
						JSONObject params = new JSONObject();
						if (TextUtils.isEmpty(TaxiApplication.serverConnection.getUuid()))
						{
							params.put("driverPhone", TaxiApplication.serverConnection.getUserName());
							params.put("driverPassword", TaxiApplication.serverConnection.getPassword());
						}
						params.put("driverCardAmount", Long.toString(desiredAmount));
						params.put("accountNumber", accountNumber);
						params.put("paymentWay", paymentWay);
						params.put("sbpBankId", bankId);
						
						JSONObject request = JsonRequests.build("payToDriverCard", params);
						state = PaymentState.WaitPayResult;
						TaxiApplication.certLoader.post(body, request.toString(), new JsonCallback(PayToDriverCardActivity.this)
						{
							@Override
							public void onFailure(Call call, Response response, ErrorInfo error, IOException exception)
							{
								// The fee is recalculated after the usual delay, and that is what
								// enables the pay button again.
								TaxiApplication.showToast(error != null ? error.message : "Не удалось выполнить перевод");
								state = PaymentState.WaitSum;
								scheduleTaxCalc();
								updateUi();
							}

							@Override
							public void onSuccess(Call call, JSONObject result, Response response)
							{
								// Done makes any later updateUi call take its closing branch.
								onBackPressed();
								TaxiApplication.showToast("Платёж зарегистрирован, ожидайте перевода в ближайшее время");
								state = PaymentState.Done;
							}
						});
					}
					catch (Exception e)
					{
						state = PaymentState.WaitSum;
						Dialogs.showError(e);
						updateUi();
					}
				}
			}, null);
		}
		catch (Exception e)
		{
			state = PaymentState.WaitSum;
			Dialogs.showError(e);
			updateUi();
		}
	}
	
	private void openBankPicker()
	{
		Intent selectBank = new Intent(PayToDriverCardActivity.this, SelectBankActivity.class);
		this.startActivity(selectBank);
	}
	
	private void updateBankLabel()
	{
		Pair<String, String> selectedField = TaxiApplication.orderState.selectedField;
		if (selectedField == null)
		{
			bankText.setText("выбрать");
			bankText.setTextColor(ThemeHelper.resolveThemeColor(R.attr.colorForeground));
		}
		else
		{
			// The second element of the pair is the text shown for the chosen bank.
			bankText.setText(selectedField.getSecond());
			bankText.setTextColor(ThemeColorCache.getTextColor());
		}
	}
	
	/**
	 * Derives every visibility and enabled flag from isCardMode and state. It is called after each
	 * input, spinner change, state change, restore and resume.
	 */
	private void updateUi()
	{
		// visibility
		if (isCardMode())
		{
			cardPanel.setVisibility(View.VISIBLE);
			sbpPanel.setVisibility(View.GONE);
		}
		else
		{
			cardPanel.setVisibility(View.GONE);
			sbpPanel.setVisibility(View.VISIBLE);
		}
		
		updateBankLabel();
		
		// enablity		
		switch (state)
		{
		case WaitSum:
    		cardNumberInput.setEnabled(true);
    		phoneInput.setEnabled(true);
    		sumInput.setEnabled(true);
    		payButton.setEnabled(false);
    		taxText.setVisibility(View.INVISIBLE);
			break;
		case WaitTax:
    		cardNumberInput.setEnabled(true);
    		phoneInput.setEnabled(true);
    		sumInput.setEnabled(true);
    		payButton.setEnabled(false);
    		taxText.setVisibility(View.INVISIBLE);
			break;
		case TaxCalculated:
    		cardNumberInput.setEnabled(true);
    		phoneInput.setEnabled(true);
    		sumInput.setEnabled(true);
    		// The button is enabled only when the visible method's input passes its check.
    		payButton.setEnabled(isCardMode() ? isCardValid() : isPhoneValid());
    		taxText.setVisibility(View.VISIBLE);
			break;
		case WaitPayResult:
    		cardNumberInput.setEnabled(false);
    		phoneInput.setEnabled(false);
    		sumInput.setEnabled(false);
			payButton.setEnabled(false);
			break;
		// Only Done reaches here; the screen closes through the base class's back handling.
		default:
			super.onBackPressed();
		    break;
		}
	}
	
	private boolean isCardMode() 
	{
		return methodSpinner.getSelectedItemPosition() == 0;
	}
	
	public void OnStatusButtonClick(View v)
	{
		submitPayment();
	}
	
	TextWatcher cardNumberWatcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			updateUi();
		}
		
		@Override
		public void afterTextChanged(Editable e)
		{	
			// data bank card-like formatting
			if (e.length() > 0 && (e.length() % 5) == 0)
			{
				// Backspacing to a length of 5, 10 or 15 leaves a trailing space; it is removed so
				// that the next backspace deletes a digit.
				if (' '==e.charAt(e.length()-1))
				{
					e.delete(e.length()-1, e.length());
				}
			}
			if (e.length() > 0 && (e.length() % 5) == 0)
			{
				if (Character.isDigit(e.charAt(e.length()-1)))
				{
					// dont insert more then 4 groups
					String[] sp = TextUtils.split(e.toString(), String.valueOf(' '));
					// A twentieth character splits into four groups, so no fifth group is started.
					if (sp.length <= 3)
					{
						e.insert(e.length() - 1, String.valueOf(' '));
					}
				}
			}
		}
	};
	
	TextWatcher sumWatcher = new TextWatcher()  
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Any edit makes the shown fee stale: WaitSum hides it and disables pay, and a new
			// request is scheduled.
			state = PaymentState.WaitSum;
			updateUi();
			scheduleTaxCalc();
		}
		
		@Override
		public void afterTextChanged(Editable e) {}
	};
	
	TextWatcher phoneWatcher = new TextWatcher()  
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			updateUi();
		}
		
		@Override
		public void afterTextChanged(Editable e) {}
	};
	
	boolean isCardValid()
	{
		String cardNum = cardNumberInput.getText().toString();
		if (TextUtils.isEmpty(cardNum)) return false;
		
		// The length includes the spaces the card watcher adds; a full "1234 5678 9012 3456" is 19
		// characters.
		if (cardNum.length() < 16) return false;
		
		return true;
	}
	
	/**
	 * Requires exactly ten characters and a chosen bank; the leading 7 is added in submitPayment.
	 */
	boolean isPhoneValid()
	{		
		String phoneStr = phoneInput.getText().toString();
		if (TextUtils.isEmpty(phoneStr)) return false;
		
		if (phoneStr.length() != 10) return false;
		
		Pair<String, String> selectedField = TaxiApplication.orderState.selectedField;
		if (selectedField == null) return false;
		
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_to_driver_card_layout);
		
		// Without a completed login the screen leaves at once, and the return skips all view
		// setup.
		if (!TaxiApplication.orderState.loginCompleted)
		{
			onBackPressed();
			return;
		}
		
		// Clears any earlier bank choice so each visit starts with no bank selected.
		TaxiApplication.orderState.selectedField = null;
		
		MethodAdapter methodAdapter = new MethodAdapter(this);
		methodSpinner = (Spinner) findViewById(R.id.SpinnerPaymentMethod);
		methodSpinner.setAdapter(methodAdapter);
		if (TaxiApplication.serverConnection.getPayToDriverWay() == 2)
		{
			methodSpinner.setSelection(1);
		}
		else
		{
			methodSpinner.setSelection(0);
		}
		
		methodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				updateUi();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		cardPanel = findViewById(R.id.CardPaymentPanel);
		sbpPanel = findViewById(R.id.SbpPaymentPanel);
		
		cardNumberInput = (EditText) findViewById(R.id.EditCardNumber);
		cardNumberInput.addTextChangedListener(cardNumberWatcher);
		
		phoneInput = (EditText) findViewById(R.id.EditPhoneNumber);
		phoneInput.addTextChangedListener(phoneWatcher);
		
		bankText = (TextView) findViewById(R.id.TextViewSbpBank);
		bankText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openBankPicker();
			}
		});

		sumInput = (EditText) findViewById(R.id.EditSum);
		sumInput.addTextChangedListener(sumWatcher);

		statusText = (TextView) findViewById(R.id.TextStatus);
		taxText = (TextView) findViewById(R.id.TextTax);
		payButton = (MaterialButton) findViewById(R.id.ButtonClose);
		
		updateUi();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		try
		{
			// Only the card number and sum are restored. Setting the sum fires sumWatcher, which
			// resets the state and schedules a fee request.
			cardNumberInput.setText(savedInstanceState.getString("card"));
			sumInput.setText(savedInstanceState.getString("sum"));
			updateUi();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		updateUi();
		// Recalculates the fee on every return, for example from the bank picker.
		scheduleTaxCalc();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putString("card", cardNumberInput.getText().toString());
		outState.putString("sum", sumInput.getText().toString());
	}
	
	public String getCardNumber()
	{
		return cardNumberInput.getText().toString().replaceAll(" ", "");
	}
	
	/**
	 * Two fixed rows indexed by spinner position; getItem and getItemId carry no data, so the
	 * selection is read only through its position.
	 */
	public class MethodAdapter extends BaseAdapter
	{
		Context context;
		
		ArrayList<Integer> iconIds = new ArrayList<Integer>();
		ArrayList<String> labels = new ArrayList<String>();
		LayoutInflater inflater;
		
		public MethodAdapter(Context context) 
		{
			this.context = context;
			
			iconIds.add(R.drawable.ic_card);
			iconIds.add(R.drawable.ic_sbp);
			
			labels.add(methodNames[0]);
			labels.add(methodNames[1]);

			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return labels.size();
		}

		@Override
		public Object getItem(int index)
		{
			return null;
		}

		@Override
		public long getItemId(int index)
		{
			return 0;
		}

		@Override
		public View getView(int index, View view, ViewGroup group)
		{
			{
				// A new row view is inflated on every call; the view passed in is not reused.
				view = inflater.inflate(R.layout.methodspinner_element, null);
				
				ImageView image = (ImageView)view.findViewById(R.id.MethodSpinnerElementImageView);
				TextView text = (TextView)view.findViewById(R.id.MethodSpinnerElementTextView);
				
				image.setImageResource(iconIds.get(index));
				text.setText(labels.get(index));
			}
			
			return view;
		}
	}
}
