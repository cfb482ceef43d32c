/*
 * Stops the server before a request and checks how three screens end. CircularSearch toasts the
 * server error, first-run Login toasts it on the third submit, and saving a circular offline
 * toasts once per page. In the Login and offline-save cases, no progress dialog may be left
 * showing.
 */
package com.dorravik.intra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.dorravik.intra.R;
import com.dorravik.intra.StandInTest;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ServerErrorTest extends StandInTest {

    private static final String SERVER_ERROR = "There is some server error. Please try after some time";

    @Test
    public void unreachableServerEndsWithTheServerErrorMessageAfterTheRetries() throws Exception {
        signIn();
        server.stop();
        start(CircularSearch.class);
        waitUntil(() -> SERVER_ERROR.equals(ShadowToast.getTextOfLatestToast()));
        // After the failed retries, the "host" preference holds this URL.
        assertEquals("https://intranet.example/CircularMS/", prefs().getString("host", null));
    }

    @Test
    public void firstRunLoginEndsOnTheThirdSubmitWithTheServerErrorAndNoProgressDialog() {
        server.stop();
        Login login = start(Login.class);
        ((TextInputLayout) login.findViewById(R.id.wrapper_user_id)).getEditText().setText(EMPLOYEE);
        ((TextInputLayout) login.findViewById(R.id.wrapper_mobile)).getEditText().setText(MOBILE); // Submit 1
        // Toast counts mark the end of each submit; the text is checked only after the third.
        waitUntil(() -> ShadowToast.shownToastCount() == 1);
        tap(login.findViewById(R.id.bt_submit));
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        tap(login.findViewById(R.id.bt_submit));
        waitUntil(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(SERVER_ERROR, ShadowToast.getTextOfLatestToast());
        assertNoProgressDialogShowing();
    }

    @Test
    public void saveOfflineOfAThreePageCircularEndsWithTheServerErrorAndNoProgressDialog() throws Exception {
        ListView rows = listAllCirculars().findViewById(R.id.lv_circular_list);
        server.stop();
        tapRow(rows, 1); // CRE-2024-101, three pages
        tapButton(DialogInterface.BUTTON_NEUTRAL);
        // each page is retried twice, then each of the three pages toasts
        waitUntil(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(SERVER_ERROR, ShadowToast.getTextOfLatestToast());
        assertNoProgressDialogShowing();
    }

    /**
     * Scans every dialog shown during the test, so a progress dialog from any attempt that is
     * still open fails it.
     */
    private static void assertNoProgressDialogShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse("a progress dialog is left showing", dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }
}
