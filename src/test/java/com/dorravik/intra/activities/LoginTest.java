/*
 * Drives the Login activity end to end: first-run registration with ID, mobile and OTP, setting
 * and using a PIN, PIN reset, fingerprint login, the rooted-device exit, shared circular links and
 * an expired session. The tests use the server object inherited from StandInTest. They read
 * results back through prefs() and through the dialogs and toasts the activity leaves behind.
 * Several steps press no submit button, because a full-length entry in the mobile, PIN or
 * confirm-PIN field submits by itself, so the order of typing decides when requests go out.
 */
package com.dorravik.intra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;

import com.dorravik.intra.R;
import com.dorravik.intra.StandInTest;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;
import java.util.Locale;

public class LoginTest extends StandInTest {

    /**
     * Activity under test; each start reassigns it, so field and type always act on the latest
     * instance.
     */
    private Login login;

    /**
     * The result type is inferred from the return, so id must name a TextInputLayout or the cast
     * fails.
     */
    private TextInputLayout field(int id) {
        return login.findViewById(id);
    }

    /**
     * Setting the inner EditText's text fires the field's text listeners as typing would, so a
     * complete value can trigger a submit right here.
     */
    private void type(int id, String text) {
        field(id).getEditText().setText(text);
    }

    @Test
    public void firstRunRegistersWithOtpThenSetsPin() {
        login = start(Login.class);
        login.findViewById(R.id.bt_submit).performClick();
        // An empty ID is caught before any request and marked on the ID field with the blank-field
        // error string.
        assertEquals(login.getString(R.string.blank_field_error), field(R.id.wrapper_user_id).getError());

        type(R.id.wrapper_user_id, "EM010234");
        type(R.id.wrapper_mobile, MOBILE); // ten digits submit by themselves
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog otpDialog = latestDialog();
        // The OTP field lives in the dialog's own view tree and is found there by type.
        TextInputLayout otpField = find(otpDialog.getWindow().getDecorView(), TextInputLayout.class);

        otpField.getEditText().setText("123");
        otpDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Three digits break the six-digit rule, and the dialog stays open for another try.
        assertEquals("Please provide 6 digit OTP", otpField.getError());

        // The value the server object reports for MOBILE is the one the dialog accepts.
        otpField.getEditText().setText(server.lastOtpSentTo(MOBILE));
        otpDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewSwitcher switcher = login.findViewById(R.id.vs_login_setup);
        // Child 1 of the switcher is the PIN setup page; waitUntil lets the verification reply
        // arrive first.
        waitUntil(() -> switcher.getDisplayedChild() == 1);
        assertEquals(login.getString(R.string.set_pin), ((Button) login.findViewById(R.id.bt_submit)).getText().toString());
        // The stored username is the typed ID with its letters and leading zero dropped, so
        // "EM010234" is kept as "10234".
        assertEquals("10234", prefs().getString("username", null));

        type(R.id.til_pin, "1234");
        type(R.id.til_cpin, "4321"); // four digits submit by themselves
        assertEquals("PIN mismatch", field(R.id.til_cpin).getError());
        type(R.id.til_cpin, "1234");
        assertEquals("PIN set successfully. Please login using the new PIN", ShadowToast.getTextOfLatestToast());

        // A fresh start reads the stored PIN and shows the PIN login instead of setup.
        login = start(Login.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_wrapper).getVisibility());
        type(R.id.pin_login_wrapper, "1234");
        startNext(login, HomeScreen.class);
    }

    @Test
    public void threeWrongOtpsCloseTheOtpDialog() {
        login = start(Login.class);
        type(R.id.wrapper_user_id, EMPLOYEE);
        type(R.id.wrapper_mobile, MOBILE);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog otpDialog = latestDialog();
        // Builds an OTP that is surely wrong: the real one plus one, wrapped at a million and
        // padded to six digits, so "123456" gives "123457" and "999999" gives "000000".
        String wrong = String.format(Locale.ROOT, "%06d", (Integer.parseInt(server.lastOtpSentTo(MOBILE)) + 1) % 1000000);
        for (int attempt = 1; attempt <= 3; attempt++) {
            find(otpDialog.getWindow().getDecorView(), TextInputLayout.class).getEditText().setText(wrong);
            otpDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Each wrong OTP raises a message dialog that must be dismissed before the next try.
            assertEquals("The OTP you entered is not correct.", waitForDialogMessage());
            tapButton(DialogInterface.BUTTON_POSITIVE);
        }
        // After the third failure the OTP dialog is closed, and ID and mobile must be entered
        // again.
        assertFalse(otpDialog.isShowing());
        assertEquals("You have exceeded maximum limit for OTP verification. Please verify your details again.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownEmployeeGetsTheServersMessage() {
        login = start(Login.class);
        type(R.id.wrapper_user_id, "99999");
        type(R.id.wrapper_mobile, MOBILE);
        assertEquals("Employee Id and mobile number do not match our records.", waitForDialogMessage());
    }

    @Test
    public void rightPinOpensHomeScreenAndWrongOneIsRefused() throws Exception {
        storePin("2468");
        login = start(Login.class);
        type(R.id.pin_login_wrapper, "1357"); // four digits log in by themselves
        assertEquals("Please enter correct PIN", field(R.id.pin_login_wrapper).getError());
        // A wrong PIN starts no activity.
        assertNull(shadowOf(login).getNextStartedActivity());

        type(R.id.pin_login_wrapper, "2468");
        startNext(login, HomeScreen.class);
    }

    @Test
    public void resetPinClearsWhatIsStoredAndAsksForIdAndMobileAgain() throws Exception {
        storePin("2468");
        login = start(Login.class);
        login.findViewById(R.id.bt_reset_pin).performClick();
        // Reset asks for confirmation first, and only the positive button clears the stored PIN.
        tap(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("PIN Reset Done", ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("hpin", null));

        login = start(Login.class);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_setup_wrapper).getVisibility());
        // With "hpin" gone, Login is back to first-run setup.
        assertEquals(View.GONE, login.findViewById(R.id.login_wrapper).getVisibility());
    }

    /**
     * Reaches the Robolectric shadow of the system FingerprintManager, so a test can choose
     * whether hardware and enrolled fingerprints exist and can fire authentication results.
     */
    private ShadowFingerprintManager fingerprintSensor() {
        return Shadow.extract(context.getSystemService(FingerprintManager.class));
    }

    @Test
    public void fingerprintWithoutSensorDoesNothingAndWithoutFingersAsksToRegisterUntilTold() throws Exception {
        storePin("2468");
        login = start(Login.class);
        // With no sensor detected, Login shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());

        fingerprintSensor().setIsHardwareDetected(true);
        login = start(Login.class);
        // With a sensor present but no fingerprints enrolled, Login asks the user to register one.
        assertEquals("For easy access to Meridianpedia, please register Fingerprint in Android Settings", messageOf(latestDialog()));
        tap(latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL)); // don't show again
        assertTrue(prefs().getBoolean("finger_dialog_no_show", false));

        Dialog before = latestDialog();
        login = start(Login.class);
        // With the flag set, the next start opens no new dialog, so the latest dialog is still the
        // earlier instance.
        assertSame(before, latestDialog());
    }

    @Test
    public void recognisedFingerOpensHomeScreenAndAnUnknownOneIsRefused() throws Exception {
        storePin("2468");
        fingerprintSensor().setIsHardwareDetected(true);
        fingerprintSensor().setDefaultFingerprints(1);
        login = start(Login.class);

        fingerprintSensor().authenticationFails();
        // Authentication callbacks are posted to the main looper; idling it delivers the failure
        // before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cannot recognize your finger print. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        fingerprintSensor().authenticationSucceeds();
        startNext(login, HomeScreen.class);
    }

    @Test
    public void rootedDeviceIsWarnedAndTheAppCloses() {
        // A "test-keys" tag in the build tags makes Login treat the device as rooted.
        ShadowBuild.setTags("release-keys test-keys");
        login = start(Login.class);
        assertEquals("The device appears to be rooted. Please utilize an unrooted device instead.", messageOf(latestDialog()));

        // Turns System.exit into a SecurityException that carries the status, so the test sees the
        // exit without the JVM stopping; the empty checkPermission lets every other permission
        // check pass.
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(noExit);
        try {
            // Runs the main-looper tasks due within ten seconds; the exit that follows the warning
            // must fire inside that window, or fail reports that the app went on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            fail("the app went on");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Clearing the manager in finally keeps the exit trap from outliving this test, even
            // when an assertion fails.
            System.setSecurityManager(null);
        }
        assertTrue(login.isFinishing());
    }

    @Test
    public void sharedLinkOpensThatCircularAtThatPageAfterThePin() throws Exception {
        // Without sign-in and a stored PIN the link cannot be opened, so Login toasts and closes.
        login = start(Login.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://read.example/cir/CRE-2024-101")));
        assertEquals("Could not load circular.", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());

        signIn();
        storePin("2468");
        // A trailing "/2" in the link path picks the page, so after the PIN the circular opens at
        // page 2 of 3.
        login = start(Login.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://read.example/cir/CRE-2024-101/2")));
        type(R.id.pin_login_wrapper, "2468");

        ShowCircular circular = startNext(login, ShowCircular.class);
        TextView pageInfo = circular.findViewById(R.id.tv_cir_info);
        waitUntil(() -> "Page 2 of 3".equals(pageInfo.getText().toString()));
    }

    @Test
    public void expiredSessionShowsTheServersMessageThenClearsThePinAndReturnsToLogin() throws Exception {
        storePin("2468");
        // A session id the server answers as expired, so the first request from CircularSearch
        // gets the expiry reply.
        prefs().edit().putString("session_id", "expired").apply();
        CircularSearch search = start(CircularSearch.class);
        assertEquals("Your session has expired. Please login again.", waitForDialogMessage());

        tap(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // Confirming the expiry dialog clears the stored PIN and sends the user back to Login.
        assertNull(prefs().getString("hpin", null));
        assertEquals(Login.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }
}
