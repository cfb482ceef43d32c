/*
 * Shows the master circular list from the server, ten entries per page, and opens a detail dialog
 * for a tapped circular from which the user can open ShowMasterCircular. The initial load and
 * every page change (first, previous, next, last, go-to) go through getCircularList with empty
 * search filters and a zero-based page string. A successful response replaces the contents of
 * cirList, records pageNumber, recomputes totalPages and updates the page label. The navigation
 * buttons read those two fields to decide whether a request is needed. Connection and server
 * errors switch the stored host preference and retry, sharing tryCount across attempts so the
 * retrying stops.
 */
package com.dorravik.intra.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.dorravik.intra.R;
import com.dorravik.intra.adapters.CircularListAdapter;
import com.dorravik.intra.pojo.CircularDetails;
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

public class MasterCircularHome extends BaseActivity {
    private static final String TAG = "MasterCircularHome";

    private ListView lvCircularF10 = null;

    /**
     * The adapter holds this same cirList, so the response handler clears and refills it rather
     * than assigning a new list, which the adapter would never see.
     */
    private CircularListAdapter adapterCircularList = null;
    private ArrayList<CircularDetails> cirList = new ArrayList<>();
    private Gson gson = new Gson();

    private ImageButton btRecFirst = null;
    private ImageButton btRecPrev = null;
    private ImageButton btRecNext = null;
    private ImageButton btRecLast = null;
    private ImageButton btGoToPage = null;

    private TextView tvCirListInfo = null;

    /**
     * Stays 0 until the first successful response; while it is 0, Next does nothing and the go-to
     * dialog rejects every number.
     */
    private int totalPages = 0;
    /**
     * Zero-based index of the page on screen; the label and the go-to dialog show it plus one.
     */
    private int pageNumber = 0;

