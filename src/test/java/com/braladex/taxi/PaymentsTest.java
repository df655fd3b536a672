package com.braladex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.braladex.taxi.activity.AcquiringActivity;
import com.braladex.taxi.activity.CardBindingActivity;
import com.braladex.taxi.activity.HtmlHelp;
import com.braladex.taxi.activity.MainInet;
import com.braladex.taxi.activity.SelectBankActivity;
import dispatch.DispatchState;
import https.JsonServer;
import app.core.TaxiApplication;

/**
 * Pay-outs (HTTPS stand-in, stubs/https), top-ups through the bank's pay page and bound cards
 * (dispatch stand-in) with the data of stubs/data/payments.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest extends StandInTest {

    /**
     * One instance per test, created in startHttps() and stopped in stopHttps().
     */
    private JsonServer https;

    @Before
    public void startHttps() throws Exception {
        // the app's fixed base URL https://app.dispatch.example:16119/ (stubs/hosts)
        https = JsonServer.start(16119, server.state(), Paths.get("stubs/data"));
    }

    @After
    public void stopHttps() {
        // Stopping after each test frees port 16119 for the next test's server.
        https.stop();
    }

    /** Logs in as demo, opens Финансы and there the item with this text. */
    private Activity financeItem(String text) throws Exception {
        logIn("demo", "demo");
        Activity menu = open(MainInet.class, null);
        clickItem(menu.findViewById(R.id.list), "Финансы");
        Activity finance = follow();
        clickItem(finance.findViewById(R.id.menu_list), text);
        return follow();
    }

    /**
     * Taps the positive button of the most recent dialog, so it has to run after the click that
     * shows the confirmation.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Types the sum and lets the 600 ms pause before the fee request pass. */
    private static void typeSum(Activity screen, String sum) {
        ((EditText) screen.findViewById(R.id.EditSum)).setText(sum);
        // 700 ms is more than the 600 ms pause, so the fee request for this sum has been sent once
        // this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    private int balance() {
        // The account is read inside the state's monitor, as the other reads of the shared state
        // are.
        synchronized (server.state()) {
            return server.state().account("demo").balance;
        }
    }

    @Test
    public void payoutShowsFeeAndPaysToTheSbpBankPicked() throws Exception {
        Activity payout = financeItem("Вывод средств на карту");
        ((Spinner) payout.findViewById(R.id.SpinnerPaymentMethod)).setSelection(1);
        typeSum(payout, "1000");
        TextView tax = payout.findViewById(R.id.TextTax);
        // 2 % of 1000, at least 30
        assertTrue(idleUntil(() -> tax.getVisibility() == View.VISIBLE && tax.getText().toString().contains("1030"), 10000));

        payout.findViewById(R.id.TextViewSbpBank).performClick();
        Activity banks = follow();
        assertTrue(banks instanceof SelectBankActivity);
        ListView list = banks.findViewById(R.id.bankList);
        // Six banks load; typing "альфа" filters the list to the single row Альфа-Банк, which is
        // tapped.
        assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6, 10000));
        ((EditText) banks.findViewById(R.id.bankSearch)).setText("альфа");
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertTrue(banks.isFinishing());
        back();

        ((EditText) payout.findViewById(R.id.EditPhoneNumber)).setText("9001234567");
        assertEquals("Альфа-Банк", ((TextView) payout.findViewById(R.id.TextViewSbpBank)).getText().toString());
        assertTrue(payout.findViewById(R.id.ButtonClose).isEnabled());
        payout.findViewById(R.id.ButtonClose).performClick();
        confirm();
        assertTrue(idleUntil(payout::isFinishing, 10000));
        assertEquals("Платёж зарегистрирован, ожидайте перевода в ближайшее время", lastToast());
        // The starting balance of 1500 loses the sum plus the fee: 1500 − 1030 = 470.
        assertEquals(1500 - 1030, balance());
        synchronized (server.state()) {
            // The newest history entry is the last one, read inside the same monitor.
            DispatchState.Payment last = server.state().account("demo").history.get(server.state().account("demo").history.size() - 1);
            assertEquals("Вывод средств через СБП", last.title());
            assertEquals("Альфа-Банк, +79001234567", last.comment());
        }
    }

    @Test
    public void payoutOverTheBalanceIsRefused() throws Exception {
        Activity payout = financeItem("Вывод средств на карту");
        ((EditText) payout.findViewById(R.id.EditCardNumber)).setText("4276 3800 1234 5678");
        View pay = payout.findViewById(R.id.ButtonClose);
        // the fee of 100 comes after the sum changed: it enables nothing
        typeSum(payout, "100");
        ((EditText) payout.findViewById(R.id.EditSum)).setText("1480");
        // The button must stay off until the pause for 1480 has passed and that sum's own fee has
        // arrived.
        assertFalse(idleUntil(pay::isEnabled, 2000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(idleUntil(pay::isEnabled, 10000));
        pay.performClick();
        confirm();
        assertTrue(idleUntil(() -> "Недостаточно средств на балансе".equals(lastToast()), 10000));
        // the screen is back at the sum, open to change
        assertTrue(payout.findViewById(R.id.EditSum).isEnabled());
        assertFalse(payout.isFinishing());
        // A refused payout leaves the balance at its starting 1500.
        assertEquals(1500, balance());
    }

    /** The pay page's link to the finish marker, read from the bank stand-in over HTTPS as the WebView would. */
    private static String finishLink(String payUrl) throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        try (FileInputStream cert = new FileInputStream("src/main/assets/g5TaxiServer.cer")) {
            trusted.setCertificateEntry("stand-in", CertificateFactory.getInstance("X.509").generateCertificate(cert));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection page = (HttpsURLConnection) new URL(payUrl).openConnection();
        page.setSSLSocketFactory(tls.getSocketFactory());
        String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Takes the first href that contains "finish" and resolves it against the pay URL, so
        // relative links work too.
        Matcher finish = Pattern.compile("href=\"([^\"]*finish[^\"]*)\"").matcher(html);
        assertTrue(html, finish.find());
        return new URL(new URL(payUrl), finish.group(1)).toString();
    }

    @Test
    public void topUpRefusesTooLittleAndReportsAnUnpaidPayPage() throws Exception {
        Activity topUp = financeItem("Пополнить баланс");
        assertTrue(topUp instanceof AcquiringActivity);
        topUp.findViewById(R.id.acquiring_help).performClick();
        Activity help = follow();
        assertTrue(help instanceof HtmlHelp);
        assertTrue(shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data.contains("Сбербанк"));
        back();

        EditText amount = topUp.findViewById(R.id.acquiring_amount);
        amount.setText("20");
        topUp.findViewById(R.id.acquiring_pay).performClick();
        assertTrue(idleUntil(() -> "Минимальная сумма пополнения 50 ₽".equals(lastToast()), 5000));
        assertTrue(server.state().requests(83).isEmpty());

        amount.setText("500");
        topUp.findViewById(R.id.acquiring_pay).performClick();
        assertTrue(idleUntil(() -> server.state().lastRequest(83) != null, 10000));
        poll();
        WebView page = topUp.findViewById(R.id.acquiring_web_view);
        assertTrue(idleUntil(() -> shadowOf(page).getLastLoadedUrl() != null, 10000));
        String payUrl = shadowOf(page).getLastLoadedUrl();
        assertTrue(payUrl, payUrl.startsWith("https://app.dispatch.example:16119/pay/"));

        // the bank's page goes to the finish marker, but the bank has no money: the screen's check is refused and it closes
        shadowOf(page).getWebViewClient().onPageFinished(page, payUrl);
        // Finishing the pay page itself keeps the WebView visible; only the finish link hides it.
        assertEquals(View.VISIBLE, page.getVisibility());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, finishLink(payUrl));
        assertEquals(View.GONE, page.getVisibility()); // the check's progress instead
        assertFalse(topUp.isFinishing());
        assertTrue(idleUntil(topUp::isFinishing, 10000));
        assertEquals("Платёж не оплачен", lastToast());
        assertEquals(1500, balance());
    }

    @Test
    public void boundCardIsListedAndDeleted() throws Exception {
        logIn("demo", "demo");
        Activity cards = open(CardBindingActivity.class, null);
        TextView card = cards.findViewById(R.id.maskedPanText);
        // The bound card shows its masked number once the bindings reply arrives.
        assertTrue(idleUntil(() -> "427638******1234".equals(card.getText().toString()), 10000));

        cards.findViewById(R.id.deleteButton).performClick();
        confirm();
        // After deletion both layouts must be visible and the account's card list must be empty.
        assertTrue(idleUntil(() -> cards.findViewById(R.id.noBindingsLayout).getVisibility() == View.VISIBLE
                && cards.findViewById(R.id.bindingsLayout).getVisibility() == View.VISIBLE, 10000));
        synchronized (server.state()) {
            assertTrue(server.state().account("demo").cards.isEmpty());
        }
    }
}
