/*
 * Shows the home menu as a grid of six tiles and opens the screen that matches the tapped tile.
 * The four static arrays run in parallel: index i of each one describes the same tile, and the
 * grid position of a tap is used directly as that index.
 */
package com.dorravik.intra.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.widget.Toolbar;

import com.dorravik.intra.R;
import com.dorravik.intra.adapters.HomeScreenGridAdapter;
import com.dorravik.intra.utils.BaseActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class HomeScreen extends BaseActivity {

    private static final String[] TILE_NAMES = {"Search Circulars", "Master Circulars", "Offline Circulars",
            "FAQ Finacle", "FAQ Aadhar", "More"};
    /**
     * Must keep the same order and length as TILE_NAMES; a tap on a position beyond this array
     * would throw.
     */
    private static final Class<?>[] TILE_SCREENS = {CircularSearch.class, MasterCircularHome.class, OfflineCircularList.class,
            FAQFinacle.class, FAQAadhar.class, MoreHome.class};
    // -1: no image, 0: no number on the tile
    private static final int[] TILE_IMAGES = {-1, -1, -1, -1, -1, -1};
    private static final int[] TILE_NUMBERS = {0, 0, 0, 0, 0, 0};

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so that ViewPump's inflation interceptors apply to this screen's
        // views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected Context getContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        GridView gvHome = findViewById(R.id.gv_home);
        gvHome.setAdapter(new HomeScreenGridAdapter(getContext(), TILE_IMAGES, TILE_NAMES, TILE_NUMBERS));
        gvHome.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 opens CircularSearch and position 5 opens MoreHome, following the
                // array order.
                startActivity(new Intent(getContext(), TILE_SCREENS[position]));
            }
        });
    }
}
