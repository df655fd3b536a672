/*
 * Balance top-up screen backed by a card payment page in a WebView. submitPayment checks the
 * amount, saves the receipt email and asks orderManager to create a payment. payState then moves
 * through the PayState steps, driven by server nodes in visit and matches and by the numeric
 * status in orderState.acquiringOrder. updateUi is the one place that maps state to views: at
 * status 2 it loads the page at acquiringOrder.name. The WebView client detects finish and fail
 * marker URLs, and hands bank app schemes to external apps. The client is attached in onResume and
 * removed in onPause, and payState survives recreation through the saved state bundle.
 */
package com.braladex.taxi.activity;

import app.core.AppLog;
import app.core.CityEntry;
import app.core.TaxiApplication;
import app.core.TaxiConfig;

import app.messages.BaseNode;

import com.braladex.taxi.R;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.net.URISyntaxException;

public class AcquiringActivity extends TaxiBaseActivity {
    /**
     * The steps of one payment attempt, in the order the screen moves through them.
     */
    enum PayState {
        None, Creating, Created, WaitRegistry, LoadingCardForm, LoadedCardForm, Finish
    }

    /**
     * Null until onCreate restores it or sets it to None.
     */
    PayState payState;
    TextView statusText;
    View formLayout, loadingView;
    WebView webView;
    /**
     * Bound to the looper of the thread that creates the activity; it runs the delayed loader
     * reset and the keyboard popup.
     */
    Handler handler = new Handler();
    EditText amountEdit, emailEdit;
    MaterialButton payButton;
    TextView helpButton, offerLink, emailLabel;

    /**
     * Empty, non-numeric or overflowing text yields 0, which always fails isAmountValid.
     */
    int getAmountValue() {
        try {
            return Integer.parseInt(amountEdit.getText().toString());
        } catch (NumberFormatException e) {
            return  0;
        }
    }

