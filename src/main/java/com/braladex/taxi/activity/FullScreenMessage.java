/*
 * Shows text full screen with an optional caption and an optional action button. The static
 * helpers put the text, caption and button text into Intent extras and launch the activity, either
 * plainly or for a result. onCreate renders the text as HTML, shows the button only when a button
 * text was passed, and sets the action bar title from the caption. Tapping the button returns
 * RESULT_OK to the caller and closes the screen.
 */
package com.braladex.taxi.activity;

import com.braladex.taxi.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.material.button.MaterialButton;

/** Активность для отображения полноэкранного сообщения с необязательной кнопкой действия */
@SuppressLint("DefaultLocale")
public class FullScreenMessage extends BaseActivity {

    private TextView messageView;
    private MaterialButton actionButton;

    /** Отобразить полноэкранное сообщение */
    public static void showTextWithCaption(Activity parent, String oText, String oCaption){
        // No button text and request code 0, so the screen opens with the button hidden and
        // returns no result.
        launchMessage(parent, oText, oCaption, null, 0);
    };

    public static void launchMessage(Activity parent, String oText, String oCaption, String oButtonText, int requestCode) {
        Intent intent = new Intent(parent, FullScreenMessage.class);
        intent.putExtra("Text", oText);
        // Null or empty button text and caption are left out of the Intent, so onCreate reads null
        // and hides the button or keeps the default title.
        if (!TextUtils.isEmpty(oButtonText)) {
            intent.putExtra("BtnText", oButtonText);
        }
        if (!TextUtils.isEmpty(oCaption)) {
            intent.putExtra("Caption", oCaption);
        }

        // A non-zero requestCode uses startActivityForResult, so the RESULT_OK set by the button
        // reaches the parent with that code.
        if (requestCode == 0) {
            parent.startActivity(intent);
        } else {
            parent.startActivityForResult(intent, requestCode);
        }
    }

    /** Отобразить полноэкранное сообщение */
    public static void showText(Activity parent, String oText) {
        showTextWithCaption(parent, oText, null);
    }

    public void OnStatusButtonClick(View view) {
        setResult(RESULT_OK, null);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_message);

        messageView = findViewById(R.id.messageView);
        actionButton = findViewById(R.id.btnOkAction);

        Intent intent = getIntent();
        if(intent==null){
            onBackPressed();
        }
        // The text goes through Html.fromHtml, so markup is interpreted and line breaks need HTML
        // tags, since plain newlines are treated as whitespace.
        messageView.setText(Html.fromHtml(intent.getStringExtra("Text")));

        String buttonText = intent.getStringExtra("BtnText");
        if(buttonText!=null){
            actionButton.setText(buttonText);
        } else {
            actionButton.setVisibility(View.GONE);
        }

        String caption = intent.getStringExtra("Caption");
        if(caption!=null){
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(caption);
            }
        }
    }
}
