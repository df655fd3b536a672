/*
 * Shows the chat for the current order state in a list backed by ChatAdapter and lets the user
 * send typed text with the keyboard's Done action or append a saved template to the input.
 * Incoming BaseNode messages drive updates: types 78, 79 and 9 reload the list when
 * orderState.messagesChanged is set, and reaching the top of the list asks orderManager for older
 * messages. The ignoreScroll flag is shared between the activity's own list updates and the scroll
 * listener, so that reloads and programmatic selection do not look like the user scrolling to the
 * top. After each refresh initialMessageId is set to newestMessageId, which case 9 later compares
 * against.
 */
package com.braladex.taxi.activity;

import app.core.ChatAdapter;
import app.core.TaxiApplication;
import app.download.ChoiceDialog;
import app.download.ItemSelectListener;
import app.messages.BaseNode;

import com.braladex.taxi.R;

import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

public class Chat extends TaxiBaseActivity {
    private ListView messageList;
    private EditText messageInput;
    private Button templateButton;
    private ChatAdapter adapter;
    /**
     * True while the activity itself changes the list contents or position; onScroll returns early
     * then, so those changes do not trigger requestOlderMessages.
     */
    private boolean ignoreScroll = false;
    /**
     * Smallest message id recorded when older messages were last requested, or -1 before any such
     * request; restoreScroll turns it back into a row with adapter.indexOfId so the view returns
     * to that message after the list grows.
     */
    private int savedScrollPosition = -1;
    /**
     * Created with the activity, so posted runnables run on the thread that owns the views.
     */
    private Handler handler = new Handler();

    /**
     * Copies chatPatterns into an array so the dialog's index maps to the same string; the chosen
     * template is appended to what is already typed and is not sent, e.g. input "ok " plus
     * template "wait" becomes "ok wait".
     */
    private void showTemplatePicker() {
        if (TaxiApplication.orderState.chatPatterns.size() == 0) {
            TaxiApplication.showMessage("Шаблоны для чата не настроены");
            return;
        }
        final String[] items = new String[TaxiApplication.orderState.chatPatterns.size()];
        TaxiApplication.orderState.chatPatterns.toArray(items);
        ChoiceDialog.showItemsDialog(this, "Выберите шаблон", items, new ItemSelectListener() {
            @Override
            public void onItemSelected(int index) {
                String s = items[index];
                String existText = messageInput.getText().toString();
                messageInput.setText(existText + s);
            }
        });
    }

