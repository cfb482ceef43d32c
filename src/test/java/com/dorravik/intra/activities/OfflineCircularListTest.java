/*
 * Checks the offline section in three cases. With nothing saved, it toasts and closes. A circular
 * saved through CircularDownloadHelper is read back page by page after the server is stopped, and
 * can then be deleted. A download in which one page fails leaves nothing saved. Saved page files
 * are named from the reference number, the page and the total pages, as in "CIR1003_2_2".
 */
package com.dorravik.intra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.dorravik.intra.R;
import com.dorravik.intra.StandInTest;
import com.dorravik.intra.connectors.CircularDownloadHelper;
import com.dorravik.intra.pojo.CircularDetails;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OfflineCircularListTest extends StandInTest {

    /**
     * Toast shown whenever the offline list is empty, both at start and after the last delete.
     */
    private static final String NONE = "There are no circulars available for offline viewing.";

    @Test
    public void withNoneSavedTheScreenSaysSoAndCloses() {
        OfflineCircularList offline = start(OfflineCircularList.class);
        assertEquals(NONE, ShadowToast.getTextOfLatestToast());
        assertTrue(offline.isFinishing());
    }

    @Test
    public void savedCircularIsReadWithoutTheServerThenDeleted() throws Exception {
        signIn();
        CircularDetails saved = new CircularDetails();
        saved.setCircularNumber("HUM-2024-102");
        saved.setCircularDate("18-03-2024");
        saved.setReferenceNum("CIR1003");
        saved.setTotalPages("2");
        new CircularDownloadHelper(context, saved).downloadCircular();
        // Waits for the download's closing message, so every page is written before the server
        // stops.
        waitForDialogMessage();
        // From here on, every page must come from the saved files.
        server.stop();

        OfflineCircularList offline = start(OfflineCircularList.class);
        ListView rows = offline.findViewById(R.id.lv_circular_list);
        assertEquals(1, rows.getCount());
        tapRow(rows, 0);
        tapButton(DialogInterface.BUTTON_POSITIVE); // Show
        ShowCircular circular = startNext(offline, ShowCircular.class);
        waitForText(circular, R.id.tv_cir_info, "Page 1 of 2");
        tap(circular.findViewById(R.id.bt_rec_next));
        waitForText(circular, R.id.tv_cir_info, "Page 2 of 2");

        // The offline list activity stays behind the opened circular, so its rows can be tapped
        // again.
        tapRow(rows, 0);
        tapButton(DialogInterface.BUTTON_NEUTRAL); // Delete
        assertEquals(0, rows.getCount());
        // Deleting removes the page files as well as the list row.
        assertFalse(context.getFileStreamPath("CIR1003_1_2").exists());
        assertFalse(context.getFileStreamPath("CIR1003_2_2").exists());
        assertEquals(NONE, ShadowToast.getTextOfLatestToast());
        assertTrue(offline.isFinishing());
    }

    @Test
    public void aCircularWithAPageThatFailsIsNotSavedOffline() throws Exception {
        signIn();
        CircularDetails partly = new CircularDetails();
        partly.setCircularNumber("HUM-2024-102");
        partly.setReferenceNum("CIR1003");
        partly.setTotalPages("3"); // the server has two pages: page 3 fails
        new CircularDownloadHelper(context, partly).downloadCircular();
        // No progress dialog left showing marks the end of the download attempt.
        waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        assertEquals("Page 3 does not exist in this document.", messageOf(ShadowDialog.getLatestDialog()));
        // Because of the failed page the circular is not listed, so the screen reports none.
        start(OfflineCircularList.class);
        assertEquals(NONE, ShadowToast.getTextOfLatestToast());
    }
}
