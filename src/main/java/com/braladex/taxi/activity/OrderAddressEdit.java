/*
 * Edits either the pickup or the destination address of the shared order in
 * TaxiApplication.orderState.editedOrder, as chosen by the fromAddressEditMode extra. When the
 * region field has focus, the list shows the tariff groups whose names match its text. Typing in
 * the address field schedules a delayed address request, and a message handled in visit fills the
 * same list with parsed addresses. Tapping a row stores the region or address and rewrites both
 * fields through refreshFields. onResume must run loadState before refreshFields, because region
 * and address are null until it does; proceed then writes them back into the order.
 */
package com.braladex.taxi.activity;

import app.core.Address;
import app.core.AppLog;
import app.core.CityItem;
import app.core.NamedItemAdapter;
import app.core.TaxiApplication;
import app.core.TariffListAdapter;
import app.download.DrawableCache;
import app.download.ThemeColorCache;
import app.messages.BaseNode;
import app.messages.StringFieldResponse;
import com.braladex.taxi.R;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class OrderAddressEdit extends TaxiBaseActivity implements AdapterView.OnItemClickListener {
    EditText regionEdit;
    EditText addressEdit;
    ImageView regionIcon;
    ImageView addressIcon;
    ListView listView;
    Button nextButton;

    /**
     * Holds the list's current adapter: a TariffListAdapter while the region field is edited and a
     * NamedItemAdapter while the address field is. onItemClick and validateAddress cast it
     * according to focusField, so the two have to change together.
     */
    BaseAdapter adapter;
    // 0 - nothing
    // 1 - regionEdit
    // 2 - addressEdit
    int focusField;

    /**
     * region and address are null until loadState runs in onResume; filterRegions and
     * scheduleSearch return early until then.
     */
    CityItem region;
    Address address;

    /**
     * Read from the intent extras in onCreate, whose defaults match these: a pickup edit in the
     * full order flow.
     */
    boolean singlePropEditMode = false;
    boolean fromAddressEditMode = true;

    /**
     * Runs both the 400 ms search delay and the keyboard re-show posts; scheduleSearch clears all
     * of its pending callbacks, the keyboard posts included.
     */
    Handler handler = new Handler();

    /**
     * Replaces address with the suggestion whose name matches the typed text exactly (or keeps the
     * current one) if it has a street and a house number of at least 1; false when it has not.
     */
    private boolean validateAddress() {
        // An empty destination clears it, so an order can have no destination; an empty pickup
        // address is refused.
        if(TextUtils.isEmpty(addressEdit.getText().toString()) && !fromAddressEditMode) {
            address.reset();
            return true;
        }

        // A suggestion is looked up only while focusField is 2, because that is when adapter is
        // set to a NamedItemAdapter.
        Address selected = null;
        if(focusField == 2) {
            selected = ((NamedItemAdapter)adapter).findByName(addressEdit.getText().toString());
        }
        // Without an exact name match, the address already held is checked. That is the last
        // picked suggestion or the order's own, unless scheduleSearch replaced it with a fresh
        // Address after the text changed.
        if(selected == null) selected = address;

        if(TextUtils.isEmpty(selected.street)) {
            TaxiApplication.showMessage("Введите улицу");
        } else if(selected.house < 1) {
            TaxiApplication.showMessage("Введите номер дома");
        } else {
            address = selected;
            return true;
        }
        return false;
    }

    /**
     * sourceMode true edits the pickup and false the destination. singlePropEdit makes the pickup
     * path return to the overview after the entrance step instead of going on to the destination.
     */
    public static void start(Activity parent, boolean sourceMode, boolean singlePropEdit) {
        Intent addressEditIntent = new Intent(parent, OrderAddressEdit.class);
        addressEditIntent.putExtra("singlePropEditMode", singlePropEdit);
        addressEditIntent.putExtra("fromAddressEditMode", sourceMode);

        parent.startActivity(addressEditIntent);
    }

    /**
     * Copies region and address into the two fields; setting their text fires the text watchers,
     * so this also refilters the city list or schedules a search.
     */
    private void refreshFields() {
        // Records which field has focus so that onItemClick and validateAddress later read the
        // right adapter; with neither field focused, focusField keeps its old value.
        if(regionEdit.hasFocus()) {
            focusField = 1;
        } else if(addressEdit.hasFocus()) {
            focusField = 2;
        }

        // A region id below 1 is treated as unset: the active tariff's group is chosen and the
        // address text is cleared. If no group has that id, region stays as it was.
        if(region.id < 1) {
            selectRegion(TaxiApplication.orderState.getActiveTariffId());
            regionEdit.setText(region.name);
            addressEdit.setText("");
            showKeyboard(addressEdit);
            return;
        } else {
            // Обновляем регион только если содержимое поля не совпадает.
            if(!regionEdit.getText().toString().equalsIgnoreCase(region.name)) {
                regionEdit.setText(region.name);
            }
        }

        String text = address.getFullAddress();
        // A space follows a street without a house number, so the number can be typed straight
        // after it.
        if(!TextUtils.isEmpty(text) && address.house < 1) {
            text += " ";
        }
        addressEdit.setText(text);
        // Moves the cursor to the end so that typing appends to the inserted address.
        addressEdit.setSelection(addressEdit.getText().length());
        showKeyboard(addressEdit);
    }

    /**
     * Nothing is stored unless validateAddress passes; on success, region and address go into the
     * half of the order chosen by fromAddressEditMode.
     */
    private void proceed() {
        if(!validateAddress()) return;
        if(fromAddressEditMode) {
            TaxiApplication.orderState.editedOrder.fromCity = region.id;
            TaxiApplication.orderState.editedOrder.fromAddress = address;
            // A pickup goes on to the entrance step, which receives singlePropEditMode and uses it
            // to decide where to go next.
            Intent intent = new Intent(this, OrderEntranceEdit.class);
            intent.putExtra("singlePropEditMode", singlePropEditMode);
            startActivity(intent);
        } else {
            TaxiApplication.orderState.editedOrder.toCity = region.id;
            TaxiApplication.orderState.editedOrder.toAddress = address;
            // A destination ends the flow and returns to OrderOverview.
            openActivityClearTop(OrderOverview.class);
        }
    }

    /**
     * Searches orderState.tariffGroups linearly by id; when nothing matches it returns a new
     * CityItem instead of null, so refreshFields can read its id and name.
     */
    private CityItem findRegion(int id) {
       for(int i=0; i < TaxiApplication.orderState.tariffGroups.size(); i++) {
           if( TaxiApplication.orderState.tariffGroups.get(i).id == id) {
               return TaxiApplication.orderState.tariffGroups.get(i);
           }
       }
       return new CityItem();
    }

    /**
     * Rereads the edited half of the order on every resume, so changes made on other screens show
     * up, and sets the title and the pickup or destination subtitle.
     */
    private void loadState() {
        String subtitle;
        if(fromAddressEditMode) {
            address = TaxiApplication.orderState.editedOrder.fromAddress;
            region = findRegion(TaxiApplication.orderState.editedOrder.fromCity);
            subtitle = "Адрес отправки";
        } else {
            address = TaxiApplication.orderState.editedOrder.toAddress;
            region = findRegion(TaxiApplication.orderState.editedOrder.toCity);
            subtitle = "Адрес назначения";
        }

        setTitleOverride(TaxiApplication.orderState.getCreateOrderLabel());
        setSubtitle(subtitle);
    }

    private void filterRegions() {
        // Region is null before loadState in onResume, while text listeners can already fire
        // during onCreate; the city list shows only while the region field is edited.
        if(this.region == null || !regionEdit.hasFocus()) return;

        // Matches group names by case-insensitive substring, so an empty field keeps every group.
        // Replacing adapter here keeps it a TariffListAdapter for onItemClick while focusField is
        // 1.
        String filter = regionEdit.getText().toString();
        List<CityItem> filteredList = new ArrayList<CityItem>();
        for (CityItem r: TaxiApplication.orderState.tariffGroups) {
            if(r.name.toLowerCase().contains(filter.toLowerCase())) {
                filteredList.add(r);
            }
        }
        adapter = new TariffListAdapter(this, filteredList);
        listView.setAdapter(adapter);
    }

    private void scheduleSearch() {
        if(this.address == null) return;

        // Once the text no longer matches the chosen address (the space left after a picked street
        // aside), that selection is dropped so a stale address cannot be saved; the order keeps its
        // own until a new one is confirmed.
        if( ! TextUtils.equals(this.address.getFullAddress(), addressEdit.getText().toString().trim())) {
            this.address = new Address();
        }

        try {
            // Dropping earlier pending runs means a burst of keystrokes within 400 ms sends a
            // single request. The runnable reads the field when it runs, so the latest text is
            // sent along with the region id and the order's phone.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TaxiApplication.orderManager.getBestAddresses(region.id, addressEdit.getText().toString(),
                            TaxiApplication.orderState.editedOrder.phone);
                }
            }, 400);
        } catch (Exception e) {
            AppLog.error(this, "Ошибка при отправке запроса");
        }

    }

    /**
     * Empties the list on screen; the adapter field keeps its old value until a focus change or a
     * message replaces it.
     */
    private void clearList() {
        listView.setAdapter(null);
    }

    /**
     * Leaves region unchanged when no group has the id.
     */
    private void selectRegion(int id) {
        for (CityItem region : TaxiApplication.orderState.tariffGroups) {
            if(region.id == id) {
                this.region = region;
                break;
            }
        }
    }

    /**
     * After the base class has handled the message, a StringFieldResponse is parsed into addresses
     * and shown as suggestions. Type 75 shows a saved-order notice and clears the stack down to
     * Regions.
     */
    @Override
    public void visit( BaseNode message ) {
        super.visit(message);
        switch (message.type) {
            case 73:
                if(!addressEdit.hasFocus()) break; // the list shows the cities
                StringFieldResponse r = (StringFieldResponse) message;
                List<Address> addresses = Address.parseAddresses(r.value);
                adapter = new NamedItemAdapter(this, addresses);
                listView.setAdapter(adapter);
                break;
            case 75:
                TaxiApplication.showMessage("Заказ сохранён");
                openActivityClearTop(Regions.class);
                break;
        }
    }

    /**
     * Wires the views and listeners and reads the mode extras; the order data itself is loaded
     * later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.order_address_edit);

        regionEdit = (EditText) findViewById(R.id.regionEdit);
        addressEdit = (EditText) findViewById(R.id.addressEdit);
        regionIcon = (ImageView) findViewById(R.id.regionIcon);
        addressIcon = (ImageView) findViewById(R.id.addressIcon);
        regionIcon.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.ic_location_city_black_24dp,
                ThemeColorCache.getCachedThemeColor(android.R.attr.textColor)));
        addressIcon.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.ic_pin_drop_black_24dp,
                ThemeColorCache.getCachedThemeColor(android.R.attr.textColor)));

        listView = (ListView) findViewById(R.id.listView);
        nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setText("Далее");
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                proceed();
            }
        });

        listView.setOnItemClickListener(this);
        regionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // When the region field loses focus, any partial filter text is replaced by the
                // chosen region's name.
                if(!hasFocus) {
                    regionEdit.setText(region.name);
                    return;
                }
                focusField = 1;
                filterRegions();
            }
        });

        regionEdit.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                filterRegions();
            }
        });

        addressEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) return;
                // An empty NamedItemAdapter replaces the city list at once, so the list and
                // focusField agree before any suggestions arrive.
                focusField = 2;
                listView.setAdapter(adapter = new NamedItemAdapter(OrderAddressEdit.this, new ArrayList<Address>()));
                scheduleSearch();
            }
        });

        addressEdit.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                scheduleSearch();
            }
        });

        addressEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done confirms the address. Any other editor action keeps the keyboard up by
                // posting showKeyboard, and returning false leaves that action's default handling
                // in place.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    proceed();
                    return true;
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showKeyboard(addressEdit);
                        }
                    });
                    return false;
                }
            }
        });

        // Asks the keyboard not to offer word suggestions in either field.
        regionEdit.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        addressEdit.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        Intent intent = getIntent();
        singlePropEditMode = intent.getBooleanExtra("singlePropEditMode", false);
        fromAddressEditMode = intent.getBooleanExtra("fromAddressEditMode", true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // focusField is 0 after each onResume until a field gains focus or refreshFields records
        // one; taps are ignored until then.
        if(focusField==0) return;

        if(focusField == 2) {
            address = (Address) ((NamedItemAdapter) adapter).getItem(position);
        } else {
            CityItem selectedRegion = (CityItem)((TariffListAdapter) adapter).getItem(position);
            selectRegion(selectedRegion.id);
        }

        // refreshFields puts the picked item's text into the fields and, through the text
        // watchers, starts a new search.
        refreshFields();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Fullscreen is entered in onResume only in landscape, but it is left on every pause.
        getFullscreenHelper().exitFullscreen();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getFullscreenHelper().enterFullscreen();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Order matters here: focusField and the list are reset, then loadState must fill region
        // and address before refreshFields reads them. The final search is debounced together with
        // any search the text watchers have already scheduled.
        focusField = 0;
        clearList();
        loadState();
        refreshFields();

        scheduleSearch();
    }
}
