/*
 * Collects the customer phone for the order being edited. onResume copies
 * TaxiApplication.orderState.editedOrder.phone into the field and raises the keyboard. The button
 * and the keyboard's Done action both run submitPhone, which writes the text back to editedOrder.
 * After that, submitPhone either returns to OrderOverview or moves on to the address screen,
 * depending on the launch flag.
 */
package com.braladex.taxi.activity;

import app.core.TaxiApplication;
import app.download.DrawableCache;
import app.download.ThemeColorCache;
import com.braladex.taxi.R;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class OrderPhoneEdit extends TaxiBaseActivity
{
	EditText phoneField;
	Button submitButton;
	ImageView phoneIcon;
	Handler handler = new Handler();
	
	boolean singlePropEditMode = false;
	
    /**
     * withQuit is stored under the singlePropEditMode extra, and onCreate reads it back; true
     * makes a successful submit return to OrderOverview instead of opening address entry.
     */
    public static void launch(Activity activity, boolean withQuit)
    {
        Intent launch = new Intent(activity, OrderPhoneEdit.class);
		launch.putExtra("singlePropEditMode", withQuit);
		activity.startActivity(launch);
    }
	
	protected void fillPhoneField()
	{
		// Runs on every resume, so text typed before the activity was paused is replaced by the
		// value held in editedOrder.
		phoneField.setText(TaxiApplication.orderState.editedOrder.phone);
		showKeyboard(phoneField);
		
		// Keeps the keyboard visible and resizes the window around it, so the layout shrinks above
		// the keyboard instead of being covered.
		Window wnd = getWindow();
		wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
	protected void submitPhone()
	{
		// Only emptiness is checked: an empty field shows a toast and leaves editedOrder
		// untouched. Any other text, spaces only included, is stored exactly as typed.
		if (TextUtils.isEmpty(phoneField.getText()))
		{
			TaxiApplication.showToast("Введите телефон");
			return;
		}
		TaxiApplication.orderState.editedOrder.phone = phoneField.getText().toString();
		if (singlePropEditMode)
		{
			openActivityClearTop(OrderOverview.class);
		}
		else
		{
			OrderAddressEdit.start(this, true, false);
		}
	}
	
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_phone_edit_layout);
		
		phoneIcon = (ImageView) findViewById(R.id.ImageViewPhone);
		Drawable dwr = DrawableCache.getTintedDrawable(R.drawable.ic_phone, ThemeColorCache.getCachedThemeColor(android.R.attr.textColor));
		phoneIcon.setImageDrawable(dwr);
		phoneField = (EditText) findViewById(R.id.EditTextPhone);
		submitButton = (Button) findViewById(R.id.ButtonPhoneSubmit);
		
		super.setTitleOverride(TaxiApplication.orderState.getCreateOrderLabel());
		super.setSubtitle("Телефон клиента");
		
		submitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				submitPhone();
			}
		});
		
		phoneField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					submitPhone();
					return true;
				}
				// Other editor actions return false, so default handling still runs; the keyboard
				// is shown again on the next message-loop pass, after that handling.
				handler.post(new Runnable(){
					public void run()
					{
						showKeyboard(phoneField);
					}
				});
				return false;
			}
		});
		
		singlePropEditMode = getIntent().getBooleanExtra("singlePropEditMode", false);
    }
    
    @Override
	protected void onResume()
    {
    	super.onResume();
    	fillPhoneField();
	}
	
}