    /**
     * Counts retries after NoConnectionError or ServerError. Any completed response resets it, and
     * so does giving up.
     */
    private int tryCount = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * The activity is its own context. The anonymous listeners call this method because `this`
     * inside them would be the listener object.
     */
    @Override
    protected Context getContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master_circular_home);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setSubtitle("Master Circulars");

        lvCircularF10 = findViewById(R.id.lv_circular_list_f10);
        btRecFirst = findViewById(R.id.bt_rec_first);
        btRecPrev = findViewById(R.id.bt_rec_prev);
        btRecNext = findViewById(R.id.bt_rec_next);
        btRecLast = findViewById(R.id.bt_rec_last);
        btGoToPage = findViewById(R.id.bt_goto_page);

        tvCirListInfo = findViewById(R.id.tv_cir_list_info);

        adapterCircularList = new CircularListAdapter(getContext(), cirList);
        lvCircularF10.setAdapter(adapterCircularList);

        lvCircularF10.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked row's CircularDetails comes from the adapter bound to cirList.
                final CircularDetails circularDetailBean = (CircularDetails) adapterView.getItemAtPosition(i);

                View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_circular_detail, null);

                TextInputLayout tilCircularNum = dialogView.findViewById(R.id.til_cir_num);
                TextInputLayout tilCircularDate = dialogView.findViewById(R.id.til_cir_dt);
                TextInputLayout tilIssueDept = dialogView.findViewById(R.id.til_issue_dept);
                TextInputLayout tilSubFileNum = dialogView.findViewById(R.id.til_sub_file_num);
                TextInputLayout tilSubject = dialogView.findViewById(R.id.til_subject);

                // TextUtils.isEmpty treats both null and "" as empty, so a missing value hides its
                // field rather than showing a blank one.
                if (!TextUtils.isEmpty(circularDetailBean.getCircularNumber())) {
                    tilCircularNum.getEditText().setText(circularDetailBean.getCircularNumber());
                } else {
                    tilCircularNum.setVisibility(View.GONE);
                }

                // The number field ends up hidden in every case; the circular number still appears
                // as the dialog title set below.
                tilCircularNum.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(circularDetailBean.getCircularDate())) {
                    tilCircularDate.getEditText().setText(circularDetailBean.getCircularDate());
                } else {
                    tilCircularDate.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(circularDetailBean.getIssuingDeptName())) {
                    tilIssueDept.getEditText().setText(circularDetailBean.getIssuingDeptName());
                } else {
                    tilIssueDept.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(circularDetailBean.getSubFileNumber())) {
                    tilSubFileNum.getEditText().setText(circularDetailBean.getSubFileNumber());
                } else {
                    tilSubFileNum.setVisibility(View.GONE);
                }

                // As with the number, the sub-file field is hidden whatever the branch above did.
                tilSubFileNum.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(circularDetailBean.getSubject())) {
                    tilSubject.getEditText().setText(circularDetailBean.getSubject());
                } else {
                    tilSubject.setVisibility(View.GONE);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle);
                builder.setTitle(circularDetailBean.getCircularNumber());
                builder.setView(dialogView);
                // The bean can go into the intent whole only because CircularDetails is
                // Serializable or Parcelable, which putExtra requires.
                builder.setPositiveButton("Show", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        Intent showCirIntent = new Intent(getContext(), ShowMasterCircular.class);
                        showCirIntent.putExtra("ref_number", circularDetailBean.getReferenceNum());
                        showCirIntent.putExtra("circularDetailBean", circularDetailBean);
                        startActivity(showCirIntent);
                    }
                });
                builder.setNegativeButton("OK", null);

                AlertDialog circularDialog = builder.create();
                circularDialog.show();
            }
        });

        btGoToPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle);
                builder.setTitle("Enter page number");
                final EditText etPageNum = new EditText(getContext());
                // A numeric keyboard limits the typed characters, but an empty entry still reaches
                // parseInt and lands in the NumberFormatException handler.
                etPageNum.setInputType(InputType.TYPE_CLASS_NUMBER);
                builder.setView(etPageNum);
                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            int page = Integer.parseInt(etPageNum.getText().toString().trim());
                            // The user types a 1-based number and the request sends it minus one.
                            // With totalPages 3, typing 3 requests "2", while typing 4 or 0 shows
                            // the range toast.
                            if (page >= 1 && page <= totalPages) {

                                getCircularList("", "", "", "", "", "", Integer.toString(page - 1));
                            } else {
                                Toast.makeText(getContext(), "Please enter page number between 1 and " + totalPages, Toast.LENGTH_SHORT).show();
                            }
                        } catch (NumberFormatException nfe) {
                            Toast.makeText(getContext(), "Please enter a number", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                builder.create().show();
            }
        });

        btRecFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skips the request when the zero-based pageNumber is already 0.
                if (pageNumber + 1 == 1) {
                    return;
                }
                getCircularList("", "", "", "", "", "", "0");
            }
        });

        btRecPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From pageNumber 2 this requests "1"; on the first page nothing is sent.
                if ((pageNumber + 1) > 1) {
                    getCircularList("", "", "", "", "", "", Integer.toString(pageNumber - 1));
                }
            }
        });

        btRecNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With totalPages 3, pageNumber 1 requests "2", and pageNumber 2 (the last page)
                // sends nothing.
                if ((pageNumber + 1) < totalPages) {
                    getCircularList("", "", "", "", "", "", Integer.toString(pageNumber + 1));
                }
            }
        });

        btRecLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Already on the last page, or totalPages still 0: no request. Otherwise the
                // request jumps to index totalPages - 1.
                if ((pageNumber + 1) >= totalPages) {
                    return;
                }
                getCircularList("", "", "", "", "", "", Integer.toString(totalPages - 1));
            }
        });

        getCircularList("", "", "", "", "", "", "0");
    }

    /**
     * Sends the search as one JSON form field to searchMasterCircular.ashx on the stored host,
     * showing a blocking progress dialog until a callback dismisses it. The page argument is a
     * zero-based index as a string. The screen state (list, pageNumber, totalPages) changes only
     * when respFlag is true, so a failed request leaves the previous page displayed.
     */
    private void getCircularList(String issueDeptCode, String issueDeptName, String subject, String cirDate, String cirNum, String subFileNum, String page) {

        JsonObject searchJsonObject = new JsonObject();
        // When no username is stored, the getString default is null, and Gson's addProperty
        // records that as a JSON null.
        searchJsonObject.addProperty("username", PreferenceManager.getDefaultSharedPreferences(getContext()).getString("username", null));
        searchJsonObject.addProperty("issuingDeptCode", issueDeptCode);
        searchJsonObject.addProperty("issuingDeptName", issueDeptName);
        searchJsonObject.addProperty("subject", subject);
        searchJsonObject.addProperty("circularDate", cirDate);
        searchJsonObject.addProperty("circularNumber", cirNum);
        searchJsonObject.addProperty("subFileNumber", subFileNum);
        searchJsonObject.addProperty("page", page);

        final ProgressDialog searchCirPD = new ProgressDialog(getContext());
        searchCirPD.setMessage("Searching circulars...");
        // The non-cancelable dialog blocks further taps while a request is pending; every callback
        // path dismisses this instance.
        searchCirPD.setCancelable(false);
        searchCirPD.setCanceledOnTouchOutside(false);
        searchCirPD.show();

        Map<String, String> params = new HashMap<>();
        // The whole search object is serialized into a single string under the "json" parameter.
        params.put("json", gson.toJson(searchJsonObject));
        Log.d(TAG, "getParams: " + params.toString());

        new VolleyApiCall(
                getContext(),
                VolleyApiCall.POST,
                PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", "https://intranet.portal.example/CircularMS/") + "searchMasterCircular.ashx",
                params,
                new VolleyApiCall.RequestListener() {
                    @Override
                    public void onComplete(String response) {
                        tryCount = 0;
                        Log.d(TAG, "onResponse: " + response);
                        final ResponseBean resp = gson.fromJson(response, ResponseBean.class);
                        if (resp.getRespFlag()) {
                            // pageNumber is only updated here, so the navigation buttons always
                            // reflect the page actually shown rather than the one last requested.
                            pageNumber = Integer.parseInt(page);
                            cirList.clear();
                            cirList.addAll(resp.getCircularList());
                            adapterCircularList.notifyDataSetChanged();
                            // Scrolls back to the top so the new page starts at its first entry.
                            lvCircularF10.setSelection(0);
                            // Ceiling of count / 10: a count of 25 gives 2 + 1 = 3 pages, 30 gives
                            // exactly 3, and 0 gives 0.
                            if ((Integer.parseInt(resp.getCirListCount()) % 10) == 0) {
                                totalPages = Integer.parseInt(resp.getCirListCount()) / 10;
                            } else {
                                totalPages = Integer.parseInt(resp.getCirListCount()) / 10 + 1;
                            }
                            String pageInfo = String.format(getString(R.string.page_info), (pageNumber + 1), totalPages);
                            tvCirListInfo.setText(pageInfo);
                        } else {
                            // Shows the server's message. If loginFlag is set, pressing OK clears
                            // the stored "hpin", closes every activity in the task and starts
                            // Login as a new task.
                            Helper.getDialog(getContext(), null, resp.getRespMsg(), "OK", null, null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (resp.getLoginFlag()) {
                                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("hpin", null).apply();
                                        finishAffinity();
                                        Intent loginIntent = new Intent(getContext(), Login.class);
                                        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(loginIntent);
                                    }
                                }
                            }, null, null).show();
                        }
                        searchCirPD.dismiss();
                    }

                    @Override
                    public void onError(VolleyError error, String msg) {
                        // Only these two error types switch hosts and retry; any other error just
                        // shows msg.
                        if (error instanceof NoConnectionError || error instanceof ServerError) {
                            if (tryCount >= 2) {
                                Toast.makeText(getContext(), "There is some server error. Please try after some time", Toast.LENGTH_SHORT).show();
                                tryCount = 0;
                                searchCirPD.dismiss();
                            } else {
                                // apply() updates the in-memory preferences at once, so the retry
                                // below reads the new host returned by Helper.getNextHost.
                                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("host", Helper.getNextHost(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", "https://intranet.portal.example/CircularMS/"))).apply();
                                // The old dialog is dismissed first because the retry call shows a
                                // new progress dialog of its own.
                                searchCirPD.dismiss();
                                getCircularList(issueDeptCode, issueDeptName, subject, cirDate, cirNum, subFileNum, page);
                                // The retry's request runs asynchronously, so this increment
                                // happens before its callback. Trace: failures at tryCount 0 and 1
                                // retry, and the failure at 2 gives up, so at most three requests
                                // are made.
                                tryCount++;
                            }
                        } else {
                            if (error != null) {
                                Log.d(TAG, "onErrorResponse: error " + error.toString());
                            }
                            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                            searchCirPD.dismiss();
                        }
                    }
                }
        );
    }
}
