/*
 * Checks the list of all circulars. It covers page navigation with its range and empty-input
 * checks, the detail dialog a row opens, and saving a circular offline. Saving is also tried a
 * second time and past the limit on saved circulars. Each test starts from listAllCirculars.
 */
package com.dorravik.intra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;

import com.dorravik.intra.R;
import com.dorravik.intra.StandInTest;
import com.dorravik.intra.connectors.DataBaseHandler;
import com.dorravik.intra.pojo.CircularDetails;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ShowCircularListTest extends StandInTest {

    private ShowCircularList list;
    private ListView rows;

    /**
     * Runs before each test, so list and rows are set for every test.
     */
    @Before
    public void listThem() throws Exception {
        list = listAllCirculars();
        rows = list.findViewById(R.id.lv_circular_list);
    }

    /**
     * The first row's circular number proves that the rows changed along with the page label.
     */
    private String firstNumber() {
        return ((CircularDetails) rows.getItemAtPosition(0)).getCircularNumber();
    }

    @Test
    public void pagesMoveThroughTheListAndWrongPagesAreRefused() {
        tap(list.findViewById(R.id.bt_rec_next));
        waitForText(list, R.id.tv_cir_list_info, "Page 2 of 3");
        assertEquals("OPE-2024-110", firstNumber());
        tap(list.findViewById(R.id.bt_rec_last));
        waitForText(list, R.id.tv_cir_list_info, "Page 3 of 3");
        // The last page holds three circulars.
        assertEquals(3, rows.getCount());
        tap(list.findViewById(R.id.bt_rec_prev));
        waitForText(list, R.id.tv_cir_list_info, "Page 2 of 3");
        tap(list.findViewById(R.id.bt_rec_first));
        waitForText(list, R.id.tv_cir_list_info, "Page 1 of 3");
        assertEquals("OPE-2024-100", firstNumber());

        goToPage(list, "3");
        waitForText(list, R.id.tv_cir_list_info, "Page 3 of 3");
        assertEquals("OPE-2024-120", firstNumber());
        goToPage(list, "4");
        assertEquals("Please enter page number between 1 and 3", ShadowToast.getTextOfLatestToast());
        // An empty entry gets its own toast, distinct from the range message.
        goToPage(list, "");
        assertEquals("Please enter a number", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTapShowsTheCircularsDetails() {
        tapRow(rows, 1);
        // The detail dialog fills its subject and date fields from the tapped row, here
        // CRE-2024-101.
        TextInputLayout subject = latestDialog().findViewById(R.id.til_subject);
        TextInputLayout date = latestDialog().findViewById(R.id.til_cir_dt);
        assertEquals("Interest rates on savings deposits", subject.getEditText().getText().toString());
        assertEquals("12-03-2024", date.getEditText().getText().toString());
    }

    @Test
    public void saveOfflineStoresEveryPageOnceAndSaysSoTheSecondTime() {
        tapRow(rows, 1); // CRE-2024-101, three pages
        tapButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("CRE-2024-101 is available for offline viewing. You can view downloaded circulars in offline section from Homepage",
                waitForDialogMessage());
        for (int page = 1; page <= 3; page++) {
            // Each page file is named from the reference number, page and total pages, so CIR1002
            // with three pages gives CIR1002_1_3 through CIR1002_3_3.
            assertTrue(context.getFileStreamPath("CIR1002_" + page + "_3").exists());
        }
        // The database holds one entry per circular, however many pages it has.
        assertEquals(1, new DataBaseHandler(context).getNumOfSavedCirculars());

        tapRow(rows, 1);
        tapButton(DialogInterface.BUTTON_NEUTRAL);
        // A second save of the same circular is refused with a message instead of downloading
        // again.
        assertEquals("CRE-2024-101 is already available for offline viewing. Please visit offline section to see.",
                messageOf(latestDialog()));
    }

    @Test
    public void saveOfflineIsRefusedPastTheOfflineLimit() {
        DataBaseHandler saved = new DataBaseHandler(context);
        // Twenty-one saved entries, each with only a reference number set, are enough to trip the
        // limit.
        for (int i = 0; i < 21; i++) {
            CircularDetails circular = new CircularDetails();
            circular.setReferenceNum("SAVED" + i);
            saved.addCircular(circular);
        }
        tapRow(rows, 1);
        tapButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("You have reached maximum number of offline circulars. Please delete old circulars to download new ones.",
                messageOf(latestDialog()));
    }
}
