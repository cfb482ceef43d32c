/*
 * Base class for Robolectric tests that drive the app's screens against a local CircularMSServer.
 * Before each test a new server starts on a free port and the app's "host" preference is pointed
 * at it; after the test the server is stopped. Helpers sign in by posting straight to the server's
 * handlers, open screens, and tap views and dialog buttons. They wait for network answers by
 * idling the main looper repeatedly. Subclasses call signIn before opening any screen that needs a
 * session.
 */
package com.dorravik.intra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorravik.intra.activities.CircularSearch;
import com.dorravik.intra.activities.ShowCircularList;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import circularms.CircularMSServer;

/**
 * Runs the app in Robolectric against the CircularMS stand-in, started on a free port for each
 * test, with the app's "host" preference pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    /**
     * The employee and mobile that signIn registers and storePin keys with; subclasses compare
     * server records against them.
     */
    protected static final String EMPLOYEE = "10234";
    protected static final String MOBILE = "9876543210";

    protected CircularMSServer server;
    protected Context context;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the server pick any free port, which is read back through getPort, so tests
        // never clash over a fixed one.
        server = new CircularMSServer(0, Paths.get(CircularMSServer.DEFAULT_DATA));
        server.start();
        context = RuntimeEnvironment.getApplication();
        // Must happen before any screen starts, since the app reads the host from this preference
        // when it builds each request.
        prefs().edit().putString("host", host()).apply();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Ends with a slash because handler names are appended directly, as in host() +
     * "otpcheck.ashx".
     */
    protected String host() {
        return "http://127.0.0.1:" + server.getPort() + "/CircularMS/";
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Registers as the app's first run does (employee, mobile, the OTP from the "SMS") and keeps the session. */
    protected void signIn() throws IOException {
        // The same object is posted twice. The first post has no OTP and makes the server send one
        // to MOBILE; the second adds the OTP read back through lastOtpSentTo.
        JsonObject login = new JsonObject();
        login.addProperty("empNumber", EMPLOYEE);
        login.addProperty("mobileNumber", MOBILE);
        post("loginHRMS.ashx", login);
        login.addProperty("otp", server.lastOtpSentTo(MOBILE));
        // The sessionId header from the OTP check becomes the stored session_id; it is null if the
        // server sent no such header.
        prefs().edit().putString("username", EMPLOYEE).putString("mobile", MOBILE)
                .putString("session_id", post("otpcheck.ashx", login)).apply();
    }

    private String post(String handler, JsonObject request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(host() + handler).openConnection();
        connection.setDoOutput(true);
        // Writing a body makes the request a POST. The body is sent form-encoded as a single json
        // field.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("json=" + URLEncoder.encode(request.toString(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response forces the exchange and throws IOException on an error status,
        // which fails the test. The body itself is not used.
        connection.getInputStream().close();
        return connection.getHeaderField("sessionId");
    }

    /** Signs in and lists every circular, as a search with no filter does: 23, three pages. */
    protected ShowCircularList listAllCirculars() throws IOException {
        signIn();
        CircularSearch search = start(CircularSearch.class);
        Spinner departments = search.findViewById(R.id.spnr_issuing_department);
        // Waits until the department list has arrived, so the search runs on a fully loaded
        // screen.
        waitUntil(() -> departments.getAdapter().getCount() > 0);
        tap(search.findViewById(R.id.bt_search_circular));
        ShowCircularList list = startNext(search, ShowCircularList.class);
        // "Page 1 of 3" confirms that the list has arrived before the screen is returned.
        waitForText(list, R.id.tv_cir_list_info, "Page 1 of 3");
        return list;
    }

    /** Stores a PIN as Login's PIN setup does: HMAC-SHA256 keyed with "Meridian" and the mobile number. */
    protected void storePin(String pin) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(("Meridian" + MOBILE).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(pin.getBytes(StandardCharsets.UTF_8))) {
            // Each byte becomes two lowercase hex digits, negative bytes included, giving a
            // 64-character string for the 32-byte MAC.
            hex.append(String.format("%02x", b));
        }
        prefs().edit().putString("mobile", MOBILE).putString("hpin", hex.toString()).apply();
    }

    /** Runs the main looper, where Volley's answers arrive, until the condition holds (10 s at most). */
    protected static void waitUntil(BooleanSupplier condition) {
        // Sets a deadline 10 seconds from now. After each idle the condition is checked before the
        // deadline assertion, so a late success still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                // A short pause lets the server and network threads make progress between looper
                // runs.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Clicks, then runs what the click posted (a dialog's buttons answer through the main looper). */
    protected static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void tapRow(AdapterView<?> list, int position) {
        // No row view is passed, and the row's id is given as its position.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog latestDialog() {
        // Throws ClassCastException if the latest dialog is not an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void tapButton(int which) {
        tap(latestDialog().getButton(which));
    }

    /** Asks for a page through the screen's go-to button and its dialog. */
    protected static void goToPage(Activity screen, String page) {
        tap(screen.findViewById(R.id.bt_goto_page));
        // The first EditText found depth-first in the dialog's view tree is taken as the page
        // field.
        find(latestDialog().getWindow().getDecorView(), EditText.class).setText(page);
        tapButton(DialogInterface.BUTTON_POSITIVE);
    }

    protected static void waitForText(Activity screen, int textViewId, String text) {
        TextView view = screen.findViewById(textViewId);
        waitUntil(() -> text.equals(view.getText().toString()));
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(context, screen));
    }

    /** Waits for the next screen that the activity starts, and starts it. */
    protected static <T extends Activity> T startNext(Activity from, Class<T> screen) {
        Intent[] intent = new Intent[1];
        // A one-slot array lets the lambda keep the intent it found. Each getNextStartedActivity
        // call removes the intent it returns, so a later call sees the next one.
        waitUntil(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        // Fails when the started screen differs from the expected one, and names the class that
        // was actually started.
        assertTrue(intent[0].getComponent().getClassName(), intent[0].getComponent().getClassName().equals(screen.getName()));
        return start(screen, intent[0]);
    }

    /** The message of the latest dialog once it is one that is not the progress dialog. */
    protected static String waitForDialogMessage() {
        // A ProgressDialog can be the latest dialog while a request is pending, so waiting
        // continues until the answer's dialog replaces it.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return messageOf(ShadowDialog.getLatestDialog());
    }

    protected static <T extends View> T find(View root, Class<T> type) {
        // Searches depth-first: the root itself is tested before its children, and the first match
        // wins.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static String messageOf(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // Returns null when the dialog has no standard message view.
        return message == null ? null : message.getText().toString();
    }
}
