package com.braladex.taxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

import app.core.TaxiApplication;
import com.braladex.taxi.activity.Regions;
import dispatch.DispatchState.Account;

/** Starting a shift from the Regions tariff panel (stubs/data/shift.txt) and ending a break. */
@RunWith(RobolectricTestRunner.class)
public class ShiftTest extends StandInTest {

    /** ivanov (is_gdgv) off shift, his taxi service with or without extra services: logs in and opens Regions once its tariff panel is shown. */
    private Activity regionsOffShift(boolean services) throws Exception {
        Account ivanov = server.state().account("ivanov");
        ivanov.status = 0;
        // Without additional_services the confirm button starts the shift at once; with them, it
        // leads to a services screen first.
        if (!services) server.state().settings.remove("additional_services");
        logIn("ivanov", "qwerty");
        Activity regions = open(Regions.class, null);
        // The tariff panel becomes visible only after the login's data has arrived.
        assertTrue(idleUntil(() -> regions.findViewById(R.id.tariff_panel).getVisibility() == View.VISIBLE, 10000));
        return regions;
    }

    /** Opens the planned-work screen from the panel and waits for its parameters (cmd 93). */
    private Activity plannedWork(Activity regions) throws Exception {
        regions.findViewById(R.id.planned_work_button).performClick();
        Activity work = follow();
        assertTrue(idleUntil(() -> work.findViewById(R.id.confirmButton).getVisibility() == View.VISIBLE, 10000));
        return work;
    }

