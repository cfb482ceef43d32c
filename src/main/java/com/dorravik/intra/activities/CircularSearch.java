/*
 * Collects circular search criteria, builds a date string from the day, month and year fields, and
 * opens ShowCircularList with the criteria as intent extras. The issuing-department spinner is
 * backed by Helper's shared department list. getDepartmentListFromServer refills that list from
 * getDepartments.ashx as soon as the screen is created. Failed loads rotate the stored host and
 * retry, using the same tryCount scheme as the other list screens.
 */
package com.dorravik.intra.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.dorravik.intra.R;
import com.dorravik.intra.pojo.IdValue;
import com.dorravik.intra.pojo.ResponseBean;
import com.dorravik.intra.utils.BaseActivity;
import com.dorravik.intra.utils.Helper;
import com.dorravik.intra.utils.VolleyApiCall;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class CircularSearch extends BaseActivity {

    private static final String TAG = "CircularSearch";

    private Spinner spnrIssuingDept = null;
    private TextInputLayout wrapperSubject = null;
    private TextInputLayout wrapperCirDate = null;
    private TextInputLayout wrapperCirMon = null;
    private TextInputLayout wrapperCirYear = null;
    private TextInputLayout wrapperCirNum = null;
    private Button btSearchCircular = null;

    /**
     * Spinner adapter built over Helper.getIssuingDeptList(); it is notified after the server
     * refills that list.
     */
    private ArrayAdapter<IdValue> adapterSpnrIssueDept = null;

    private Gson gson = new Gson();

    /**
     * Counts host-rotating retries for the department load and is reset on any response.
     */
    private int tryCount = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circular_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setSubtitle("Search Circular");
        spnrIssuingDept = findViewById(R.id.spnr_issuing_department);
        wrapperCirDate = findViewById(R.id.til_cir_date);
        wrapperCirMon = findViewById(R.id.til_cir_month);
        wrapperCirYear = findViewById(R.id.til_cir_year);
        wrapperCirNum = findViewById(R.id.til_cir_num);
        wrapperSubject = findViewById(R.id.til_subject);
        btSearchCircular = findViewById(R.id.bt_search_circular);
        // The spinner first shows whatever Helper's list holds at that moment, then updates once
        // the department response arrives.
        adapterSpnrIssueDept = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, Helper.getIssuingDeptList());
        adapterSpnrIssueDept.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spnrIssuingDept.setAdapter(adapterSpnrIssueDept);
        btSearchCircular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validations
                String issueDeptName = spnrIssuingDept.getSelectedItem().toString();
                // A department id of "0" stands for no department filter, so both the name and the
                // code are sent as null.
                String issueDeptCode = Helper.getIssuingDeptId(issueDeptName);
                if ("0".equalsIgnoreCase(issueDeptCode)) {
                    issueDeptName = null;
                    issueDeptCode = null;
                }
                String cirDate = wrapperCirDate.getEditText().getText().toString().trim();
                String cirMon = wrapperCirMon.getEditText().getText().toString().trim();
                String cirYear = wrapperCirYear.getEditText().getText().toString().trim();
                String cirNum = wrapperCirNum.getEditText().getText().toString().trim();
                String subject = wrapperSubject.getEditText().getText().toString().trim();
                // Errors left from an earlier attempt are cleared before the new values are
                // checked.
                removeError(wrapperCirDate);
                removeError(wrapperCirMon);
                // The day is used only when it is all digits. Values above 31 stop the search, and
                // a single digit is zero-padded, so "5" becomes "05".
                if (cirDate.length() > 0 && TextUtils.isDigitsOnly(cirDate)) {
                    if (Integer.parseInt(cirDate) > 31) {
                        showError(wrapperCirDate, "Date cannot be more than 31");
                        return;
                    }
                    if (cirDate.length() == 1) {
                        cirDate = "0" + cirDate;
                    }
                } else {
                    // An empty or non-numeric day becomes an empty slot, leaving only the
                    // separator added below.
                    cirDate = "";
                }
                // The day slot always ends with "-", even when the day is empty.
                cirDate = cirDate + "-";
                // The month is checked the same way, with values above 12 rejected. A single digit
                // is zero-padded and followed by "-", so "3" becomes "03-".
                if (cirMon.length() > 0 && TextUtils.isDigitsOnly(cirMon)) {
                    if (Integer.parseInt(cirMon) > 12) {
                        showError(wrapperCirMon, "Month cannot be more than 12");
                        return;
                    }
                    if (cirMon.length() == 1) {
                        cirMon = "0" + cirMon + "-";
                    } else {
                        cirMon = cirMon + "-";
                    }
                    cirDate = cirDate + cirMon;
                }
                // The year is appended as typed, with no check. For example, day "5", month "3"
                // and year "2020" give "05-03-2020", and all fields empty give "-".
                cirDate = cirDate + cirYear;
                // Empty criteria are still sent as empty strings, except the department, which is
                // null when none is chosen.
                Intent listIntent = new Intent(getContext(), ShowCircularList.class);
                listIntent.putExtra("issueDeptName", issueDeptName);
                listIntent.putExtra("issueDeptCode", issueDeptCode);
                listIntent.putExtra("cirDate", cirDate);
                listIntent.putExtra("cirNum", cirNum);
                listIntent.putExtra("subject", subject);
                startActivity(listIntent);
            }
        });
        // Called after the click listener is set, so the form can be used while the departments
        // load.
        getDepartmentListFromServer();
    }

    /**
     * Posts {"username": ...} as the "json" form field under a blocking progress dialog that every
     * callback path dismisses.
     */
    private void getDepartmentListFromServer() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("username", PreferenceManager.getDefaultSharedPreferences(getContext()).getString("username", null));
        final ProgressDialog searchCirPD = new ProgressDialog(getContext());
        searchCirPD.setMessage("Getting Departments...");
        searchCirPD.setCancelable(false);
        searchCirPD.setCanceledOnTouchOutside(false);
        searchCirPD.show();
        Map<String, String> params = new HashMap<String, String>();
        params.put("json", gson.toJson(jsonObject));
        Log.d(TAG, "getParams: " + params.toString());
        new VolleyApiCall(getContext(), VolleyApiCall.POST,
                PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", "https://intranet.example/CircularMS/") + "getDepartments.ashx", params,
                new VolleyApiCall.RequestListener() {
                    @Override
                    public void onComplete(String response) {
                        tryCount = 0;
                        Log.d(TAG, "onResponse: " + response);
                        final ResponseBean resp = gson.fromJson(response, ResponseBean.class);
                        // On success, the shared department list is cleared and refilled in place,
                        // then the spinner adapter is told to redraw.
                        if (resp.getRespFlag()) {
                            Helper.getIssuingDeptList().clear();
                            Helper.getIssuingDeptList().addAll(resp.getDepartmentList());
                            adapterSpnrIssueDept.notifyDataSetChanged();
                        } else {
                            Helper.getDialog(getContext(), null, resp.getRespMsg(),
                                    "OK", null, null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // A response that asks for a new login clears "hpin",
                                            // closes the task's activities and starts Login in a
                                            // new task once OK is pressed.
                                            if (resp.getLoginFlag()) {
                                                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("hpin", null).apply();
                                                finishAffinity();
                                                Intent login = new Intent(getContext(), Login.class);
                                                login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(login);
                                            }
                                        }
                                    }, null, null).show();
                        }
                        searchCirPD.dismiss();
                    }

                    @Override
                    public void onError(VolleyError volleyError, String message) {
                        // Connection and server errors switch to Helper's next host and retry
                        // while tryCount is below 2; the third such failure shows a toast instead.
                        if (volleyError instanceof NoConnectionError || volleyError instanceof ServerError) {
                            if (tryCount >= 2) {
                                Toast.makeText(getContext(), "There is some server error. Please try after some time", Toast.LENGTH_SHORT).show();
                                tryCount = 0;
                                searchCirPD.dismiss();
                            } else {
                                // changing the host
                                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("host",
                                        Helper.getNextHost(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", "https://intranet.example/CircularMS/"))).apply();
                                // The old dialog is dismissed before the recursive call shows a
                                // new one.
                                searchCirPD.dismiss();
                                getDepartmentListFromServer();
                                tryCount++;
                            }
                        } else {
                            // Other errors log the VolleyError when there is one and show the
                            // message passed to the callback.
                            if (volleyError != null) {
                                Log.d(TAG, "onErrorResponse: error " + volleyError.toString());
                            }
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            searchCirPD.dismiss();
                        }
                    }
                });
    }

    /**
     * Returns this activity, which every callback uses as its Context.
     */
    @Override
    protected Context getContext() {
        return this;
    }
}