    /**
     * The first call creates the adapter and attaches it to the list, later calls only reload it,
     * so messageList must already be set from onCreate.
     */
    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new ChatAdapter(this);
            messageList.setAdapter(adapter);
            messageList.invalidateViews();
        } else adapter.reload();
    }

    /**
     * Empty input is ignored; the field is cleared before the text is handed to orderManager, so
     * the same text is not sent twice by a second Done.
     */
    private void sendMessage() {
        String s = messageInput.getText().toString();
        if ("".equals(s)) return;
        messageInput.setText("");
        TaxiApplication.orderManager.sendChatMessage(s);
        // Обновим историю сообщений.
        TaxiApplication.orderManager.requestChatHistory(false);
    }

    /**
     * With toEnd the last row is selected (count - 1). Otherwise, if no older messages were ever
     * requested, row 1 is selected; else the row holding the saved message id.
     */
    private void restoreScroll(boolean toEnd) {
        if (toEnd) messageList.setSelection( adapter.getCount() - 1); else {
            if (savedScrollPosition < 0) messageList.setSelection(1);
            else messageList.setSelection(adapter.indexOfId(savedScrollPosition));
        }
    }

    /**
     * Records whether the list was at its bottom or its top before reloading, and after the reload
     * keeps the view at the newest message or returns to the saved older message; a list scrolled
     * somewhere in the middle is left where it is.
     */
    private void scrollToBottomAfterUpdate() {
        ignoreScroll = true;
        boolean atBottom = !ViewCompat.canScrollVertically(messageList, 1);
        boolean atTop = !ViewCompat.canScrollVertically(messageList, -1);
        refreshAdapter();
        // Marks everything up to newestMessageId as already shown, so case 9 only asks for history
        // again when a newer id arrives.
        TaxiApplication.orderState.initialMessageId = TaxiApplication.orderState.newestMessageId;
        // Deferred so it runs after the reload has been handed to the list; ignoreScroll stays
        // true until then, so neither the reload nor the new selection can fire an older-messages
        // request.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (atBottom) restoreScroll(true);
                else if (atTop) restoreScroll(false);
                ignoreScroll = false;
            }
        });
    }

    @Override
    public void visit(BaseNode node) {
        super.visit(node);
        switch (node.type) {
            case 78:
            case 79:
                // The messagesChanged flag is cleared before the update, so each change causes one
                // reload.
                if (TaxiApplication.orderState.messagesChanged) {
                    TaxiApplication.orderState.messagesChanged = false;
                    scrollToBottomAfterUpdate();
                }
                break;
            case 9:
                // Пришли сообщения новее показанных: запрашиваем историю заново.
                if (TaxiApplication.orderState.newestMessageId > TaxiApplication.orderState.initialMessageId)
                    TaxiApplication.orderManager.requestChatHistory(false);
                if (TaxiApplication.orderState.messagesChanged) {
                    TaxiApplication.orderState.messagesChanged = false;
                    scrollToBottomAfterUpdate();
                }
                break;
            // When chat is no longer allowed the screen closes itself.
            case 2:
                if (!TaxiApplication.orderState.chatAllowed) onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before any setup and cleared at the end, so layout and listener setup during
        // creation cannot start an older-messages request.
        ignoreScroll = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);

        messageList = (ListView) findViewById(R.id.chatMessages);
        messageInput = (EditText) findViewById(R.id.chatInput);
        // The template button opens the template picker; sending happens through the keyboard Done
        // action.
        templateButton = (Button) findViewById(R.id.templateButton);

        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done sends and consumes the action; any other action only shows the keyboard and
                // returns false, leaving the default handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendMessage();
                    return true;
                }
                showKeyboard(messageInput);
                return false;
            }
        });

        messageList.setOnScrollListener( new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (ignoreScroll) return;
                boolean atTop = !ViewCompat.canScrollVertically(view, -1);
                if (atTop) {
                    // Дошли до верха списка: подгружаем более ранние сообщения.
                    savedScrollPosition = TaxiApplication.orderState.getMinMessageId();
                    TaxiApplication.orderManager.requestOlderMessages();
                }
            }
        });

        templateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTemplatePicker();
            }
        });

        // The list background comes from the theme's chatBackground attribute, resolved with
        // references followed, and value.data is used as the colour.
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute( R.attr.chatBackground, value, true);
        messageList.setBackgroundColor(value.data);
        messageList.setDivider(null);
        messageList.setDividerHeight(0);
        ignoreScroll = false;
    }

    @Override
    protected void onResume() {
        ignoreScroll = true;
        super.onResume();

        // A pending settingsApplied flag makes this one request pass true and is then cleared, so
        // later resumes pass false.
        if (TaxiApplication.orderState.settingsApplied) {
            TaxiApplication.orderManager.requestChatHistory(true);
            TaxiApplication.orderState.settingsApplied = false;
        } else TaxiApplication.orderManager.requestChatHistory(false);

        refreshAdapter();
        // Marks everything loaded so far as shown, then jumps to the newest message while
        // ignoreScroll is still true.
        TaxiApplication.orderState.initialMessageId = TaxiApplication.orderState.newestMessageId;
        restoreScroll(true);
        ignoreScroll = false;

        // The window resizes for the keyboard and the keyboard is kept visible while the chat is
        // open.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

}
