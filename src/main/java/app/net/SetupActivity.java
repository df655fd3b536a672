package app.net;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.braladex.taxi.KeepAliveService;
import com.braladex.taxi.R;
import com.braladex.taxi.activity.HiringActivity;
import com.braladex.taxi.activity.Regions;
import com.braladex.taxi.activity.TaxiBaseActivity;

import java.util.UUID;

import app.core.TaxiApplication;
import app.core.TaxiConfig;
import app.messages.BaseNode;

/**
 * The login screen: the dispatch servers ("host[:port]", separated by ";"), the taxi service id,
 * the login and the password are kept in TaxiConfig. Logging in saves them and connects; the
 * client logs in by itself after the server's greeting (reply 25), and reply 2 opens the main
 * menu. A new driver asks to be hired instead (HiringActivity, under a new uuid).
 */
public class SetupActivity extends TaxiBaseActivity {

    private EditText serverList, taxiId, login, password;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup);
        serverList = (EditText) findViewById(R.id.serverList);
        taxiId = (EditText) findViewById(R.id.taxiId);
        login = (EditText) findViewById(R.id.login);
        password = (EditText) findViewById(R.id.password);
        errorText = (TextView) findViewById(R.id.errorText);
        TaxiConfig config = TaxiApplication.serverConnection;
        serverList.setText(TextUtils.join(";", config.getServerList()));
        taxiId.setText(config.getServerId());
        login.setText(config.getUserName());
        password.setText(config.getPassword());
        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
        findViewById(R.id.hiringButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startHiring();
            }
        });
        forwardNotification();
    }

    /** A notification's tap (extra NotificationForwardTo) goes on to Regions, with its extras, once logged in. */
    private boolean forwardNotification() {
        if (!"Regions".equals(getIntent().getStringExtra("NotificationForwardTo")) || !TaxiApplication.orderState.loginCompleted)
            return false;
        startActivity(new Intent(this, Regions.class).putExtras(getIntent()));
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        TaxiApplication.registerListener(this);
    }

    /** Saves what was typed and (re)connects with it. */
    void logIn() {
        saveSettings();
        errorText.setText("");
        if (TaxiApplication.orderManager.isConnected())
            TaxiApplication.orderManager.restart();
        else
            KeepAliveService.start(this);
    }

    /** A new driver: a new uuid for the taxi service typed, then the hiring request. */
    void startHiring() {
        saveSettings();
        errorText.setText("");
        if (TextUtils.isEmpty(TaxiApplication.serverConnection.getServerId())) {
            errorText.setText("Укажите службу такси");
            return;
        }
        TaxiApplication.serverConnection.setUuid(UUID.randomUUID().toString());
        openActivity(HiringActivity.class);
    }

    void saveSettings() {
        TaxiConfig config = TaxiApplication.serverConnection;
        config.setServerList(serverList.getText().toString().trim());
        config.setServerId(taxiId.getText().toString().trim());
        config.setUserName(login.getText().toString().trim());
        config.setPassword(password.getText().toString());
    }

    @Override
    public void visit(BaseNode node) {
        super.visit(node);
        // The client logs in only when the server accepts this version (reply 25 sets tariffName).
        if (node.type == 25 && TaxiApplication.isUpdateRequired(TaxiApplication.orderState.tariffName))
            errorText.setText(getString(R.string.updateRequired, TaxiApplication.orderState.tariffName));
        if (node.type == 2 && !forwardNotification()) {
            openActivity(TaxiApplication.getMainActivityClass());
            finish();
        }
    }

    @Override
    public boolean matches(BaseNode node) {
        errorText.setText(node.error);
        return super.matches(node);
    }
}
