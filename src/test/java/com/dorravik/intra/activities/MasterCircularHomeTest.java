/*
 * Pages through the master circular list, then opens one entry and pages through its images with
 * the next, last and go-to-page controls. Each step waits for the page label to change before the
 * next one.
 */
package com.dorravik.intra.activities;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.ListView;

import com.dorravik.intra.R;
import com.dorravik.intra.StandInTest;

import org.junit.Test;

public class MasterCircularHomeTest extends StandInTest {

    @Test
    public void listPagesThenATapShowsTheMasterCircular() throws Exception {
        signIn();
        MasterCircularHome home = start(MasterCircularHome.class);
        ListView rows = home.findViewById(R.id.lv_circular_list_f10);
        waitForText(home, R.id.tv_cir_list_info, "Page 1 of 2");
        tap(home.findViewById(R.id.bt_rec_next));
        waitForText(home, R.id.tv_cir_list_info, "Page 2 of 2");
        // Ten entries on page 1 and two on page 2 make twelve in all.
        assertEquals(2, rows.getCount());
        goToPage(home, "1");
        waitForText(home, R.id.tv_cir_list_info, "Page 1 of 2");
        assertEquals(10, rows.getCount());

        // Tapping a row opens a choice dialog rather than the circular itself.
        tapRow(rows, 0);
        tapButton(DialogInterface.BUTTON_POSITIVE); // Show
        ShowMasterCircular master = startNext(home, ShowMasterCircular.class);
        // The viewer loads its first page after starting, so the label is awaited rather than read
        // at once.
        waitForText(master, R.id.tv_cir_info, "Page 1 of 3");
        tap(master.findViewById(R.id.bt_rec_last));
        waitForText(master, R.id.tv_cir_info, "Page 3 of 3");
        goToPage(master, "2");
        waitForText(master, R.id.tv_cir_info, "Page 2 of 3");
    }
}