    /**
     * Returns 0 without an acquiringOrder; 0 matches no case in updateUi, so payState is left
     * unchanged.
     */
    int getPaymentStatus() {
        return TaxiApplication.orderState.acquiringOrder != null ? TaxiApplication.orderState.acquiringOrder.id : 0;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                CityEntry entry = TaxiApplication.orderState.acquiringOrder;
                // The card form counts as loaded only when the finished URL equals
                // acquiringOrder.name exactly, the URL loadCardForm requested. Pages reached by
                // redirect do not count.
                if (entry != null && TextUtils.equals(url, entry.name)) {
                    payState = PayState.LoadedCardForm;
                    updateUi();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Bank app links are turned into an Intent instead of being loaded in the WebView.
                // Clearing the component and selector and adding BROWSABLE makes it resolve only
                // through browsable intent filters, not through a component named in the URL.
                if (url.startsWith("intent:") || url.startsWith("sberpay:") || url.startsWith("sbolpay:")) {
                    Intent sberIntent = null;
                    try {
                        sberIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        // Returning true even when parsing fails keeps the WebView from trying to
                        // load the scheme itself.
                        return true;
                    }
                    sberIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    sberIntent.setComponent(null);
                    sberIntent.setSelector(null);
                    try {
                        startActivity(sberIntent);
                    } catch (Exception e) {
                        TaxiApplication.showMessage("Не найдено приложение банка");
                    }
                    return true;
                }

                // The markers are matched anywhere in the URL. Both outcomes ask for a payment
                // check and clear the loading flag 2000 ms later.
                boolean finished = url.contains("finishEC40DE3DB726415EAFA33DA18D021089");
                boolean failed = url.contains("failEC40DE3DB726415EAFA33DA18D021089");
                if (finished) {
                    TaxiApplication.orderManager.checkPayment(TaxiApplication.orderState.acquiringOrder.code);
                    hideLoaderDelayed(2000);
                    payState = PayState.Finish;
                    updateUi();
                }
                if (failed) {
                    TaxiApplication.orderManager.checkPayment(TaxiApplication.orderState.acquiringOrder.code);
                    hideLoaderDelayed(2000);
                    payState = PayState.Finish;
                    TaxiApplication.showMessage("Ошибка при выполнении платежа");
                    // A failure leaves the screen; for acquiringKind 2, onBackPressed requests
                    // another payment check.
                    onBackPressed();
                }

                // Returning true stops the WebView from loading the marker URL; every other URL
                // loads normally.
                if (finished || failed) {
                    return true;
                }
                return false;
            }
        });
    }

    private void detachWebView() {
        // Stops page callbacks from reaching the activity while it is paused; initWebView attaches
        // a new client in onResume.
        webView.setWebViewClient(null);
    }

    private void hideLoaderDelayed(int delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TaxiApplication.orderManager.setLoading(false);
            }
        }, delay);
    }

    /**
     * Loads the page only from None, Creating, Created or WaitRegistry. Once LoadingCardForm is
     * set, later status-2 updates do nothing, so each updateUi does not reload the page.
     */
    void loadCardForm() {
        switch (payState) {
            case None:
            case Creating:
            case Created:
            case WaitRegistry:
                webView.loadUrl(TaxiApplication.orderState.acquiringOrder.name);
                payState = PayState.LoadingCardForm;
                break;
        }
    }

    void updateUi() {
        // If the settlement disappears after registration has begun, the screen closes. From None,
        // Creating or Created it stays open.
        if (TaxiApplication.orderState.acquiringOrder == null) {
            switch (payState) {
                case WaitRegistry:
                case LoadingCardForm:
                case LoadedCardForm:
                case Finish:
                    onBackPressed();
                    return;
            }
        }

        // The server status overrides payState. E.g. status 2 while in WaitRegistry runs
        // loadCardForm, which sets LoadingCardForm, and the loading view then shows "Загрузка
        // платёжной страницы...".
        switch (getPaymentStatus()) {
            case 1: //платеж создан, ждем регистрации
                payState = PayState.WaitRegistry;
                break;
            case 2: //платеж зарегистрирован
                loadCardForm();
                break;
            case 3: //платеж подтвержден
                payState = PayState.Finish;
                break;
        }

        String status = "";
        switch (payState) {
            case Creating:
                status = "Запрос на регистрацию платежа...";
                break;
            case WaitRegistry:
                status = "Ожидание подтверждения регистрации платежа...";
                break;
            case None:
                break;
            case Created:
                status = "Регистрация платежа...";
                break;
            case LoadingCardForm:
                status = "Загрузка платёжной страницы...";
                break;
            case LoadedCardForm:
                status = "Платёжная страница загружена";
                break;
            // Finish has no status text; the views are set below.
            case Finish:
                break;
        }

        switch (payState) {
            case Creating:
            case Created:
            case WaitRegistry:
            case LoadingCardForm:
                formLayout.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                statusText.setText(status);
                break;
            case None:
                // afterTextChanged calls updateUi, so the button tracks the amount as it is typed.
                payButton.setEnabled(isAmountValid());
                formLayout.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                break;
            case Finish:
                payButton.setEnabled(false);
                formLayout.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                statusText.setText(status);
                break;
            case LoadedCardForm:
                payButton.setEnabled(false);
                formLayout.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The minimum is minTopUpAmount, or 1 in a debuggable build. E.g. "0" or an empty field gives 0
     * and fails.
     */
    boolean isAmountValid() {
        long min = 1;
        if (TaxiConfig.isReleaseBuild()) min = TaxiApplication.orderState.minTopUpAmount;
        return getAmountValue() >= min;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TaxiApplication.getViewState(this);
        setContentView(R.layout.acquiring);
        formLayout = findViewById(R.id.acquiring_form);
        webView = findViewById(R.id.acquiring_web_view);
        loadingView = findViewById(R.id.acquiring_progress);
        statusText = findViewById(R.id.acquiring_status);
        amountEdit = findViewById(R.id.acquiring_amount);
        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit reruns updateUi so the pay button's enabled state stays current.
                updateUi();
            }
        });
        amountEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The keyboard's Done action submits exactly as the pay button does.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitPayment();
                    return true;
                }
                return false;
            }
        });
        emailLabel = findViewById(R.id.receipt_email_label);
        emailEdit = findViewById(R.id.receipt_email);
        // Prefilled from the stored receipt email; submitPayment writes the edited value back.
        emailEdit.setText(TaxiApplication.serverConnection.getReceiptEmail());

        // The label and field are shown only when cashRegisterType is 2.
        emailLabel.setVisibility(TaxiApplication.orderState.cashRegisterType == 2 ? View.VISIBLE : View.GONE);
        emailEdit.setVisibility(TaxiApplication.orderState.cashRegisterType == 2 ? View.VISIBLE : View.GONE);
        payButton = findViewById(R.id.acquiring_pay);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPayment();
            }
        });
        TextView minChargeTextView = findViewById(R.id.acquiring_conditions); //надпись с условиями: минимальная сумма пополнения
        minChargeTextView.setText(String.format("Введите сумму пополнения не менее %s и нажмите ОК. "
                + "После этого программа предложит ввести данные вашей банковской карты и подтвердить платёж",
                TaxiApplication.formatMoney(TaxiApplication.orderState.minTopUpAmount)));

        // A saved loading or loaded card form is set back to WaitRegistry, because loadCardForm
        // ignores those two states. The page then loads again on the next status 2.
        if (savedInstanceState != null) {
            this.payState = (PayState) savedInstanceState.getSerializable("PayState");
            if (payState == PayState.LoadingCardForm || payState == PayState.LoadedCardForm)
                payState = PayState.WaitRegistry;
        }
        // A fresh start, or a bundle without the key, begins at None.
        if (payState == null) payState = PayState.None;

        helpButton = findViewById(R.id.acquiring_help);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // acquiringKind 2 gets one help page and every other kind gets the other.
                if (TaxiApplication.orderState.acquiringKind == 2) HtmlHelp.showYookassaDesc(AcquiringActivity.this);
                else HtmlHelp.showSberbankDesc(AcquiringActivity.this);
            }
        });
        offerLink = findViewById(R.id.acquiring_offer);
        offerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HtmlHelp.show(AcquiringActivity.this, TaxiApplication.orderState.companyRequisites);
            }
        });
        // The offer link is hidden when there are no requisites to show.
        offerLink.setVisibility(TextUtils.isEmpty(TaxiApplication.orderState.companyRequisites) ? View.GONE : View.VISIBLE);
    }

    /**
     * An invalid amount only shows the minimum. Otherwise Creating is set and drawn before
     * createPayment is called, so the loading view is up while the request runs. The loading flag
     * is cleared 3000 ms later.
     */
    private void submitPayment() {
        if (!isAmountValid()) {
            TaxiApplication.showMessage("Минимальная сумма пополнения " + TaxiApplication.formatMoney(TaxiApplication.orderState.minTopUpAmount));
            return;
        }
        TaxiApplication.serverConnection.setReceiptEmail(emailEdit.getText().toString());
        hideKeyboard();
        payState = PayState.Creating;
        updateUi();
        TaxiApplication.orderManager.createPayment(getAmountValue(), emailEdit.getText().toString());
        hideLoaderDelayed(3000);
    }

    @Override
    public void onBackPressed() {
        AppLog.debug(this, "onBackPressed");
        // For acquiringKind 2, leaving the screen asks for a payment check whenever a settlement
        // exists.
        if (TaxiApplication.orderState.acquiringKind == 2) {
            if (TaxiApplication.orderState.acquiringOrder != null) {
                TaxiApplication.orderManager.checkPayment(TaxiApplication.orderState.acquiringOrder.code);
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the activity is recreated.
        outState.putSerializable("PayState", payState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with detachWebView in onPause, so a client is attached only while the activity is
        // resumed.
        initWebView();
        updateUi();

        // On a fresh form the keyboard opens after 300 ms with the amount selected, so the first
        // digit typed replaces it.
        if (payState == PayState.None) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard(amountEdit);
                    amountEdit.selectAll();
                }
            }, 300);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        detachWebView();
    }

    @Override
    public void visit(BaseNode node) {
        super.visit(node);
        switch (node.type) {
            case 9:
                if (TaxiApplication.orderState.acquiringOrder == null && payState == PayState.Created) {
                    onBackPressed();
                } else {
                    updateUi();
                }
                break;
            case 83:
                if (payState == PayState.Creating) {
                    payState = PayState.Created;
                    updateUi();
                }
                break;
        }
    }

    @Override
    public boolean matches(BaseNode node) {
        boolean handled = super.matches(node);
        switch (node.type) {
            case 83:
                onBackPressed();
                break;
        }
        return handled;
    }
}
