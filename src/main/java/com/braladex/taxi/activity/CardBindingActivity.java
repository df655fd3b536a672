/*
 * Links a bank card and tops up a balance from it, driven by the PayState field. updateView
 * redraws the screen for the current state and, for some states, moves it on. Server replies of
 * node type 84 reach onBindingResponse through visit, are parsed as XML, change the state and call
 * updateView again. Commands go out through AppUtils.Commands.sendCommand: 4 is sent to fetch
 * cards, 1 to start linking, 3 to pay, 5 to remove a card, 2 after the card form succeeds, and 6
 * when leaving mid-linking. The card form runs in a WebView whose client is attached in onResume
 * and removed in onPause.
 */
package com.braladex.taxi.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.braladex.taxi.AppUtils;
import com.braladex.taxi.Features;
import app.download.DrawableCache;
import app.messages.BaseNode;
import app.messages.TextNode;
import com.braladex.tools.common.Alerts;

import java.util.ArrayList;

import org.w3c.dom.Element;

import com.braladex.taxi.R;
import app.xml.XmlUtils;

public class CardBindingActivity extends TaxiBaseActivity {	
	/**
	 * One linked card from a server reply; only its id and masked number are kept.
	 */
	public static class BindingInfo {
		public String bindingId;
		public String maskedPan;

		/**
		 * Reads the BindingInfo children of BindingInfoList in document order; the result is empty
		 * when there are none, and callers use only element 0.
		 */
		public static ArrayList<BindingInfo> parseBindings(Element rootElement) throws Exception {
			ArrayList<BindingInfo> bindings = new ArrayList<CardBindingActivity.BindingInfo>();
			Element bindingInfoList = XmlUtils.getChild(rootElement, "BindingInfoList");
			for (Element ch : XmlUtils.getChildren(bindingInfoList, "BindingInfo")) {
				BindingInfo bindingInfo = new BindingInfo();
				bindingInfo.bindingId = XmlUtils.getString(ch, "BindingId");
				// X placeholders become asterisks, so 1234XXXXXXXX5678 is shown as
				// 1234********5678.
				bindingInfo.maskedPan = XmlUtils.getString(ch, "MaskedPan").replace('X','*');
				String expiryDate = XmlUtils.getString(ch, "ExpiryDate");
				bindings.add(bindingInfo);
			}
			return bindings;
		}
	}

	enum PayState {
		None,
		GetBindings,
		BindingsReceived,
		BindingCreating,
		BindingRegistred,
		Unbinding,
		Paying,
		LoadingCardForm,
		LoadedCardForm,
	}

	EditText amountField;
	Button payButton;
	TextView statusText;
	TextView hintText;
	WebView cardWebView;
	View bindingsLayout;
	View loadingLayout;
	View bindingInfoLayout;
	View noBindingsLayout;
	View bindingActionsLayout;
	TextView maskedPanText;
	ImageView deleteButton;

	/**
	 * Current step; onCreate sets it from the saved bundle or to None.
	 */
	PayState payState;
	/**
	 * Card form address from a command 1 reply; onPageFinished compares it with the finished URL,
	 * and it is cleared when the form ends.
	 */
	String payUrl;
	/**
	 * Set after the first automatic focus, so later text changes, which also call updateView,
	 * don't reopen the keyboard and reselect the text.
	 */
	boolean amountFocused;
	/**
	 * Created while the activity is constructed, so posted runnables run on that thread's looper.
	 */
	Handler handler = new Handler();
	ArrayList<BindingInfo> bindings = new ArrayList<CardBindingActivity.BindingInfo>();

	private void onBindingResponse(TextNode e) {
		try {
			// Each reply is an XML document whose Command element names the request it answers.
			Element rootElement = XmlUtils.parse(e.text);
			int command = XmlUtils.getInt(rootElement, "Command");
			switch (command) {
			case 1:
				payUrl = XmlUtils.getString(rootElement, "PayUrl");
				payState = PayState.BindingRegistred;
				break;
			case 5:
				// After a card is removed the state falls to None, and updateView then fetches the
				// list again with command 4.
				payState = PayState.None;
				break;
			case 4:
				bindings = BindingInfo.parseBindings(rootElement);
				payState = PayState.BindingsReceived;
				break;
			case 3:
				// The payment was accepted and the screen closes, so the method returns early and
				// skips updateView.
				Alerts.showMessage(this, "Платёж зарегистрирован, ожидайте подтверждения");
				payState = PayState.BindingsReceived;
				onBackPressed();
				return;
			default:
				// Unknown commands leave both the state and the view unchanged.
				return;
			}
			updateView();
		} catch (Exception x) {
			// A malformed reply is only logged; payState keeps its previous value.
			Alerts.logError(x);
		}
	}

	private void clearWebViewClient() {
		cardWebView.setWebViewClient(null);
	}

