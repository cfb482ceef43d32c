/*
 * Shows a paged list of policies fetched from the server and opens a detail screen for a tapped
 * entry. onCreate wires the list adapter and the first, previous, next, last and go-to-page
 * buttons, each of which calls getPolicyList with a zero-based page string, then loads page 0.
 * getPolicyList posts a JSON body with the stored username and filter fields to policyList.ashx on
 * the host kept in default shared preferences. On success it refills policyList, which the adapter
 * shares, and updates pageNumber and totalPages; on connection or server errors it switches the
 * stored host and retries, counting attempts in tryCount.
 */
package com.dorravik.intra.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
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
import com.dorravik.intra.BuildConfig;
import com.dorravik.intra.R;
import com.dorravik.intra.adapters.PolicyListAdapter;
import com.dorravik.intra.pojo.PolicyDetails;
import com.dorravik.intra.pojo.ResponseBean;
import com.dorravik.intra.utils.BaseActivity;
import com.dorravik.intra.utils.Helper;
import com.dorravik.intra.utils.VolleyApiCall;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BankPolicyList extends BaseActivity {

    private static final String TAG = "BankPolicyList";

    private ListView lvPolicyList=null;
    private PolicyListAdapter adapterPolicyList=null;
    /**
     * The adapter holds this same list instance, so it is cleared and refilled in place rather
     * than replaced; otherwise notifyDataSetChanged would not show new rows.
     */
    private ArrayList<PolicyDetails> policyList=new ArrayList<>();
    private Gson gson=new Gson();
    private ImageButton btRecFirst=null, btRecPrev=null, btRecNext=null, btRecLast=null, btGoToPage=null;
    private TextView tvPolicyListInfo=null;
    /**
     * pageNumber is zero-based and changes only after a successful response, so a failed request
     * leaves navigation where it was; totalPages stays 0 until the first page loads; tryCount
     * counts host-switching retries across calls.
     */
    private int totalPages=0, pageNumber=0, tryCount=0;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its view inflation interceptors apply to this
        // screen's layouts.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_policy_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setSubtitle("Policy List");

        lvPolicyList=findViewById(R.id.lv_policy_list);
        btRecFirst=findViewById(R.id.bt_rec_first);
        btRecPrev=findViewById(R.id.bt_rec_prev);
        btRecNext=findViewById(R.id.bt_rec_next);
        btRecLast=findViewById(R.id.bt_rec_last);
        btGoToPage=findViewById(R.id.bt_goto_page);
        tvPolicyListInfo=findViewById(R.id.tv_policy_list_info);
        adapterPolicyList=new PolicyListAdapter(getContext(), policyList);
        lvPolicyList.setAdapter(adapterPolicyList);

        lvPolicyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The document id is sent both on its own and inside the whole PolicyDetails bean.
                PolicyDetails policyDetails=(PolicyDetails) parent.getItemAtPosition(position);
                Intent intent=new Intent(getContext(), ShowBankPolicy.class);
                intent.putExtra("document_id", policyDetails.getDocumentId());
                intent.putExtra("policy_bean", policyDetails);
                startActivity(intent);
            }
        });

        btGoToPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder pageNumDialog=new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle);
                pageNumDialog.setTitle("Enter page number");
                final EditText etPageNum=new EditText(getContext());
                etPageNum.setInputType(InputType.TYPE_CLASS_NUMBER);
                pageNumDialog.setView(etPageNum);

                pageNumDialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            // Empty or non-numeric input throws NumberFormatException, handled
                            // below with a toast.
                            int enteredPageNum=Integer.parseInt(etPageNum.getText().toString().trim());
                            // The user enters a 1-based page, so 3 of 5 is accepted and requested
                            // as page "2". While totalPages is 0, before a load or with no
                            // results, every entry is rejected.
                            if(enteredPageNum >= 1 && enteredPageNum <= totalPages){
                                getPolicyList("", "", "", "", "", "", Integer.toString(enteredPageNum - 1));
                            }
                            else{
                                Toast.makeText(getContext(), "Please enter page number between 1 and " + totalPages, Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (NumberFormatException nfe){
                            Toast.makeText(getContext(), "Please enter a number", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                pageNumDialog.create().show();
            }
        });

        btRecFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Already on the first page, so no request is made.
                if(pageNumber+1 == 1)
                    return;
                getPolicyList("", "", "", "", "", "", "0");
            }
        });

        btRecPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only moves back when the current zero-based page is above 0.
                if (pageNumber + 1 > 1) {
                    getPolicyList("", "", "", "", "", "", Integer.toString(pageNumber - 1));
                }
            }
        });

        btRecNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With totalPages 3, next works from pages 0 and 1 but not from page 2.
                if (pageNumber + 1 < totalPages) {
                    getPolicyList("", "", "", "", "", "", Integer.toString(pageNumber + 1));
                }
            }
        });

        btRecLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Already on the last page, or no pages are known yet, so nothing is requested.
                if (pageNumber + 1 >= totalPages)
                    return;
                getPolicyList("", "", "", "", "", "", Integer.toString(totalPages - 1));
            }
        });

        // Initial load of the first page, with every filter empty as in all shown callers.
        getPolicyList("", "", "", "", "", "", "0");
    }

    /**
     * page is a zero-based page number as a string; it is parsed into pageNumber only when the
     * response succeeds.
     */
    private void getPolicyList(String issueDeptCode, String issueDeptName, String subject, String cirDate, String cirNum, String subFileNum, String page){

        JsonObject jsonObject=new JsonObject();
        SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(getContext());
        // The username saved in default shared preferences is sent with every request; if none is
        // stored, the value is null.
        jsonObject.addProperty("username", preferences.getString("username", null));
        jsonObject.addProperty("issuingDeptCode", issueDeptCode);
        jsonObject.addProperty("issuingDeptName", issueDeptName);
        jsonObject.addProperty("subject", subject);
        jsonObject.addProperty("circularDate", cirDate);
        jsonObject.addProperty("circularNumber", cirNum);
        jsonObject.addProperty("subFileNumber", subFileNum);
        jsonObject.addProperty("page", page);

        final ProgressDialog policyListPD=new ProgressDialog(getContext());
        policyListPD.setMessage("Searching policies...");
        // The non-cancelable dialog blocks further button taps until a callback dismisses it on
        // success, failure or retry.
        policyListPD.setCancelable(false);
        policyListPD.setCanceledOnTouchOutside(false);
        policyListPD.show();

        Map<String, String> params=new HashMap<>();
        // The whole request is sent as one form parameter named "json" holding the serialized
        // object.
        params.put("json", gson.toJson(jsonObject));
        Log.d(TAG, "getParams: "+params.toString());

        // The base URL is the "host" preference, falling back to BuildConfig.HOST1, so a host
        // switched after an error is used by every later request.
        new VolleyApiCall(getContext(), VolleyApiCall.POST, PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", BuildConfig.HOST1)+"policyList.ashx", params, new VolleyApiCall.RequestListener() {
            @Override
            public void onComplete(String response) {
                // A successful response resets the retry counter so later failures start again
                // with a fresh budget.
                tryCount = 0;
                Log.d(TAG, "onResponse: " + response);
                final ResponseBean resp=gson.fromJson(response, ResponseBean.class);
                if(resp.getRespFlag()){

                    // Page state is committed only here, after the server confirms the page.
                    pageNumber=Integer.parseInt(page);
                    policyList.clear();
                    policyList.addAll(resp.getPolicyList());
                    adapterPolicyList.notifyDataSetChanged();
                    lvPolicyList.setSelection(0);
                    // 10 policies per page
                    if(Integer.parseInt(resp.getCirListCount())%10 == 0)
                        totalPages=Integer.parseInt(resp.getCirListCount())/10;
                    else
                        totalPages=(Integer.parseInt(resp.getCirListCount())/10)+1;
                    // totalPages, computed just above, is a ceiling of the count over 10: 25
                    // policies give 25/10 + 1 = 3 pages and 20 give exactly 2. The label shows the
                    // 1-based page, such as 1 of 3.
                    String pageInfo=String.format(getString(R.string.page_info), pageNumber+1, totalPages);
                    tvPolicyListInfo.setText(pageInfo);
                }
                else{
                    Helper.getDialog(getContext(), null, resp.getRespMsg(), "OK", null, null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // A login flag in a failed response is treated as the session having
                            // ended: the stored "hpin" is cleared, all activities in the task are
                            // closed, and Login starts in a new task.
                            if(resp.getLoginFlag()) {
                                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("hpin", null).apply();
                                finishAffinity();
                                Intent intent=new Intent(getContext(), Login.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }
                    }, null, null).show();
                }
                policyListPD.dismiss();
            }

            @Override
            public void onError(VolleyError error, String errMsg) {
                // Only these two error types trigger a host switch and retry; other errors just
                // show errMsg.
                if (error instanceof NoConnectionError || error instanceof ServerError) {
                    // Starting from 0, the first two failures each retry and raise tryCount to 1
                    // and then 2, and the third shows the server error toast and resets it, so at
                    // most three attempts are made.
                    if (tryCount >= 2) {
                        Toast.makeText(getContext(), "There is some server error. Please try after some time", Toast.LENGTH_SHORT).show();
                        tryCount = 0;
                        policyListPD.dismiss();
                    } else {
                        // Switch to the next host and retry
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("host", Helper.getNextHost(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", BuildConfig.HOST1))).apply();
                        policyListPD.dismiss();
                        // The retry reuses the same filters and page, so a successful retry lands
                        // on the page that was asked for.
                        getPolicyList(issueDeptCode, issueDeptName, subject, cirDate, cirNum, subFileNum, page);
                        tryCount++;
                    }
                }
                else {
                    // error may be null here, so it is logged only when present.
                    if (error != null)
                        Log.d(TAG, "onErrorResponse: error " + error.toString());
                    Toast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT).show();
                    policyListPD.dismiss();
                }
            }
        });
    }

    @Override
    protected Context getContext() {
        return this;
    }
}
