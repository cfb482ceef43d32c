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

/**
 * Form for submitting a new FAQ question with an optional answer. It posts the entry and closes
 * after the user acknowledges success.
 */
public class FAQCrowdSource extends BaseActivity {

    private static final String TAG = "FAQCrowdSource";
    private TextInputLayout questionWrapper = null, answerWrapper = null;
    private Button btSubmit = null;

    private Gson gson = new Gson();

    /**
     * Counts consecutive connection or server failures of the current submission. It is cleared on
     * any response and after giving up.
     */
    private int tryCount = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that views inflated here pass through ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_crowd_source);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setSubtitle("Add FAQ");

        questionWrapper = findViewById(R.id.til_faq_question);
        answerWrapper = findViewById(R.id.til_faq_answer);
        btSubmit = findViewById(R.id.bt_submit_faq);

        btSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears errors left from the previous tap before validating again.
                removeError(questionWrapper);
                removeError(answerWrapper);
                String quesText = questionWrapper.getEditText().getText().toString().trim();
                String ansText = answerWrapper.getEditText().getText().toString().trim();
                // Checks stop at the first problem, so an answer error appears only once the
                // question passes.
                if (quesText.length() == 0) {
                    showError(questionWrapper, getString(R.string.blank_field_error));
                    return;
                } else if (Helper.isInValidCharset(quesText)) {
                    showError(questionWrapper, "Allowed characters are alphabets, numbers, space, comma, period and ()");
                    return;
                }

                // The answer may be left empty; it is checked against the charset only when
                // something was typed.
                if (ansText.length() != 0 && Helper.isInValidCharset(ansText)) {
                    showError(answerWrapper, "Allowed characters are alphabets, numbers, space, comma, period and ()");
                    return;
                }

                callSubmitFAQ(quesText, ansText);
            }
        });

    }

    /**
     * Builds the payload from stored preferences plus the form values and posts it as one "json"
     * form field. Connection or server errors switch host and resend.
     */
    private void callSubmitFAQ(final String quesText, final String ansText) {
        final ProgressDialog submitFAQPD = new ProgressDialog(getContext());
        submitFAQPD.setMessage("Submitting FAQ...");
        submitFAQPD.setCancelable(false);
        submitFAQPD.setCanceledOnTouchOutside(false);
        // The dialog cannot be cancelled, so the form cannot be submitted again until this attempt
        // ends.
        submitFAQPD.show();

        JsonObject submitFAQObject = new JsonObject();

        submitFAQObject.addProperty("username", PreferenceManager.getDefaultSharedPreferences(getContext()).getString("username", null));
        submitFAQObject.addProperty("userContact", PreferenceManager.getDefaultSharedPreferences(getContext()).getString("mobile", null));
        submitFAQObject.addProperty("question", quesText);
        submitFAQObject.addProperty("answer", ansText);
        // Formatted as day-month-year with dashes, in the device's default time zone.
        submitFAQObject.addProperty("dateStamp", new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
        // The stored username fills both username and submittedBy.
        submitFAQObject.addProperty("submittedBy", PreferenceManager.getDefaultSharedPreferences(getContext()).getString("username", null));

        Map<String, String> params = new HashMap<>();
        params.put("json", gson.toJson(submitFAQObject));
        Log.d(TAG, "getParams: " + params.toString());
        // The endpoint name comes from the submit_faq string resource and is appended directly to
        // the stored host.
        new VolleyApiCall(getContext(), VolleyApiCall.POST, PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", "https://apps.example/CircularMS/") + getString(R.string.submit_faq), params, new VolleyApiCall.RequestListener() {
            @Override
            public void onComplete(String response) {
                tryCount = 0;
                Log.d(TAG, "onResponse: " + response);
                final ResponseBean resp = gson.fromJson(response, ResponseBean.class);
                // On success the activity closes only when the user dismisses the message.
                if (resp.getRespFlag()) {
                    Helper.getDialog(getContext(), null, resp.getRespMsg(), "OK", null, null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }, null, null).show();
                } else {
                    Helper.getDialog(getContext(), null, resp.getRespMsg(), "OK", null, null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The login flag signs the user out: hpin is cleared, the task's
                            // activities are finished, and Login starts in a new task.
                            if (resp.getLoginFlag()) {
                                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("hpin", null).apply();
                                finishAffinity();
                                Intent intent = new Intent(getContext(), Login.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }
                    }, null, null).show();
                }
                // Runs after either branch, so the progress dialog never outlives the response.
                submitFAQPD.dismiss();
            }

            @Override
            public void onError(VolleyError error, String errMsg) {
                if (error instanceof NoConnectionError || error instanceof ServerError) {
                    // Allows up to two retries. Failures with tryCount 0 and 1 change host and
                    // resend the same texts; the third in a row shows a toast and resets the
                    // counter.
                    if (tryCount >= 2) {
                        Toast.makeText(getContext(), "There is some server error. Please try after some time", Toast.LENGTH_SHORT).show();
                        tryCount = 0;
                        submitFAQPD.dismiss();
                    } else {
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("host", Helper.getNextHost(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", "https://apps.example/CircularMS/"))).apply();
                        // Closed before the retry, because callSubmitFAQ opens a new dialog for
                        // each attempt.
                        submitFAQPD.dismiss();
                        callSubmitFAQ(quesText, ansText);
                        tryCount++;
                    }
                } else {
                    // error can be null; only errMsg is shown to the user.
                    if (error != null) {
                        Log.d(TAG, "onErrorResponse: error " + error.toString());
                    }
                    Toast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT).show();

                    submitFAQPD.dismiss();
                }
            }
        });
    }

    @Override
    protected Context getContext() {
        // Returns the activity itself, which the dialogs and toasts built inside listeners use.
        return FAQCrowdSource.this;
    }
}
