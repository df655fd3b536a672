/*
 * Robolectric tests of the dispatcher chat and the messages list, run against a server whose state
 * the tests read and change directly. Each test logs in, opens the main menu and waits for its
 * chat item to show the unread count. The tests then check paging of older chat lines, sending a
 * line, the notice sound for a new dispatcher line and the rows of the messages screen. Replies
 * arrive asynchronously, so checks wait with idleUntil and a timeout.
 */
package com.braladex.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.core.ChatMessage;
import app.core.SoundQueue;
import app.core.TaxiApplication;
import com.braladex.taxi.activity.Chat;
import com.braladex.taxi.activity.MainInet;
import dispatch.DispatchState;

/** Chat with the dispatcher and the dispatcher messages, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends StandInTest {

    /** Position of the main menu item starting with this text, -1 if none. */
    private static int item(Activity menu, String prefix) {
        ListView list = menu.findViewById(R.id.list);
        // Rows are matched by prefix because the chat item's text carries a changing unread count.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((String) list.getAdapter().getItem(i)).startsWith(prefix)) return i;
        return -1;
    }

    private static String itemText(Activity menu, String prefix) {
        int i = item(menu, prefix);
        // Returns null rather than failing when the item is absent, so it can be polled before the
        // menu has filled.
        return i < 0 ? null : (String) ((ListView) menu.findViewById(R.id.list)).getAdapter().getItem(i);
    }

    /** Logs in, waits for the unread count in the menu and opens the chat from it. */
    private Activity openChat() throws Exception {
        TaxiApplication.orderState.messagesById.clear(); // as on a fresh start: the app keeps chat lines for its lifetime
        logIn("demo", "demo");
        Activity menu = open(MainInet.class, null);
        // The chat is opened only after the menu counts 4 unread lines, which shows the login's
        // chat data has arrived.
        assertTrue(idleUntil(() -> "Чат (новых: 4)".equals(itemText(menu, "Чат")), 10000));
        // The result is discarded, so the wait after the click sees only an intent started by it.
        lastStarted();
        ((ListView) menu.findViewById(R.id.list)).performItemClick(null, item(menu, "Чат"), 0);
        Intent[] chat = new Intent[1];
        // The one-element array lets the lambda hand the intent out.
        assertTrue(idleUntil(() -> (chat[0] = lastStarted()) != null, 10000));
        assertEquals(Chat.class.getName(), chat[0].getComponent().getClassName());
        return open(Chat.class, chat[0]);
    }

    private static List<Integer> ids(ListView list) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(((ChatMessage) list.getAdapter().getItem(i)).id);
        return ids;
    }

    /** Whether a chat request (79) has asked for the lines before this one. */
    private boolean asked(int before) {
        // Matches any chat request whose field 124 equals before; a request without that field
        // reads as -1, which matches no line id.
        return server.state().requests(79).stream().anyMatch(r -> r.root.integer(124, -1) == before);
    }

    @Test
    public void chatShowsMessagesInOrderWithTimesAndLoadsOlderAtTheTop() throws Exception {
        Activity chat = openChat();
        ListView list = chat.findViewById(R.id.chatMessages);
        // The first page (3..7) is first laid out at the list's top, which asks for what lies before 3.
        assertTrue(idleUntil(() -> list.getAdapter().getCount() == 7, 10000));
        // The first chat request asks for lines before 3, the oldest line of the first page.
        assertEquals(3, server.state().requests(79).get(0).root.integer(124, -1));
        // The list then stays at line 3, below its top: nothing before line 1 is asked until it is scrolled up.
        poll();
        assertFalse(asked(1));
        // Scrolling to row 0 is what must trigger the request for lines before 1.
        list.setSelection(0);
        assertTrue(idleUntil(() -> asked(1), 5000));
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7), ids(list));
        android.view.View row = list.getAdapter().getView(6, null, list);
        assertEquals("Не забудьте отметить обед в приложении.", ((TextView) row.findViewById(R.id.chatText)).getText().toString());
        assertEquals("Диспетчер", ((TextView) row.findViewById(R.id.chatSender)).getText().toString());
        String time = ((TextView) row.findViewById(R.id.chatTime)).getText().toString();
        // The expected clock time is formatted from the same instant in the local time zone, so
        // the check holds wherever the test runs.
        assertTrue(time, time.endsWith("2024 " + new SimpleDateFormat("HH:mm").format(new Date(1714565400000L))));
    }

    @Test
    public void sentMessageReachesDispatcherAndList() throws Exception {
        Activity chat = openChat();
        ListView list = chat.findViewById(R.id.chatMessages);
        EditText input = chat.findViewById(R.id.chatInput);
        // An empty input is submitted first, and only one send request may result, as checked
        // below.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        input.setText("Буду через 5 минут");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        poll(); // the status reply tells of the new line (124) when the send's own refresh was dropped
        // The sent line gets id 8, after the seven lines already held.
        assertTrue(idleUntil(() -> ids(list).contains(8), 20000));
        assertEquals(1, server.state().requests(83).size());
        // Index 7 of the account's chat is its eighth line, the one just sent.
        DispatchState.ChatLine sent = server.state().account("demo").chat.get(7);
        assertEquals("Буду через 5 минут", sent.text());
        assertTrue(sent.mine());
        ChatMessage shown = (ChatMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        assertEquals("Буду через 5 минут", shown.text);
        assertTrue(shown.mine);
        // The input is cleared after the send.
        assertEquals("", input.getText().toString());
    }

    @Test
    public void newDispatcherMessageRaisesUnreadCountAndSound() throws Exception {
        List<Integer> sounds = new ArrayList<>();
        SoundQueue speaker = TaxiApplication.soundPlayer;
        // Replaces the player to record only notice sounds; the finally block restores it so later
        // tests use the real one.
        TaxiApplication.soundPlayer = new SoundQueue() {
            @Override
            public void play(int resourceId) { if (resourceId == R.raw.notice) sounds.add(resourceId); }
        };
        try {
            unreadCountAndSound(sounds);
        } finally {
            TaxiApplication.soundPlayer = speaker;
        }
    }

    private void unreadCountAndSound(List<Integer> sounds) throws Exception {
        logIn("demo", "demo");
        Activity menu = open(MainInet.class, null);
        assertTrue(idleUntil(() -> "Чат (новых: 4)".equals(itemText(menu, "Чат")), 10000));
        // Logging in with four unread lines plays the notice exactly once.
        assertEquals(List.of(R.raw.notice), sounds);
        // The server state is locked while the line is added, since it is shared with the thread
        // serving requests.
        synchronized (server.state()) {
            server.state().account("demo").chat.add(new DispatchState.ChatLine(8, System.currentTimeMillis(), "Диспетчер", "Срочный заказ", false));
        }
        poll();
        assertTrue(idleUntil(() -> "Чат (новых: 5)".equals(itemText(menu, "Чат")), 10000));
        // The new dispatcher line raises the count to 5 and plays the notice a second time.
        assertEquals(List.of(R.raw.notice, R.raw.notice), sounds);
    }

    @Test
    public void messagesListsDispatcherMessages() throws Exception {
        logIn("demo", "demo");
        Activity menu = open(MainInet.class, null);
        // The messages item is clicked only once the state holds notices and a non-zero message
        // count.
        assertTrue(idleUntil(() -> TaxiApplication.orderState.messageCount > 0 && TaxiApplication.orderState.notices != null, 10000));
        ((ListView) menu.findViewById(R.id.list)).performItemClick(null, item(menu, "Сообщения"), 0);
        Activity messages = follow();
        ListView list = messages.findViewById(R.id.list_view);
        // Waits for a type 14 request and two rows, so the list is filled from the server's reply.
        assertTrue(idleUntil(() -> server.state().lastRequest(14) != null
                && list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000));
        ListAdapter rows = list.getAdapter();
        @SuppressWarnings("unchecked")
        Map<String, String> newest = (Map<String, String>) rows.getItem(0);
        assertEquals("Техосмотр", newest.get("title"));
        assertEquals("Пройдите техосмотр до конца недели.\n\nВремя сообщения: 02.05.2024 12:30", newest.get("text"));
    }
}
