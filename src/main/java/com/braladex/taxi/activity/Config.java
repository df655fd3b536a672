/*
 * Hosts the setup pages in a ViewPager filled by SetupPagerAdapter, with the action bar coloured
 * from resources, and sets orderState.isStarted to true only while the screen is in the
 * foreground.
 */
package com.braladex.taxi.activity;

import app.core.TaxiApplication;
import app.net.SetupPagerAdapter;

import com.braladex.taxi.R;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

public class Config extends AppCompatActivity {

    SetupPagerAdapter pagerAdapter;
    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionBarBackground)));
        setContentView(R.layout.config);
        pagerAdapter = new SetupPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause and set after super.onResume, so the flag is false whenever
        // the activity is not resumed.
        TaxiApplication.orderState.isStarted = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TaxiApplication.orderState.isStarted = true;
    }

    /**
     * Switches the pager to index 1, the second page.
     */
    public void selectSecondTab() {
        viewPager.setCurrentItem(1);
    }
}
