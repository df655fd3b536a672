package com.braladex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.TaxiApplication;
import com.braladex.taxi.activity.CurrentOrder;
import com.braladex.taxi.activity.Regions;
import dispatch.DispatchState;

/** The current order: status steps, calls, stops, maps, refusals and QR payment. */
@RunWith(RobolectricTestRunner.class)
public class CurrentOrderTest extends StandInTest {

    /** Logged in with order {@code id} taken by the driver, on its current-order screen. */
    private Activity current(int id) throws Exception {
        logIn("demo", "demo");
        DispatchState.Order o = server.state().order(id);
        o.driver = "demo";
        o.status = 1;
        poll();
        assertTrue(idleUntil(() -> TaxiApplication.orderState.findOrderById(id) != null, 5000));
        return open(CurrentOrder.class, new Intent().putExtra("orderId", id));
    }

    /** Presses the status button and waits until the stand-in holds {@code status}. */
    private void press(Activity screen, int id, int status) throws Exception {
        screen.findViewById(R.id.CurrentOrder_status).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        if (confirm != null && confirm.isShowing()) confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> server.state().order(id).status == status, 5000));
    }

    @Test
    public void orderGoesOnPlaceDriveAndComplete() throws Exception {
        Activity screen = current(5001);
        Button status = screen.findViewById(R.id.CurrentOrder_status);
        assertEquals("На месте", status.getText().toString());
        press(screen, 5001, 2);
        assertTrue(idleUntil(() -> "Повёз".contentEquals(status.getText()), 5000));
        assertEquals("Ждите клиента", lastToast());
        press(screen, 5001, 3);
        assertTrue(idleUntil(() -> "Выполнил".contentEquals(status.getText()), 5000));
        assertEquals("Счастливого пути", lastToast());
        press(screen, 5001, DispatchState.Order.DONE);
        assertEquals(1, server.state().requests(33).size());
        assertTrue(idleUntil(screen::isFinishing, 5000));
        awaitScreen(Regions.class, 5000);
    }
}
