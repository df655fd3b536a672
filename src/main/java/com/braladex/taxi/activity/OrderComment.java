/*
 * Edits the free-text comment of the shared order. The field starts with
 * TaxiApplication.orderState.editedOrder.comment, and Done or the send button stores the text and
 * returns to OrderOverview.
 */
package com.braladex.taxi.activity;

import app.core.TaxiApplication;
import com.braladex.taxi.R;
import app.download.DrawableCache;
import app.download.ThemeColorCache;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class OrderComment extends TaxiBaseActivity {
    EditText commentEdit;
    Button sendButton;
    ImageView iconView;

    Handler handler = new Handler();

    /**
     * Stores the text without any check, so an empty field leaves an empty comment on the order.
     */
    private void submit() {
        TaxiApplication.orderState.editedOrder.comment = commentEdit.getText().toString();
        openActivityClearTop(OrderOverview.class);
    }

    /**
     * Back returns to the overview without storing the text, leaving the order's comment as it
     * was.
     */
    @Override
    public void onBackPressed() {
        openActivityClearTop(OrderOverview.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.order_comment);
        setTitleOverride(TaxiApplication.orderState.getCreateOrderLabel());
        setSubtitle("Комментарий");

        iconView = (ImageView) findViewById(R.id.iconView);
        iconView.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.ic_create_black_24dp,
                ThemeColorCache.getCachedThemeColor(android.R.attr.textColor)));
        commentEdit = (EditText) findViewById(R.id.commentEdit);
        sendButton = (Button) findViewById(R.id.sendButton);

        commentEdit.setText(TaxiApplication.orderState.editedOrder.comment);
        commentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                } else {
                    // Any action other than Done reposts showKeyboard so the keyboard stays open,
                    // and returning false keeps that action's default handling.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showKeyboard(commentEdit);
                        }
                    });
                    return false;
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the keyboard on each resume and asks the window to keep it visible and to resize
        // around it, so the field and the button stay above it.
        showKeyboard(commentEdit);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