    /** Turns the hour picker as a driver does. */
    private static void pick(Activity work, int hours) {
        // NumberPicker.setValue does not notify the listener, so the listener is called by hand
        // with the old and new values, as a user's scroll would do.
        NumberPicker picker = work.findViewById(R.id.hourPicker);
        int old = picker.getValue();
        picker.setValue(hours);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, hours);
    }

    /** The start of the current hour, where a shift asked for now starts. */
    private static long hourStart() {
        // Truncates the local time to the hour, then converts it to epoch milliseconds in the
        // system zone; for example, 14:37:12 becomes 14:00:00.
        return LocalDateTime.now().truncatedTo(ChronoUnit.HOURS).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Whether the planned end lies this many hours after the start of an hour the test ran in. */
    private static boolean endsAfter(long plannedEnd, int hours, long startedIn) {
        // For 12 hours, 43,200,000 ms is subtracted; the L suffix keeps the product in long.
        long start = plannedEnd - hours * 3600000L;
        // Accepting either hour start lets a test that crossed an hour boundary still pass.
        return start == startedIn || start == hourStart();
    }

    private static String dialog() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Gives "" when no dialog was shown or the last one is closed, so a comparison fails
        // instead of throwing.
        return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    /**
     * Fails with a NullPointerException when no dialog has been shown.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void shiftStartsForChosenHours() throws Exception {
        // The hour is taken before the login, since the shift may be started after an hour
        // boundary.
        long hour = hourStart();
        Activity regions = regionsOffShift(false);
        // The button's text reflects the account's booked entry, loaded with the login.
        assertTrue(((TextView) regions.findViewById(R.id.planned_work_button)).getText().toString().endsWith("Вы записаны: VIP"));
        Activity work = plannedWork(regions);
        NumberPicker picker = work.findViewById(R.id.hourPicker);
        assertEquals(8, picker.getValue()); // the booked VIP entry ends 8 hours on
        pick(work, 12);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the income counts up
        // the planned income of hours 1..12, the last one included
        assertEquals("3650", ((TextView) work.findViewById(R.id.timerText)).getText().toString());
        work.findViewById(R.id.confirmButton).performClick();
        // Confirming finishes the screen, and back then pops it so that Regions resumes.
        assertTrue(work.isFinishing());
        back();
        Account ivanov = server.state().account("ivanov");
        // Status 1 is what each shift start in these tests must reach.
        assertTrue(idleUntil(() -> ivanov.status == 1, 10000));
        assertTrue(endsAfter(ivanov.plannedEnd, 12, hour));
        // Once the shift starts, the tariff panel is hidden.
        assertTrue(idleUntil(() -> regions.findViewById(R.id.tariff_panel).getVisibility() == View.GONE, 10000));
    }

    @Test
    public void shiftStartsWithChosenServices() throws Exception {
        long hour = hourStart();
        Activity work = plannedWork(regionsOffShift(true));
        // With extra services offered, the confirm button reads "Далее" instead of starting the
        // shift.
        assertEquals("Далее", ((TextView) work.findViewById(R.id.confirmButton)).getText().toString());
        work.findViewById(R.id.confirmButton).performClick();
        Activity services = follow();
        ListView list = services.findViewById(R.id.updateList);
        assertEquals(2, list.getAdapter().getCount());
        list.getAdapter().getView(1, null, list).findViewById(R.id.serviceCheckBox).performClick(); // Багаж
        services.findViewById(R.id.bottomButton).performClick();
        Account ivanov = server.state().account("ivanov");
        assertTrue(idleUntil(() -> ivanov.status == 1, 10000));
        // The picker was left alone, so the end is the 8-hour default seen in the first test.
        assertTrue(endsAfter(ivanov.plannedEnd, 8, hour));
        assertArrayEquals(new int[] {2}, ivanov.services);
    }

    @Test
    public void shiftStartsWithUnlimit() throws Exception {
        Account ivanov = server.state().account("ivanov");
        // This setup, together with the balance below, is what the test needs for the unlimit
        // button to appear.
        ivanov.entryStatus = 0; // not booked today: the panel offers the unlimits
        ivanov.balance = 1000;
        Activity regions = regionsOffShift(true);
        View button = regions.findViewById(R.id.driver_unlimit_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Activity unlimit = follow();
        ListView offers = unlimit.findViewById(R.id.unlimit_list);
        assertEquals(4, offers.getAdapter().getCount()); // three offers and the note
        View offer = offers.getAdapter().getView(0, null, offers);
        // Row 3, drawn into a recycled offer row, must clear the zones text that the offer had
        // set.
        assertEquals("", ((TextView) offers.getAdapter().getView(3, offer, offers).findViewById(R.id.tariffZones)).getText().toString()); // the note on a reused row
        offers.getAdapter().getView(0, null, offers).performClick(); // Город на сутки, 300
        unlimit.findViewById(R.id.unlimitButton).performClick();
        follow().findViewById(R.id.bottomButton).performClick(); // no extra services
        assertTrue(idleUntil(() -> ivanov.status == 1, 10000));
        assertEquals("Город на сутки", ivanov.unlimitName);
        // The first offer costs 300, so a balance of 1000 becomes 700.
        assertEquals(700, ivanov.balance);
    }

    @Test
    public void breakIsEndedFromPanel() throws Exception {
        Account ivanov = server.state().account("ivanov");
        // Status 2 together with breakUntil puts the account on a break ending 20 minutes from
        // now.
        ivanov.status = 2;
        ivanov.breakUntil = System.currentTimeMillis() + 20 * 60000;
        logIn("ivanov", "qwerty");
        Activity regions = open(Regions.class, null);
        View panel = regions.findViewById(R.id.container);
        // Forces a status poll so that the app learns of the break without waiting for the regular
        // one.
        poll();
        assertTrue(idleUntil(() -> panel.getVisibility() == View.VISIBLE, 10000));
        // With a little under 20 minutes left, the label reads between 10:00 and 19:59.
        assertTrue(((TextView) regions.findViewById(R.id.timeLabel)).getText().toString().matches("1\\d:\\d\\d")); // minutes left
        panel.performClick();
        assertEquals("Вы находитесь на перерыве.\n\nЗавершить перерыв досрочно и выйти на линию?", dialog());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(idleUntil(() -> panel.getVisibility() == View.GONE, 10000));
        assertEquals(1, ivanov.status);
        // Field 3 of request 4 must be 1; the default of -1 makes a missing field fail.
        assertEquals(1, server.state().lastRequest(4).root.integer(3, -1));
    }

    @Test
    public void shorterShiftThanBookedWarnsOfFine() throws Exception {
        Activity work = plannedWork(regionsOffShift(false));
        // Five hours is shorter than the 8 booked, which brings up the fine warning.
        pick(work, 5);
        work.findViewById(R.id.confirmButton).performClick();
        // the booked entry as the screen shows it: "Вы записаны в смену с H:00 до E:00"
        String end = ((TextView) work.findViewById(R.id.statusText)).getText().toString().replaceAll(".* до (\\d+):00", "$1");
        assertEquals("Вы записаны в смену до " + end + ":00, но указали меньшее время. "
                + "Вы будете оштрафованы и Ваш статус будет понижен! Выбрать время работы заново?", dialog());
        press(DialogInterface.BUTTON_POSITIVE); // choose again
        // Choosing again sends no request 4 and leaves the status at 0.
        assertEquals(0, server.state().requests(4).size());
        assertEquals(0, server.state().account("ivanov").status);
    }
}
