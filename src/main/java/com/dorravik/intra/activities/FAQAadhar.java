/*
 * Searches a server-side FAQ collection and shows the results in a list whose answers open and
 * close on tap. The search button cleans the typed text, gives it to the adapter and then to
 * makeSearchCall. Short input goes through a confirmation dialog first. makeSearchCall posts the
 * term and the stored username to the FAQaadhar.ashx handler on the current host and replaces
 * faqDetailsList on success. On connection or server errors it moves to the next stored host and
 * retries. faqDetailsList is shared by the adapter, the click listener and the response handler,
 * and tryCount carries the retry count from one call to the next.
 */
package com.dorravik.intra.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.dorravik.intra.R;
import com.dorravik.intra.adapters.FAQListAdapter;
import com.dorravik.intra.pojo.FAQDetails;
import com.dorravik.intra.pojo.ResponseBean;
import com.dorravik.intra.utils.BaseActivity;
import com.dorravik.intra.utils.Helper;
import com.dorravik.intra.utils.VolleyApiCall;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FAQAadhar extends BaseActivity {

    /**
     * Tag for the debug logs of request parameters, raw responses and error details.
     */
    private static final String TAG = "FAQAadhar";

    private TextInputLayout wrapperSearchTerm = null;
    private ImageButton btSearch = null;
    private ListView lvSearchResult = null;

    private FAQListAdapter adapterFAQList = null;
    /**
     * Handed to the adapter at creation and later refilled in place with clear and addAll,
     * followed by notifyDataSetChanged; it stays empty until the first successful search.
     */
    private ArrayList<FAQDetails> faqDetailsList = new ArrayList<>();

    private Gson gson = new Gson();

    /**
     * Counts retries made after connection or server errors. It is reset to 0 whenever a response
     * reaches onComplete and when the retries are given up.
     */
    private int tryCount = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that views inflated by this activity pass through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faqaadhar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setSubtitle("FAQ");

        wrapperSearchTerm = findViewById(R.id.wrapper_search_term);
        btSearch = findViewById(R.id.bt_search);
        lvSearchResult = findViewById(R.id.lv_search_result);

        adapterFAQList = new FAQListAdapter(getContext(), faqDetailsList);
        lvSearchResult.setAdapter(adapterFAQList);

        lvSearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Flips the open state of the tapped entry, so a closed answer opens and a second
                // tap closes it. The adapter is then told to redraw.
                faqDetailsList.get(position).setAnsOpen(!faqDetailsList.get(position).isAnsOpen());
                adapterFAQList.notifyDataSetChanged();
            }
        });

        btSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                // The text is trimmed and lowercased before the per-character pass below.
                final String searchTerm = wrapperSearchTerm.getEditText().getText().toString().trim().toLowerCase();
                StringBuilder finalTerm = new StringBuilder();

                for (int i = 0; i < searchTerm.length(); i++) {
                    // Each character is replaced by whatever Helper.getValidCharacter returns for
                    // it, and the built string is trimmed again afterwards.
                    finalTerm.append(Helper.getValidCharacter(searchTerm.charAt(i)));
                }

                final String finalSearchTerm = finalTerm.toString().trim();
                // The adapter gets the cleaned term before the request is sent, so it already has
                // the term when the results arrive.
                adapterFAQList.setSearchTerm(finalSearchTerm);
                // The check uses the trimmed lowercase text, not the cleaned one. Empty input or
                // "abc" (3 characters) brings up the dialog, and that search then runs only
                // through the listener passed to the dialog. Input of 5 or more characters
                // searches at once.
                if (searchTerm.length() < 5) {
                    Helper.getDialog(getContext(), null,
                            "Not using any search term will result in retrieving all the FAQ, We would " +
                                    "recommend putting at least one 5 character search term.",
                            "OK", "Continue", null, null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    makeSearchCall(finalSearchTerm);
                                }
                            }, null).show();
                } else {
                    makeSearchCall(finalSearchTerm);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_faq_crowdsource) {
            startActivity(new Intent(getContext(), FAQCrowdSource.class));
        }
        return super.onOptionsItemSelected(item);
    }

    private void makeSearchCall(final String searchTerm) {
        final JsonObject searchFAQObject = new JsonObject();
        // Read from default shared preferences, giving null if no username was ever stored.
        searchFAQObject.addProperty("username", PreferenceManager.getDefaultSharedPreferences(getContext()).getString("username", null));
        searchFAQObject.addProperty("searchTerm", searchTerm);

        // A modal, non-cancelable progress dialog. Each path through both callbacks dismisses it,
        // including before a retry, which shows its own new dialog.
        final ProgressDialog searchFaqPD = new ProgressDialog(getContext());
        searchFaqPD.setMessage("Searching knowledge database...");
        searchFaqPD.setCancelable(false);
        searchFaqPD.setCanceledOnTouchOutside(false);
        searchFaqPD.show();

        Map<String, String> params = new HashMap<>();
        // The request body is one form parameter, "json", holding the serialized username and
        // search term.
        params.put("json", gson.toJson(searchFAQObject));
        Log.d(TAG, "getParams: " + params.toString());
        // The URL is rebuilt from the "host" preference on every call, so a host rotated in
        // onError is used by the retry.
        new VolleyApiCall(getContext(), VolleyApiCall.POST, PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", "https://apps.example/CircularMS/") + "FAQaadhar.ashx", params, new VolleyApiCall.RequestListener() {
            @Override
            public void onComplete(String response) {
                // Any response that arrives clears the retry count, so a later failure again gets
                // its full set of retries.
                tryCount = 0;
                Log.d(TAG, "onResponse: " + response);
                final ResponseBean resp = gson.fromJson(response, ResponseBean.class);
                if (resp.getRespFlag()) {
                    faqDetailsList.clear();
                    // Results replace the previous contents instead of being appended to them.
                    faqDetailsList.addAll(resp.getFaqList());
                    adapterFAQList.notifyDataSetChanged();

                    // Scrolls back to the first entry so a new result set is seen from the top.
                    lvSearchResult.setSelection(0);
                    if (faqDetailsList.size() > 0) {
                        Toast.makeText(getContext(), "Found " + faqDetailsList.size() + " results.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), "Found no result. Please refine your query.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Shows the server's message. If the response also sets the login flag,
                    // pressing the button clears "hpin", closes this task's activities with
                    // finishAffinity and starts Login in a new task.
                    Helper.getDialog(getContext(), null, resp.getRespMsg(), "OK", null, null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
                // Reached after both branches, so the progress dialog closes whether or not the
                // server reported success.
                searchFaqPD.dismiss();
            }

            @Override
            public void onError(VolleyError error, String errMsg) {
                // Only these two error types cause host rotation and retry; any other error shows
                // errMsg once.
                if (error instanceof NoConnectionError || error instanceof ServerError) {
                    // Trace: the first failure sees 0 and retries, leaving 1; the second sees 1
                    // and retries, leaving 2; the third sees 2, shows the toast and resets the
                    // count to 0.
                    if (tryCount >= 2) {
                        Toast.makeText(getContext(), "There is some server error. Please try after some time", Toast.LENGTH_SHORT).show();
                        tryCount = 0;
                        searchFaqPD.dismiss();
                    } else {
                        // Stores the host that Helper.getNextHost derives from the current one,
                        // falling back to the built-in default when none is stored.
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("host", Helper.getNextHost(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", "https://apps.example/CircularMS/"))).apply();
                        searchFaqPD.dismiss();
                        makeSearchCall(searchTerm);
                        tryCount++;
                    }
                } else {
                    // The error object may be null here, so it is logged only when present.
                    if (error != null) {
                        Log.d(TAG, "onErrorResponse: error " + error.toString());
                    }
                    Toast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT).show();
                    searchFaqPD.dismiss();
                }
            }
        });
    }

    @Override
    protected Context getContext() {
        // Gives back the activity itself, which serves as the context for the adapter, dialogs,
        // preferences and intents.
        return FAQAadhar.this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu resource.
        return true;
    }
}