	/**
	 * The amount check comes first, then a linked card must exist; the first card is charged with
	 * the whole-number amount from parseAmount.
	 */
	private void startPayment() {
		if (!isAmountValid()) {
			Alerts.showMessage(this, "Минимальная сумма пополнения " + AppUtils.formatMoney(AppUtils.Config.minTopUpAmount));
			return;					
		}
		if (bindings.size() == 0) {
			Alerts.showMessage(this, "Не задана карта для выполнения платежа");
			return;					
		}
		hideKeyboard();
		payState = PayState.Paying;
		updateView();
		ArrayList<Pair<String, String>> parameters = new ArrayList<Pair<String,String>>();
		parameters.add(new Pair<String, String>("Cost", Integer.toString(parseAmount())));
		parameters.add(new Pair<String, String>("BindingId", bindings.get(0).bindingId));
		AppUtils.Commands.sendCommand(3, parameters);
		// The result is not awaited here: requestPaymentStatus(false) is sent after 3 seconds, and
		// a command 3 reply later closes the screen.
		scheduleStatusCheck(3000);
	}

	private void scheduleStatusCheck(int delayMs) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AppUtils.Commands.requestPaymentStatus(false);
			}
		}, delayMs);
	}

	private void setupWebView() {
		cardWebView.getSettings().setJavaScriptEnabled(true);
		cardWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		cardWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Only the exact payUrl finishing while in LoadingCardForm moves to LoadedCardForm
				// and shows the form.
				if (payState == PayState.LoadingCardForm && TextUtils.equals(url, payUrl)) {
					payState = PayState.LoadedCardForm;
					updateView();
				}
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// the card form finishes by navigating to a URL carrying one of these markers
				boolean isPaymentSuccess = url.contains("finishEC40DE3DB726415EAFA33DA18D021089");
				boolean isPaymentFailed = url.contains("failEC40DE3DB726415EAFA33DA18D021089");
				if (isPaymentSuccess) {
					AppUtils.Commands.sendCommand(2, null);
				}
				if (isPaymentFailed) {
					Alerts.showMessage(CardBindingActivity.this, "Ошибка при выполнении привязки карты");
				}
				// Returning true keeps the WebView from loading the marker URL; going back to None
				// makes updateView request the card list again.
				if (isPaymentSuccess || isPaymentFailed) {
					payUrl = null;
					payState = PayState.None;
					updateView();
					return true;
				}
				// Any other URL loads normally inside the WebView.
				return false;
			}
		});
	}

	void updateView() {
		switch (payState) {
		// None is transient: it sends command 4, switches to GetBindings and redraws at once.
		case None:
			bindingsLayout.setVisibility(View.GONE);
			cardWebView.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
			AppUtils.Commands.sendCommand(4, null);
			payState = PayState.GetBindings;
			updateView();
			break;
		case GetBindings:
			bindingsLayout.setVisibility(View.GONE);
			cardWebView.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			statusText.setText("Запрос привязанных карт...");
			break;
		case Unbinding:
			bindingsLayout.setVisibility(View.GONE);
			cardWebView.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			statusText.setText("Удаление карты...");
			break;
		case BindingsReceived:
			bindingsLayout.setVisibility(View.VISIBLE);
			cardWebView.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
			if (bindings.size() > 0) {
				bindingInfoLayout.setVisibility(View.VISIBLE);
				noBindingsLayout.setVisibility(View.GONE);
				bindingActionsLayout.setVisibility(View.VISIBLE);
				BindingInfo bindingInfo = bindings.get(0);
				maskedPanText.setText(bindingInfo.maskedPan);
				// Checked again on each edit, because afterTextChanged calls updateView.
				payButton.setEnabled(isAmountValid());
				hintText.setText(String.format("Введите сумму пополнения. Минимум %s", AppUtils.formatMoney(AppUtils.Config.minTopUpAmount)));
				if (!amountFocused){
					// Runs once, 300 ms after the card first appears, to open the keyboard on the
					// amount field with its text selected.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							showKeyboard(amountField);
							amountField.selectAll();
							amountFocused = true;
						}
					}, 300);
				}
			} else {
				bindingInfoLayout.setVisibility(View.GONE);
				noBindingsLayout.setVisibility(View.VISIBLE);
				bindingActionsLayout.setVisibility(View.GONE);
			}
			break;
		case Paying:
			bindingsLayout.setVisibility(View.GONE);
			cardWebView.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			statusText.setText("Регистрация платежа...");
			break;
		case LoadingCardForm:
		case LoadedCardForm:
			bindingsLayout.setVisibility(View.GONE);
			cardWebView.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
			break;
		// The screen is left as it is while the command 1 reply is awaited.
		case BindingCreating:
			break;
		case BindingRegistred:
			bindingsLayout.setVisibility(View.GONE);
			cardWebView.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
			// A null or empty address closes the screen, and onBackPressed sends command 6 because
			// the state is still BindingRegistred.
			if (!TextUtils.isEmpty(payUrl)) {
				cardWebView.loadUrl(payUrl);
				// updateView is not called again, so the WebView stays hidden until onPageFinished
				// reports payUrl.
				payState = PayState.LoadingCardForm;
			} else {
				onBackPressed();
			}
			break;
		}
	}

	boolean isAmountValid() {
		// Empty or non-numeric text parses to 0 and fails; the minimum is 50 when
		// Features.isExtended() is true and 2 otherwise, so 49 fails only in extended mode.
		return parseAmount() >= (Features.isExtended() ? 50 : 2);
	}

	@Override
	public boolean matches(BaseNode e) {
		boolean result = super.matches(e);
		// Besides the base result, each matched type 84 node also calls onBackPressed.
		if (e.type == 84) {
			onBackPressed();
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// Leaving while a card link is in progress sends command 6 before the activity closes;
		// other states close without a command.
		switch (payState) {
		case BindingCreating:
		case BindingRegistred:
		case LoadingCardForm:
		case LoadedCardForm:
			AppUtils.Commands.sendCommand(6, null);
			break;
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.initActivity(this);
		setContentView(R.layout.activity_card_binding);
		cardWebView = (WebView) findViewById(R.id.cardWebView);
		bindingsLayout = findViewById(R.id.bindingsLayout);
		loadingLayout = findViewById(R.id.loadingLayout);
		statusText = (TextView) findViewById(R.id.statusText);
		amountField = (EditText) findViewById(R.id.amountField);
		amountField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit redraws the current state, which updates whether the pay button is
				// enabled.
				updateView();
			}
		});
		amountField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Done action starts a payment just like the pay button.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					startPayment();
					return true;
				}
				return false;
			}
		});
		payButton = (Button) findViewById(R.id.payButton1);
		payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPayment();
			}
		});
		Button addCardButton = (Button) findViewById(R.id.addCardButton);
		addCardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the state changes here; BindingCreating draws nothing new, and the command
				// 1 reply brings the form URL.
				AppUtils.Commands.sendCommand(1, null);
				payState = PayState.BindingCreating;
			}
		});
		hintText = (TextView) findViewById(R.id.hintText);
		ImageView infoImage = (ImageView) findViewById(R.id.infoImage);
		infoImage.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.info, getResources().getColor(R.color.iconColor)));
		maskedPanText = (TextView) findViewById(R.id.maskedPanText);
		bindingInfoLayout = findViewById(R.id.bindingInfoLayout);
		noBindingsLayout = findViewById(R.id.noBindingsLayout);
		bindingActionsLayout = findViewById(R.id.bindingActionsLayout);
		deleteButton = (ImageView) findViewById(R.id.deleteButton);
		deleteButton.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.delete, getResources().getColor(R.color.iconColor)));
		deleteButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Taken before confirmation, so the removal targets the card that was shown when
				// the icon was tapped.
				final BindingInfo binding = bindings.get(0);
				Alerts.showConfirm(CardBindingActivity.this, "Удаление карты", "Удалить карту " + binding.maskedPan + "?", new Runnable() {
					@Override
					public void run() {
						ArrayList<Pair<String, String>> parameters = new ArrayList<Pair<String,String>>();
						parameters.add(new Pair<String, String>("BindingId", binding.bindingId));
						AppUtils.Commands.sendCommand(5, parameters);
						// Shows the removal progress; a command 5 reply later resets to None and
						// reloads the list.
						payState = PayState.Unbinding;
						updateView();
					}
				}, null);
			}
		});
		
		if (savedInstanceState != null) {
			// A form that was loading or shown falls back to BindingRegistred, so onResume loads
			// payUrl again into the new WebView.
			payState = (PayState) savedInstanceState.getSerializable("PayState");
			payUrl = savedInstanceState.getString("PayUrl");
			if (payState == PayState.LoadingCardForm || payState == PayState.LoadedCardForm) {
				payState = PayState.BindingRegistred;
			}
		}

		// With no saved state, the first updateView starts from None and requests the card list.
		if (payState == null) {
			payState = PayState.None;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removing the client stops page callbacks from changing payState while paused; onResume
		// installs a new one.
		clearWebViewClient();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The client must be in place before updateView, because BindingRegistred starts loading
		// payUrl during that call.
		setupWebView();
		updateView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("PayState", payState);
		outState.putSerializable("PayUrl", payUrl);
	}

	@Override
	public void visit(BaseNode e) {
		super.visit(e);
		switch (e.type) {
		// Type 9 just redraws the current state.
		case 9:
			updateView();
			break;
		case 84:
			onBindingResponse((TextNode) e);
			break;
		}
	}

	int parseAmount() {
		try {
			return Integer.parseInt(amountField.getText().toString());
		} catch (NumberFormatException x) {
			// Empty, non-numeric or out-of-int-range text, such as 12.5 or 99999999999, becomes 0.
			return 0;
		}
	}
}
