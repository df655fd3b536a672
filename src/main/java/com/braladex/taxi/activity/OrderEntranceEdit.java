/*
 * Chooses the pickup entrance of the shared order, kept as a single string. "чд" and "гл" stand
 * for the private-house and main-entrance radio buttons, and any other text is a numbered entrance
 * typed into the field. The listeners change that string, and updateRadioState redraws every
 * control from it with updating set, so its own changes are ignored. confirm stores the string in
 * the order, then returns to the overview or goes on to the destination address.
 */
package com.braladex.taxi.activity;

import app.core.TaxiApplication;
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
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

public class OrderEntranceEdit extends TaxiBaseActivity {
    EditText entranceEdit;
    RadioButton radioSubEntrance;
    RadioButton radioMainEntrance;
    RadioButton radioPrivateHouse;
    Button nextButton;

    // Предотвращаем реакцию на события при смене состояния programmatically
    boolean updating;
    /**
     * Current entrance value; onCreate sets it from the order, or to "1" when the order has none,
     * before any listener is bound.
     */
    String entrance;

    Handler handler = new Handler();
    boolean singlePropEditMode = false;

    private void bindListeners() {
        entranceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Typing replaces the value directly; updating stops the clear-and-refill writes
                // in updateRadioState from overwriting it.
                if(updating) return;
                entrance = charSequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        radioSubEntrance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Unchecking does nothing. Switching to a numbered entrance from a code or an
                // empty value starts at "1", while a typed number is kept.
                if(updating || !checked) return;
                switch (entrance.toLowerCase()) {
                    case "гл":
                    case "чд":
                    case "":
                        entrance = "1";
                }
                updateRadioState();
            }
        });

        radioPrivateHouse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if(updating || !checked) return;
                entrance = "чд";
                updateRadioState();
            }
        });

        radioMainEntrance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if(updating || !checked) return;
                entrance = "гл";
                updateRadioState();
            }
        });
    }

    /**
     * Unchecks all three buttons, empties and disables the field, then checks the button for the
     * current value. Only the numbered case refills and enables the field and shows the keyboard.
     * The finally block resets updating even if a step throws. Example: "ЧД" lowercases to "чд"
     * and checks the private-house button, leaving the field empty.
     */
    @SuppressLint("DefaultLocale")
    private void updateRadioState() {
        try {
            updating = true;
            radioSubEntrance.setChecked(false);
            radioPrivateHouse.setChecked(false);
            radioMainEntrance.setChecked(false);

            // Select-all on focus lets a new number replace the old one in one go.
            entranceEdit.setSelectAllOnFocus(true);
            entranceEdit.setText("");
            entranceEdit.setEnabled(false);

            switch (entrance.toLowerCase()) {
                case "чд":
                    radioPrivateHouse.setChecked(true);
                    break;
                case "гл":
                    radioMainEntrance.setChecked(true);
                    break;
                default:
                    radioSubEntrance.setChecked(true);
                    entranceEdit.setText(entrance);
                    entranceEdit.setEnabled(true);

                    showKeyboard(entranceEdit);
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    break;
            }
        } finally {
            updating = false;
        }
    }

    protected void confirm() {
        // An empty value, such as after the user deletes the number, is refused with a message.
        if(TextUtils.isEmpty(entrance)) {
            TaxiApplication.showMessage("Укажите подъезд");
            return;
        }
        TaxiApplication.orderState.editedOrder.entrance = entrance;

        if(singlePropEditMode) {
            openActivityClearTop(OrderOverview.class);
            return;
        }
        // In the full flow the destination address comes next, again in full-flow mode.
        OrderAddressEdit.start(this, false, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.order_entrance_edit);

        entranceEdit = (EditText)findViewById(R.id.entranceEdit);
        radioSubEntrance = (RadioButton)findViewById(R.id.radioSubEntrance);
        radioMainEntrance = (RadioButton)findViewById(R.id.radioMainEntrance);
        radioPrivateHouse = (RadioButton)findViewById(R.id.radioPrivateHouse);
        nextButton = (Button)findViewById(R.id.nextButton);

        setTitleOverride(TaxiApplication.orderState.getCreateOrderLabel());
        setSubtitle("Адрес отправки");

        // Defaults to entrance "1" when the order has none.
        if(TextUtils.isEmpty(TaxiApplication.orderState.editedOrder.entrance)) {
            entrance = "1";
        } else {
            entrance = TaxiApplication.orderState.editedOrder.entrance;
        }

        entranceEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    confirm();
                    return true;
                } else {
                    // Any action other than Done reposts showKeyboard to keep the keyboard up and
                    // returns false.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showKeyboard(entranceEdit);
                        }
                    });
                    return false;
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm();
            }
        });

        Intent intent = getIntent();

        singlePropEditMode = intent.getBooleanExtra("singlePropEditMode", false);

        // Listeners are bound before the first updateRadioState, which relies on updating to mute
        // them while it sets the controls.
        bindListeners();
        updateRadioState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on each resume, which shows the keyboard again for a numbered entrance; the
        // value is not reread from the order here.
        updateRadioState();
    }
}
