/*
 * Checks the home grid of HomeScreen: each of its six tiles, tapped in order, starts its own
 * screen, and a tile view handed back to the adapter for reuse is relabelled for its new position.
 */
package com.dorravik.intra.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dorravik.intra.R;
import com.dorravik.intra.StandInTest;

import org.junit.Test;

public class HomeScreenTest extends StandInTest {

    @Test
    public void eachTileOpensItsScreen() {
        HomeScreen home = start(HomeScreen.class);
        GridView tiles = home.findViewById(R.id.gv_home);
        // Index i in this array must match grid position i, so reordering the grid means
        // reordering this array.
        Class<?>[] screens = {CircularSearch.class, MasterCircularHome.class, OfflineCircularList.class,
                FAQFinacle.class, FAQAadhar.class, MoreHome.class};
        assertEquals(screens.length, tiles.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            tapRow(tiles, i);
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aRecycledTileShowsItsNewName() {
        GridView tiles = start(HomeScreen.class).findViewById(R.id.gv_home);
        // Passing the view built for position 0 as the reuse view for position 1 proves that
        // getView rewrites the label instead of keeping the first tile's text.
        View tile = tiles.getAdapter().getView(0, null, tiles);
        tile = tiles.getAdapter().getView(1, tile, tiles);
        assertEquals("Master Circulars", ((TextView) tile.findViewById(R.id.grid_text_view)).getText().toString());
    }
}
