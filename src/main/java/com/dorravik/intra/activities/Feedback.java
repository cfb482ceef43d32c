/*
 * Lets a signed-in user send a line of feedback to the server. The submit button trims and checks
 * the text, and then callSubmitFeedback builds a JSON object from the stored username and mobile,
 * the text and today's date. It posts that object to submitFeedback.ashx on the host kept in
 * preferences. The reply is shown in a dialog whose OK button closes this screen, or sends the
 * user to Login when the reply's login flag is set. Connection and server errors move the "host"
 * preference on and resend, up to two retries, which are counted in tryCount.
 */
package com.dorravik.intra.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.dorravik.intra.R;
import com.dorravik.intra.pojo.ResponseBean;
import com.dorravik.intra.utils.BaseActivity;
import com.dorravik.intra.utils.Helper;
import com.dorravik.intra.utils.VolleyApiCall;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Feedback extends BaseActivity {

    private static final String TAG = "Feedback";
    private TextInputLayout feedbackWrapper = null;

    private Gson gson = new Gson();

    /**
     * Counts the retries made for the current submission. It is reset to 0 on any reply and after
     * giving up, so each new submission starts with the full two retries.
     */
    private int tryCount = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so that ViewPump's inflation interceptors apply to every view this
        // screen inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setSubtitle("Feedback");

        feedbackWrapper = findViewById(R.id.til_feedback);
        Button btSubmit = findViewById(R.id.bt_submit_feedback);

        btSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears an error left by an earlier tap, so only the current check's message
                // shows.
                removeError(feedbackWrapper);
                String feedbackText = feedbackWrapper.getEditText().getText().toString().trim();
                // Text made only of spaces trims to length 0 and is refused like an empty field.
                if (feedbackText.length() == 0) {
                    showError(feedbackWrapper, getString(R.string.blank_field_error));
                    return;
                } else if (Helper.isInValidCharset(feedbackText)) {
                    showError(feedbackWrapper, "Allowed characters are alphabets, numbers, space, comma, period and ()");
                    return;
                }

                callSubmitFeedback(feedbackText);
            }
        });
    }

    private void callSubmitFeedback(final String feedbackText) {
        final ProgressDialog submitFeedbackPD = new ProgressDialog(getContext());
        submitFeedbackPD.setMessage("Submitting Feedback...");
        submitFeedbackPD.setCancelable(false);
        submitFeedbackPD.setCanceledOnTouchOutside(false);
        submitFeedbackPD.show();

        JsonObject submitFeedbackObject = new JsonObject();
        // Read afresh on every call, so a resend after a host change still carries the same user
        // details.
        submitFeedbackObject.addProperty("username", PreferenceManager.getDefaultSharedPreferences(getContext()).getString("username", null));
        submitFeedbackObject.addProperty("userContact", PreferenceManager.getDefaultSharedPreferences(getContext()).getString("mobile", null));
        submitFeedbackObject.addProperty("feedback", feedbackText);
        // The date only, as day-month-year joined by dashes, taken from the device clock at send
        // time.
        submitFeedbackObject.addProperty("dateStamp", new SimpleDateFormat("dd-MM-yyyy").format(new Date()));

        Map<String, String> params = new HashMap<>();
        // The whole object travels as one string parameter named json.
        params.put("json", gson.toJson(submitFeedbackObject));
        Log.d(TAG, "getParams: " + params.toString());
        // The host is read from preferences again on each call, so a retry reaches whichever host
        // onError has just stored. When no host is stored, the built-in default is used.
        new VolleyApiCall(getContext(), VolleyApiCall.POST, PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", "https://apps.example/CircularMS/") + "submitFeedback.ashx", params, new VolleyApiCall.RequestListener() {
            @Override
            public void onComplete(String response) {
                // A reply of any content ends the retry series.
                tryCount = 0;
                Log.d(TAG, "onResponse: " + response);
                final ResponseBean resp = gson.fromJson(response, ResponseBean.class);
                // The dialog's single OK button decides what happens next. With neither flag set,
                // it only closes the dialog and the user stays on this screen.
                Helper.getDialog(getContext(), null, resp.getRespMsg(), "OK", null, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (resp.getRespFlag()) {
                            finish();
                        } else if (resp.getLoginFlag()) {
                            // Removes the stored hpin value, then closes every activity of this
                            // task before opening Login in a new task.
                            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("hpin", null).apply();
                            finishAffinity();
                            Intent intent = new Intent(getContext(), Login.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                }, null, null).show();
                submitFeedbackPD.dismiss();
            }

            @Override
            public void onError(VolleyError error, String errMsg) {
                // Only no-connection and server errors are retried. Any other failure shows errMsg
                // once.
                if (error instanceof NoConnectionError || error instanceof ServerError) {
                    // Example: a first failure at tryCount 0 retries and makes it 1, and a second
                    // failure makes it 2. A third failure shows the toast, so one submission makes
                    // at most three attempts.
                    if (tryCount >= 2) {
                        Toast.makeText(getContext(), "There is some server error. Please try after some time", Toast.LENGTH_SHORT).show();
                        tryCount = 0;
                        submitFeedbackPD.dismiss();
                    } else {
                        // Stores the host that Helper.getNextHost gives for the current one; the
                        // resend below reads it.
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("host", Helper.getNextHost(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", "https://apps.example/CircularMS/"))).apply();
                        // The old progress dialog is dismissed because the resend shows a new one.
                        submitFeedbackPD.dismiss();
                        callSubmitFeedback(feedbackText);
                        // Incremented after the call returns. The call only queues the request, so
                        // the count is updated before its outcome is handled.
                        tryCount++;
                    }
                } else {
                    if (error != null) {
                        Log.d(TAG, "onErrorResponse: error " + error.toString());
                    }
                    Toast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT).show();
                    submitFeedbackPD.dismiss();
                }
            }
        });
    }

    @Override
    protected Context getContext() {
        // Handed to dialogs, toasts, preferences and intents throughout the screen.
        return Feedback.this;
    }
}
