/*
 * Opened by ShowAddress.openAddress instead of the map when the address has no coordinates: says
 * so and shows the address text passed in the "address" extra.
 */
package ui;

import com.braladex.taxi.R;
import com.braladex.taxi.activity.BaseActivity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public class NoLocationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_message);
        String address = getIntent().getStringExtra("address");
        TextView messageView = findViewById(R.id.messageView);
        messageView.setText(TextUtils.isEmpty(address) ? "У адреса нет координат"
                : "У адреса нет координат:\n\n" + address);
    }

    /** The layout's OK button. */
    public void OnStatusButtonClick(View view) {
        finish();
    }
}
