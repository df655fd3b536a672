/*
 * Map screen that shows one order address and, when known, the driver's position. openAddress
 * chooses the order's start or destination point, together with its label and a type of 1 or 2. If
 * that point is invalid, it opens NoLocationActivity with the label; otherwise launch passes
 * everything to this activity as intent extras. onCreate reads the extras, and drawing waits for
 * onTilesReady, which places the markers and fits or centres the view. onResume centres on the
 * address at zoom 15.
 */
package com.braladex.taxi.activity;

import app.core.City;
import app.core.TaxiApplication;

import ui.NoLocationActivity;
import app.net.OsmMapActivity;
import geo.GeoPoint;
import com.braladex.taxi.R;
import app.util.Dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ShowAddress extends OsmMapActivity {

    GeoPoint addressPosition, driverPosition;
    String address;
    int addressType;

    /**
     * The extra keys here must match those read in readIntent; the GeoPoints travel as
     * Serializable extras.
     */
    public static void launch(Activity parent, String address,
                              GeoPoint addressPosition, int addressType, GeoPoint driverPosition) {
        Intent intent = new Intent(parent, ShowAddress.class);
        intent.putExtra("addressPosition", addressPosition);
        intent.putExtra("driverPosition", driverPosition);
        intent.putExtra("address", address);
        intent.putExtra("addressType", addressType);
        parent.startActivity(intent);
    }

    /**
     * Start a new activity for the give full address
     *
     * @param parent      - calling activity
     * @param order       - full order
     * @param fromAddress - true for source address, false for destination
     */
    public static void openAddress(TaxiBaseActivity parent, City order, boolean fromAddress) {
        GeoPoint point;
        String label;
        int type;
        if (fromAddress) {
            point = order.getStartPoint();
            label = order.getStartPointText();
            // Type 1 marks the start address and 2 the destination; readIntent also defaults to 1.
            type = 1;
        } else {
            point = order.getDestinationPoint();
            label = order.getDestinationText();
            type = 2;
        }

        // Read before the validity check and passed even when invalid; setupContent then only
        // centres on the address.
        GeoPoint driverPos = TaxiApplication.locationTracker.getLocation();
        try {
            // Without valid coordinates, only the address text is shown, on a separate screen.
            if (point.isInvalid()) {
                Intent newIntent = new Intent(parent, NoLocationActivity.class);
                newIntent.putExtra("address", label);
                parent.startActivity(newIntent);
                return;
            }

            ShowAddress.launch(parent, label, point, type, driverPos);

        } catch (Exception e) {
            Dialogs.showError(e.getMessage());
        }
    }


    private void readIntent(Bundle savedInstanceState) {
        try {
            Intent launchIntent = getIntent();
            if (launchIntent == null) {
                onBackPressed();
            }

            addressPosition = (GeoPoint) launchIntent.getSerializableExtra("addressPosition");
            driverPosition = (GeoPoint) launchIntent.getSerializableExtra("driverPosition");
            address = launchIntent.getStringExtra("address");
            addressType = launchIntent.getIntExtra("addressType", 1);

        } catch (Exception e) {
            // Any failure while reading the extras is logged and the screen is closed.
            Dialogs.logError(e);
            onBackPressed();
        }
    }

    private void setupContent() {
        showAddress(addressPosition, addressType, address);
        // With a valid driver position, both markers are shown and the view fits both; otherwise
        // it centres on the address at zoom 15.
        if (!driverPosition.isInvalid()) {
            showDriverPos(driverPosition);
            fitBounds(addressPosition, driverPosition);
        } else {
            centerMap(addressPosition, 15);
        }
    }

    @Override
    protected void onTilesReady() {
        setupContent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showAddress);
        readIntent(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        centerMap(addressPosition, 15);
    }

}
