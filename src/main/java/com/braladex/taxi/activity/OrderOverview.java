/*
 * Shows a summary of the shared order and sends it. fillViews writes the phone, the pickup with
 * its entrance, the destination and the comment from TaxiApplication.orderState.editedOrder; it
 * runs on creation and on each new intent, so edits made on other screens appear. Each row opens
 * its own editor, and the action button calls sendInvoice. A type 75 message, handled in visit,
 * then shows a notice and returns to Regions.
 */
package com.braladex.taxi.activity;

import app.core.Address;
import app.core.TaxiApplication;
import app.core.TaxiOrder;
import app.messages.BaseNode;
import app.download.DrawableCache;
import app.download.ThemeColorCache;
import com.braladex.taxi.R;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

public class OrderOverview extends TaxiBaseActivity {
    TextView phoneView;
    TextView addressView;
    TextView toAddressView;
    TextView commentView;
    ImageView phoneIcon;
    ImageView addressIcon;
    ImageView fromIcon;
    ImageView commentIcon;
    Button actionButton;

    /**
     * An address in the active tariff's city is shown without a prefix; any other city gets its
     * group name and ", " in front. An unknown city id gives an empty name and no separator, e.g.
     * a group named "A" yields "A, " followed by the address.
     */
    private String formatAddress(int cityId, Address a) {
        if( cityId == TaxiApplication.orderState.getActiveTariffId() ) {
            return a.getFullAddress();
        }

        String v = regionName(cityId);
        if( !TextUtils.isEmpty(v) ) {
            v += ", ";
        }
        v += a.getFullAddress();
        return v;
    }

    /**
     * Searches tariffGroups linearly and returns "" when no group has the id.
     */
    private String regionName(int id) {
        for(int i=0; i < TaxiApplication.orderState.tariffGroups.size(); i++) {
            if( TaxiApplication.orderState.tariffGroups.get(i).id == id) {
                return TaxiApplication.orderState.tariffGroups.get(i).name;
            }
        }
        return "";
    }

    /**
     * Turns the stored entrance code into display text: "" adds nothing, "гл" and "чд" add words,
     * and anything else is shown as a numbered entrance, e.g. "3" gives ", под. 3". The matches
     * are exact and case-sensitive.
     */
    private String entranceSuffix(String entrance) {
        if("".equals(entrance)) return "";
        if("гл".equals(entrance)) return ", главный вход";
        if("чд".equals(entrance)) return ", частный дом";
        return ", под. " + entrance;
    }

    /**
     * Rewrites every view from the order on each call, so it can run again after edits.
     */
    private void fillViews() {
        if( !TaxiApplication.orderState.editedOrder.isNew() ) {
            // При редактировании убираем редактирование подъезда.
            ((TableRow) findViewById(R.id.entranceRow)).setVisibility(View.GONE);
        }

        TaxiOrder o = TaxiApplication.orderState.editedOrder;
        phoneView.setText(o.phone);

        String v = formatAddress(o.fromCity, o.fromAddress);

        v += entranceSuffix(o.entrance);
        addressView.setText(v);

        // toAddressView (layout id fromAddressView) shows the destination and addressView the
        // pickup; the click handlers match that.
        toAddressView.setText(formatAddress(o.toCity, o.toAddress));
        commentView.setText(o.comment);
    }

    /**
     * A false return only shows an error; success is handled in visit when a type 75 message
     * arrives.
     */
    private void save() {
        if( ! TaxiApplication.orderManager.sendInvoice() ) {
            TaxiApplication.showMessage("Ошибка при сохранении заказа");
        }
    }

    @Override
    public void visit( BaseNode message ) {
        super.visit(message);
        switch (message.type) {
            case 75:
                // The notice text depends on whether the order is new.
                TaxiApplication.showMessage(TaxiApplication.orderState.editedOrder.isNew() ? "Заказ создан" : "Заказ передан");
                openActivityClearTop(Regions.class);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_overview);

        phoneView = (TextView) findViewById(R.id.phoneView);
        addressView = (TextView) findViewById(R.id.addressView);
        toAddressView = (TextView) findViewById(R.id.fromAddressView);
        commentView = (TextView) findViewById(R.id.commentView);

        phoneIcon = (ImageView) findViewById(R.id.phoneIcon);
        addressIcon = (ImageView) findViewById(R.id.overviewAddressIcon);
        fromIcon = (ImageView) findViewById(R.id.fromIcon);
        commentIcon = (ImageView) findViewById(R.id.commentIcon);

        phoneIcon.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.ic_pin_drop_black_24dp,
                ThemeColorCache.getCachedThemeColor(android.R.attr.textColor)));
        addressIcon.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.ic_house_black_24dp,
                ThemeColorCache.getCachedThemeColor(android.R.attr.textColor)));
        fromIcon.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.ic_create_black_24dp,
                ThemeColorCache.getCachedThemeColor(android.R.attr.textColor)));
        commentIcon.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.ic_my_location_black_24dp,
                ThemeColorCache.getCachedThemeColor(android.R.attr.textColor)));

        actionButton = (Button) findViewById(R.id.nextButton);

        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each row opens the editor for its field. The address rows open OrderAddressEdit
                // in single-property mode, so the pickup returns here after its entrance step and
                // the destination returns directly.
                OrderPhoneEdit.launch(OrderOverview.this, true);
            }
        });
        addressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OrderAddressEdit.start(OrderOverview.this, true, true);
            }
        });
        toAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OrderAddressEdit.start(OrderOverview.this, false, true);
            }
        });
        commentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivityClearTop(OrderComment.class);
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        // The button label depends on isNew, matching the notice chosen in visit.
        if(TaxiApplication.orderState.editedOrder.isNew()) {
            actionButton.setText("Создать");
        } else {
            actionButton.setText("Передать");
        }

        setTitleOverride(TaxiApplication.orderState.getCreateOrderLabel());
        setSubtitle("Предпросмотр заказа");

        fillViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Refills the views when the running instance receives a new intent, so edited values are
        // shown.
        super.onNewIntent(intent);
        fillViews();
    }
}
