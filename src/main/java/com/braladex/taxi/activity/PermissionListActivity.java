/*
 * Serves as the base for list screens: subclasses supply the items and the adapter, and this class
 * wires the list, the permission prompt and the keep-alive service. onCreate sets the layout and
 * starts KeepAliveService, and may open Regions on top. Each onResume asks for missing
 * permissions, refreshes the list and sends a status through the order manager. The permission
 * request first shows an explanation dialog and then the system prompt. onRequestPermissionsResult
 * either starts the service again or shows a message and exits the app when location is refused.
 */
package com.braladex.taxi.activity;

import app.core.TaxiApplication;
import app.messages.BaseNode;
import app.net.BaseListActivity;
import com.braladex.taxi.R;
import app.util.Dialogs;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.braladex.taxi.KeepAliveService;

import java.util.ArrayList;

public abstract class  PermissionListActivity  extends BaseListActivity implements AdapterView.OnItemClickListener
{
    private ListView listView;
    /**
     * Set when the explanation dialog is shown and never cleared, so the prompt appears at most
     * once per activity instance. This matters because the system permission dialog pauses and
     * resumes the activity, which runs onResume again.
     */
    private boolean permissionRequested = false;
    /**
     * Null until the first refreshList creates it; being non-null also marks that the list view
     * already has its adapter and click listener.
     */
    private BaseAdapter adapter = null;

    private void requestPermissions() {
        if (permissionRequested)
            return;

        String[] _permissions;
        // Storage is only requested when Dialogs.needsWriteStorage is set. Fine and coarse
        // location must stay first in both arrays, because the result handler reads the grants at
        // index 0 and 1.
        if (Dialogs.needsWriteStorage){
            _permissions = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.POST_NOTIFICATIONS,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
        else{
            _permissions = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.POST_NOTIFICATIONS,
            };
        }
        final String[] permissions = _permissions;

        boolean needed = false;
        boolean location = false;
        boolean notification = false;
        // Each ungranted permission marks the request as needed, and the location or notification
        // flags choose which lines the message gets; a missing storage permission adds no line.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                needed = true;
                if (permission == Manifest.permission.ACCESS_FINE_LOCATION || permission == Manifest.permission.ACCESS_COARSE_LOCATION)
                    location = true;
                else if (permission == Manifest.permission.POST_NOTIFICATIONS)
                    notification = true;
            }
        }

        // With everything granted no dialog is shown and permissionRequested stays false, so a
        // later resume checks again.
        if (!needed)
            return;

        String msg;
        // The text is built from a fixed introduction plus one line per missing group, with the
        // lines separated by br tags.
        msg = "\u0414\u043b\u044f \u0440\u0430\u0431\u043e\u0442\u044b \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b (\u043f\u043e\u0434\u0431\u043e\u0440\u0430 \u0437\u0430\u043a\u0430\u0437\u043e\u0432) \u0438 \u043f\u043e\u0432\u044b\u0448\u0435\u043d\u0438\u044f \u043b\u043e\u044f\u043b\u044c\u043d\u043e\u0441\u0442\u0438 \u043a\u043b\u0438\u0435\u043d\u0442\u0430 (\u043a\u043b\u0438\u0435\u043d\u0442 \u043d\u0430 \u043a\u0430\u0440\u0442\u0435 \u0432\u0438\u0434\u0438\u0442 \u0432\u0430\u0448\u0435 \u043c\u0435\u0441\u0442\u043e\u043f\u043e\u043b\u043e\u0436\u0435\u043d\u0438\u0435) \u043d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u044b \u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0435 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f:";
        if (location)
            msg += "<br/>- \u043d\u0430 \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0434\u0430\u043d\u043d\u044b\u043c \u043e \u043c\u0435\u0441\u0442\u043e\u043f\u043e\u043b\u043e\u0436\u0435\u043d\u0438\u0438";
        if (notification)
            msg += "<br/>- \u043d\u0430 \u043e\u043f\u0440\u0430\u0432\u043a\u0443 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0439";

        permissionRequested = true;
        Dialogs.showMessage(this, "\u0420\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435", msg, new Runnable() {
            @Override
            public void run() {
                // The system prompt appears only after the explanation is dismissed; request code
                // 7 is the value onRequestPermissionsResult matches.
                ActivityCompat.requestPermissions(PermissionListActivity.this, permissions, 7);
            }
        });
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code go to the base class unchanged.
        if (requestCode!=7) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Only the first two results, the fine and coarse location grants, decide the outcome;
        // refusing notifications or storage still starts the service. An empty result array, which
        // the system sends when the request is interrupted, counts as a refusal.
        if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED)
        {
            KeepAliveService.start(this);
        }
        else {
            Dialogs.showMessage(this, "\u0420\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435", "\u0420\u0430\u0431\u043e\u0442\u0430 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b \u0431\u0435\u0437 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u043a \u0433\u0435\u043e\u0434\u0430\u043d\u043d\u044b\u043c \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u0430.", new Runnable() {
                @Override
                public void run() {
                    // The app exits only after the user dismisses the refusal message.
                    exitApp();
                }
            });
        }
    }

    /**
     * Brings the main activity class to the front. CLEAR_TOP removes activities above an existing
     * instance, and SINGLE_TOP makes that instance receive the intent in onNewIntent rather than
     * being recreated.
     */
    public static void start(Context context){
        Intent intent = new Intent(context, TaxiApplication.getMainActivityClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    protected abstract ArrayList<String> loadItems();
    protected abstract BaseAdapter createAdapter();

    /**
     * The first call only creates and attaches the adapter, so createAdapter must provide its own
     * data. Later calls run loadItems, whose returned list is not used here, and then redraw.
     */
    private void refreshList()
    {
        if (adapter==null) {
            adapter = createAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }
        else{
            loadItems();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDataChanged(BaseNode node){
        super.onDataChanged(node);
        // Only node types 9 and 2 trigger a refresh; other nodes are handled by the base class
        // alone.
        if (node.type==9 || node.type==2)
            refreshList();
    }

    @Override
    public void onBackPressed() {
        // Before login has completed, back opens LoginInet instead of offering to exit.
        if (!TaxiApplication.orderState.loginCompleted) {
            startActivity(new Intent(this, LoginInet.class));
        }
        else
            this.showExitDialog();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listActivity);
        listView = (ListView)findViewById(R.id.list);
        // The service starts here whatever the permission state; onRequestPermissionsResult starts
        // it again once location is granted.
        KeepAliveService.start(this);

        // When the application is already initialized, Regions is opened immediately on top of
        // this screen.
        if (TaxiApplication.initialized) {
            openActivity(Regions.class);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        requestPermissions();
        // Runs on every resume: the first one creates the adapter and each later one reloads the
        // items.
        refreshList();
        TaxiApplication.orderManager.sendStatus(false);
    }
}
