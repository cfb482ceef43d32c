/*
 * Checks the circular viewer opened from the list's detail dialog: page moves, pages served from a
 * cache once seen, zoom steps, the share text and the download menu. Setup waits for the first
 * page label, so each test begins on page 1.
 */
package com.dorravik.intra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dorravik.intra.R;
import com.dorravik.intra.StandInTest;
import com.dorravik.intra.connectors.DataBaseHandler;

import org.junit.Before;
import org.junit.Test;

import uk.co.senab.photoview.PhotoView;

public class ShowCircularTest extends StandInTest {

    private ShowCircular circular;

    /** INF-2024-103 (three pages), opened from the list's detail dialog. */
    @Before
    public void showACircular() throws Exception {
        ShowCircularList list = listAllCirculars();
        tapRow((ListView) list.findViewById(R.id.lv_circular_list), 3);
        tapButton(DialogInterface.BUTTON_POSITIVE);
        circular = startNext(list, ShowCircular.class);
        waitForText(circular, R.id.tv_cir_info, "Page 1 of 3");
    }

    /**
     * Reads the label without waiting, so it shows only a change that happened synchronously.
     */
    private String pageInfo() {
        return ((TextView) circular.findViewById(R.id.tv_cir_info)).getText().toString();
    }

    @Test
    public void pagesMoveAndAPageSeenBeforeComesFromTheCache() {
        PhotoView page = circular.findViewById(R.id.photoview);
        assertNotNull(page.getDrawable());
        tap(circular.findViewById(R.id.bt_rec_next));
        waitForText(circular, R.id.tv_cir_info, "Page 2 of 3");
        tap(circular.findViewById(R.id.bt_rec_last));
        waitForText(circular, R.id.tv_cir_info, "Page 3 of 3");
        goToPage(circular, "1");
        // Page 1 was shown before, so the label changes at once with no reply to wait for.
        assertEquals("Page 1 of 3", pageInfo()); // seen before: no request

        // With the server stopped, every page reached after this must come from the cache; all
        // three pages were seen above.
        server.stop();
        tap(circular.findViewById(R.id.bt_rec_next));
        assertEquals("Page 2 of 3", pageInfo());
        tap(circular.findViewById(R.id.bt_rec_prev));
        tap(circular.findViewById(R.id.bt_rec_last));
        assertEquals("Page 3 of 3", pageInfo());
        tap(circular.findViewById(R.id.bt_rec_first));
        assertEquals("Page 1 of 3", pageInfo());
    }

    @Test
    public void zoomInAndOut() {
        PhotoView page = circular.findViewById(R.id.photoview);
        float scale = page.getScale();
        tap(circular.findViewById(R.id.bt_zoom_in));
        // Each zoom-in step raises the scale by one and each zoom-out lowers it by one, compared
        // within 0.01 for float rounding.
        assertEquals(scale + 1, page.getScale(), 0.01);
        tap(circular.findViewById(R.id.bt_zoom_out));
        assertEquals(scale, page.getScale(), 0.01);
    }

    @Test
    public void shareSendsTheLinkToThePageShown() {
        tap(circular.findViewById(R.id.bt_rec_next));
        waitForText(circular, R.id.tv_cir_info, "Page 2 of 3");
        // Picks the share item as if from the options menu, and the activity answers by starting a
        // send intent.
        shadowOf(circular).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(circular).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The link ends with the page shown, here 2, so whoever opens the shared link lands on the
        // same page.
        assertEquals("Please refer Circular INF-2024-103 dated 02-04-2024. Read it here http://read.example/cir/INF-2024-103/2"
                + " - shared using CircularView Mobile app", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadMenuSavesEveryPageOffline() {
        shadowOf(circular).clickMenuItem(R.id.action_download);
        assertTrue(waitForDialogMessage().startsWith("INF-2024-103 is available for offline viewing."));
        for (int page = 1; page <= 3; page++) {
            // Pages saved from the viewer follow the same file name pattern as the list, here with
            // reference CIR1004 and three pages.
            assertTrue(context.getFileStreamPath("CIR1004_" + page + "_3").exists());
        }
        assertEquals(1, new DataBaseHandler(context).getAllCirculars().size());

        shadowOf(circular).clickMenuItem(R.id.action_download);
        // A second download of the same circular is refused.
        assertTrue(messageOf(latestDialog()).endsWith("is already available for offline viewing. Please visit offline section to see."));
    }
}
