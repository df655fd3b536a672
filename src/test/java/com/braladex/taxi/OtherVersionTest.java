package com.braladex.taxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import app.core.AddressDatabase;
import app.core.NamedItem;
import app.core.TaxiApplication;
import com.braladex.taxi.activity.DriverTimeTable;
import com.braladex.taxi.activity.DriverWantsToAddress;
import com.braladex.taxi.activity.DriversTimetable;
import com.braladex.taxi.activity.ForemanStatistics;
import com.braladex.taxi.activity.MyRelations;
import com.braladex.taxi.activity.SelectStreet;
import com.braladex.taxi.activity.TestActivity;
import dispatch.DispatchState;

/** Screens from another version (nothing opens them) against the stand-in (stubs/data/other_version.txt). */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionTest extends StandInTest {

    /** The rows of a list as its adapter shows them: the texts of each row's views, joined. */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A missing adapter gives an empty list rather than an exception, so callers can poll
        // rows(list).size() before the data has arrived.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            out.add(texts(adapter.getView(i, null, list)).trim());
        return out;
    }

    private static String texts(View v) {
        // Depth-first: each TextView, including subclasses such as EditText or CheckBox, adds its
        // text plus a space, and a group joins its children in order. For example, a group holding
        // TextViews "a" and "b" gives "a b ", which rows() trims to "a b". Views of any other kind
        // add nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        String s = "";
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /** Taps the MyRelations row with this caption and opens the screen it starts. */
    private Activity relation(String caption) throws Exception {
        ListView menu = open(MyRelations.class, null).findViewById(R.id.list);
        // Asserting that the caption is present keeps indexOf from returning -1 into the tap
        // below.
        assertTrue(rows(menu).contains(caption));
        menu.performItemClick(null, rows(menu).indexOf(caption), 0);
        return follow();
    }

    private static void invite(Activity screen, String name, String phone) {
        ((EditText) screen.findViewById(R.id.nameEdit)).setText(name);
        ((EditText) screen.findViewById(R.id.phoneEdit)).setText(phone);
        // Validation and the server's answer come back asynchronously, so callers wait on the
        // toast or on the screen finishing.
        screen.findViewById(R.id.okButton).performClick();
    }

    @Test
    public void clientInviteWithoutPhoneIsRefusedAndWithPhoneRecorded() throws Exception {
        logIn("demo", "demo");
        Activity screen = relation("Привлечь клиента");
        assertTrue(((TextView) screen.findViewById(R.id.infoText)).getText().toString()
                .contains("начисленно 10 Башей, если поездка выполнена в течение 30 дней"));
        // An empty phone is refused with a toast and the screen stays open. The same screen then
        // accepts the filled-in form and finishes.
        invite(screen, "Кузнецов Олег", "");
        assertTrue(idleUntil(() -> "Не указан телефон".equals(lastToast()), 10000));
        assertFalse(screen.isFinishing());
        invite(screen, "Кузнецов Олег", "79005550303");
        assertTrue(idleUntil(screen::isFinishing, 10000));
        assertTrue(lastToast().startsWith("Клиент успешно добавлен"));
        List<DispatchState.Invite> invites = server.state().account("demo").invites;
        // Only the last invite is checked, because the account can already hold earlier entries.
        // It must equal exactly false, the typed name, the typed phone and 0.
        DispatchState.Invite last = invites.get(invites.size() - 1);
        assertEquals(new DispatchState.Invite(false, "Кузнецов Олег", "79005550303", 0), last);
    }

    @Test
    public void invitedDriverShowsInStatistics() throws Exception {
        logIn("demo", "demo");
        Activity screen = relation("Привлечь водителя");
        invite(screen, "Морозов Илья", "79005550404");
        assertTrue(idleUntil(screen::isFinishing, 10000));
        assertTrue(lastToast().startsWith("Водитель успешно добавлен"));
        ListView stats = relation("Статистика").findViewById(R.id.list);
        assertTrue(idleUntil(() -> rows(stats).size() == 5, 10000));
        assertEquals(List.of("Приглашено клиентов: 2", "Поездок клиентов: 4", "Приглашено водителей: 2",
                "Заказов водителей: 7", "Начислено Башей: 215"), rows(stats));
    }

    @Test
    public void timetableIsChangedSavedAndCounted() throws Exception {
        logIn("demo", "demo");
        Activity screen = open(DriverTimeTable.class, null);
        ListView list = screen.findViewById(R.id.listView);
        // The adapter is null until the timetable reply arrives, hence the null check inside the
        // wait.
        assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4, 10000));
        // The checkbox of row 1 starts unchecked; after one tap and a save, the account's periods
        // must be exactly 0, 1 and 2.
        CheckBox second = list.getAdapter().getView(1, null, list).findViewById(R.id.groupCheckBox);
        assertFalse(second.isChecked());
        second.performClick();
        ((ViewGroup) list.getParent()).getChildAt(1).performClick(); // Сохранить
        assertTrue(idleUntil(screen::isFinishing, 10000));
        assertArrayEquals(new int[] {0, 1, 2}, server.state().account("demo").periods);

        ListView drivers = open(DriversTimetable.class, null).findViewById(R.id.list);
        // The per-period counts are read from DriversTimetable once all four rows are shown.
        assertTrue(idleUntil(() -> rows(drivers).size() == 4, 10000));
        assertEquals(List.of("Пн 08:00–20:00: 5", "Пн 20:00–08:00: 2", "Вт 08:00–20:00: 3", "Вт 20:00–08:00: 0"), rows(drivers));
    }

    @Test
    public void wantedAddressIsSetAndCleared() throws Exception {
        logIn("demo", "demo");
        // The streets the app keeps for the driver's tariff (the street list reply fills them).
        ArrayList<NamedItem> streets = new ArrayList<>();
        // Each Street's id and name become a NamedItem's code and label, stored under the active
        // tariff's id, so the picker has streets to list.
        for (DispatchState.Street s : server.state().streets) {
            NamedItem item = new NamedItem();
            item.code = s.id();
            item.label = s.name();
            streets.add(item);
        }
        AddressDatabase db = new AddressDatabase(RuntimeEnvironment.getApplication());
        db.saveStreets(TaxiApplication.orderState.activeTariff.id, streets);
        // The database is closed before the screen opens, so the screen reads the saved streets
        // through its own connection.
        db.close();

        Activity screen = open(DriverWantsToAddress.class, null);
        pickStreet(screen, "Мира");
        assertEquals("Мира", ((TextView) screen.findViewById(R.id.street)).getText().toString());
        ((EditText) screen.findViewById(R.id.house)).setText("12");

        TextView current = screen.findViewById(R.id.current_address);
        TextView button = screen.findViewById(R.id.confirm_button);
        // Each press toggles: setting shows current_address, switches the button to reset and
        // writes the wantedAddress flag; resetting hides it, empties the flag and adds the address
        // to the recent list.
        button.performClick();
        assertTrue(idleUntil(() -> current.getVisibility() == View.VISIBLE, 10000));
        assertEquals("Мира 12", current.getText().toString());
        assertEquals("Сбросить адрес", button.getText().toString());
        assertEquals("2;12;", server.state().account("demo").flags.get("wantedAddress")); // no name typed

        button.performClick();
        assertTrue(idleUntil(() -> current.getVisibility() == View.GONE, 10000));
        assertEquals("", server.state().account("demo").flags.get("wantedAddress"));
        assertEquals("Задать адрес", button.getText().toString());
        ListView recent = screen.findViewById(R.id.list);
        assertEquals(List.of("Мира 12"), rows(recent));

        // A name given to a saved address stays with it, and is not saved for the next one.
        TextView name = screen.findViewById(R.id.address_name);
        // Tapping a recent entry refills the fields, and the name typed after it is kept with that
        // address once it has been set and reset again.
        recent.performItemClick(null, 0, 0);
        name.setText("Автобаза");
        button.performClick();
        assertTrue(idleUntil(() -> current.getVisibility() == View.VISIBLE, 10000));
        button.performClick();
        assertTrue(idleUntil(() -> current.getVisibility() == View.GONE, 10000));
        pickStreet(screen, "Вокзальная");
        ((EditText) screen.findViewById(R.id.house)).setText("3");
        button.performClick();
        assertTrue(idleUntil(() -> current.getVisibility() == View.VISIBLE, 10000));
        // With no name typed, the flag for Вокзальная 3 takes the same form as for Мира 12 above.
        assertEquals("4;3;", server.state().account("demo").flags.get("wantedAddress"));
        button.performClick();
        assertTrue(idleUntil(() -> current.getVisibility() == View.GONE, 10000));
        // The newest address comes first, and a named entry shows as "name (street house)". The
        // name field is empty afterwards, so the name was not carried over to Вокзальная 3.
        assertEquals(List.of("Вокзальная 3", "Автобаза (Мира 12)"), rows(recent));
        assertEquals("", name.getText().toString());
    }

    /** Picks a street for the wanted address through the street list. */
    private void pickStreet(Activity screen, String street) throws Exception {
        // Tapping the street field starts SelectStreet for a result. The test opens that screen
        // itself with the captured intent, taps the street, and passes the picker's result code
        // and intent back with receiveResult.
        screen.findViewById(R.id.street).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        Activity select = open(SelectStreet.class, pick.intent);
        ListView streetList = select.findViewById(R.id.streetList);
        streetList.performItemClick(null, rows(streetList).indexOf(street), 0);
        assertTrue(select.isFinishing());
        shadowOf(screen).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // Leaves the picker screen.
        back();
    }

    @Test
    public void foremanStatisticsArePolled() throws Exception {
        logIn("demo", "demo");
        ListView list = open(ForemanStatistics.class, null).findViewById(R.id.list);
        // The first wait sets the starting counts: nobody on break and one driver on the line.
        assertTrue(idleUntil(() -> rows(list).contains("На перерыве: 0"), 10000));
        assertTrue(rows(list).contains("На линии: 1"));
        // The status change is made inside the state's monitor, the same one the other tests use
        // to read the state.
        synchronized (server.state()) {
            server.state().account("ivanov").status = 2;
        }
        // Moving the main looper on by 8 s lets the screen poll again without being reopened.
        // After that, ivanov's status 2 must show as one on break and none on the line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(idleUntil(() -> rows(list).contains("На перерыве: 1"), 10000));
        assertTrue(rows(list).contains("На линии: 0"));
    }

    @Test
    public void compassTurnsToTheNorth() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are added before the activity opens, so they exist when it looks them up
        // and registers for events.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        Activity screen = open(TestActivity.class, null);
        // Lying flat, the magnetic north 45° right of the top edge: the needle turns 45° clockwise.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {20, 20, -40}).build());
        float[] turned = new float[1];
        View compass = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The Canvas subclass adds up every rotate() made while the view draws, and the total must
        // be 45° within half a degree.
        compass.draw(new Canvas() {
            @Override
            public void rotate(float degrees) {
                turned[0] += degrees;
            }
        });
        assertEquals(45, turned[0], 0.5);
    }
}
