/*
 * Shows one page at a time of circulars that match search filters passed in the launching intent,
 * fetched from a server as JSON. onCreate reads the filters, wires the list, the detail dialog and
 * the page buttons, then calls getCircularList for the first page. Each successful response
 * replaces the contents of the shared list in place and updates pageNumber and totalPages. The
 * page buttons read both fields, so every navigation step depends on the last successful response.
 * On no-connection or server errors, the stored host is rotated and the same request is retried at
 * most twice.
 */
package com.dorravik.intra.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.dorravik.intra.R;
import com.dorravik.intra.adapters.CircularListAdapter;
import com.dorravik.intra.connectors.CircularDownloadHelper;
import com.dorravik.intra.connectors.DataBaseHandler;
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

/**
 * Each request blocks the screen with a progress dialog until its response or error arrives.
 */
public class ShowCircularList extends BaseActivity {

    private static final String TAG = "ShowCircularList";
    /**
     * First, previous, next, last and go-to-page controls; each one builds on the zero-based
     * pageNumber.
     */
    private ImageButton btRecFirst=null,btRecPrev=null,btRecNext=null,btRecLast=null,btGoToPage=null;
    private TextView tvCirListInfo=null;
    private ListView lvCircularList=null;
    private CircularListAdapter adapterCircularList=null;
    /**
     * The adapter holds this same list instance, so responses must clear and refill it rather than
     * replace the reference.
     */
    private ArrayList<CircularDetails> cirList=new ArrayList<>();
    private Gson gson=new Gson();
    /**
     * Zero-based index of the page on screen; it changes only after a successful response, so a
     * failed request leaves navigation where it was.
     */
    private int pageNumber=0;
    /**
     * Stays 0 until the first success; with 0, the next and last buttons do nothing and go-to-page
     * rejects every number.
     */
    private int totalPages=0;
    /**
     * Counts consecutive failover retries; it resets on success and after giving up.
     */
    private int tryCount=0;

    /**
     * Dialogs, toasts, preferences and intents in this class all get their context from here.
     */
    @Override
    protected Context getContext() {
        return this;
    }

    /**
     * Wraps the base context with ViewPump so that views inflated by this activity pass through
     * its interceptors.
     */
    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_circular_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setSubtitle("Circular List");

        // Without extras there are no search filters, so the activity closes before wiring views
        // or sending any request.
        Bundle extras= getIntent().getExtras();
        if(extras==null){
            Toast.makeText(getContext(), "Could not load list. Please try again", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Any of these can be null when the caller left the extra out; they are sent to the server
        // unchanged.
        final String issueDeptName=extras.getString("issueDeptName");
        final String issueDeptCode=extras.getString("issueDeptCode");
        final String cirDate=extras.getString("cirDate");
        final String cirNum=extras.getString("cirNum");
        final String subFileNum=extras.getString("subFileNum");
        final String subject=extras.getString("subject");

        btRecFirst=findViewById(R.id.bt_rec_first);
        btRecPrev=findViewById(R.id.bt_rec_prev);
        btRecNext=findViewById(R.id.bt_rec_next);
        btRecLast=findViewById(R.id.bt_rec_last);
        btGoToPage=findViewById(R.id.bt_goto_page);
        tvCirListInfo=findViewById(R.id.tv_cir_list_info);

        lvCircularList=findViewById(R.id.lv_circular_list);
        // Binding happens before the first request, so the list starts empty and fills when the
        // response arrives.
        adapterCircularList=new CircularListAdapter(getContext(),cirList);
        lvCircularList.setAdapter(adapterCircularList);

        lvCircularList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter item is cast straight to CircularDetails, and the dialog is built
                // from it.
                final CircularDetails circularDetailBean=(CircularDetails)parent.getItemAtPosition(position);
                View dialogView=LayoutInflater.from(getContext()).inflate(R.layout.dialog_circular_detail,null);
                TextInputLayout tilCirNum=dialogView.findViewById(R.id.til_cir_num),tilCirDt=dialogView.findViewById(R.id.til_cir_dt),tilIssueDept=dialogView.findViewById(R.id.til_issue_dept),tilSubFileNum=dialogView.findViewById(R.id.til_sub_file_num),tilSubject=dialogView.findViewById(R.id.til_subject);
                // Each field is filled when its value is non-empty and hidden otherwise, so empty
                // rows don't show.
                if(!TextUtils.isEmpty(circularDetailBean.getCircularNumber())){
                    tilCirNum.getEditText().setText(circularDetailBean.getCircularNumber());
                }
                else{
                    tilCirNum.setVisibility(View.GONE);
                }
                tilCirNum.setVisibility(View.GONE);

                if(!TextUtils.isEmpty(circularDetailBean.getCircularDate())){
                    tilCirDt.getEditText().setText(circularDetailBean.getCircularDate());
                }
                else{
                    tilCirDt.setVisibility(View.GONE);
                }

                if(!TextUtils.isEmpty(circularDetailBean.getIssuingDeptName())){
                    tilIssueDept.getEditText().setText(circularDetailBean.getIssuingDeptName());
                }
                else{
                    tilIssueDept.setVisibility(View.GONE);
                }


                if(!TextUtils.isEmpty(circularDetailBean.getSubFileNumber())){
                    tilSubFileNum.getEditText().setText(circularDetailBean.getSubFileNumber());
                }
                else{
                    tilSubFileNum.setVisibility(View.GONE);
                }
                tilSubFileNum.setVisibility(View.GONE);


                if(!TextUtils.isEmpty(circularDetailBean.getSubject())){
                    tilSubject.getEditText().setText(circularDetailBean.getSubject());
                }
                else{
                    tilSubject.setVisibility(View.GONE);
                }


                AlertDialog.Builder dialogBuilder=new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle);
                dialogBuilder.setTitle(circularDetailBean.getCircularNumber());
                dialogBuilder.setView(dialogView);
                // The bean is passed whole as an extra, which the Intent API accepts only for
                // Serializable or Parcelable types; "tot_page" is the circular's own page count,
                // not the list's totalPages.
                dialogBuilder.setPositiveButton("Show", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent showCircularIntent=new Intent(getContext(), ShowCircular.class);
                        showCircularIntent.putExtra("ref_number",circularDetailBean.getReferenceNum());
                        showCircularIntent.putExtra("tot_page",circularDetailBean.getTotalPages());
                        showCircularIntent.putExtra("circularDetailBean",circularDetailBean);
                        startActivity(showCircularIntent);
                    }
                });

                // A null listener means OK only closes the dialog.
                dialogBuilder.setNegativeButton("OK", null);

                dialogBuilder.setNeutralButton("Save Offline", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // save offline
                        DataBaseHandler dataBaseHandler=new DataBaseHandler(getContext());
                        // The saved count is read before the duplicate check, so the limit dialog
                        // takes precedence over the already-saved message.
                        int numCirOffline=dataBaseHandler.getNumOfSavedCirculars();
                        
                        // The comparison is inclusive, so a count equal to MAX_CIRCULARS still
                        // goes on to the duplicate check and download.
                        if(numCirOffline<=DataBaseHandler.MAX_CIRCULARS){
                            // An already-saved circular is reported rather than downloaded again.
                            if(dataBaseHandler.isCircularAvailable(circularDetailBean)){
                                // circular already available
                                Helper.getDialog(getContext(), null, circularDetailBean.getCircularNumber()+" is already available for offline viewing. Please visit offline section to see.", "ok", null, null, null, null, null).show();
                            }
                            else{
                                CircularDownloadHelper cirDownHelper=new CircularDownloadHelper(getContext(),circularDetailBean);
                                cirDownHelper.downloadCircular();
                            }
                        }
                        else{
                            Helper.getDialog(getContext(), null, "You have reached maximum number of offline circulars. Please delete old circulars to download new ones.","ok", null, null, null, null, null).show();
                        }
                        
                    }
                });



                // The dialog's buttons exist only after show(), so the neutral button has to be
                // fetched afterwards to attach its icon and long-press handler.
                final AlertDialog alertDialog=dialogBuilder.create();
                alertDialog.show();

                Button bt_offline=alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                Drawable downloadDrawable=ResourcesCompat.getDrawable(getResources(),R.drawable.ic_file_download_accent,null);
                bt_offline.setCompoundDrawablesWithIntrinsicBounds(downloadDrawable,null,null,null);
                // Returning true consumes the long press, so releasing the button does not also
                // fire the save action.
                bt_offline.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Toast.makeText(getContext(), "View Offline", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });

            }
        });

        // The user enters a one-based page number, which is converted to the zero-based page the
        // server expects.
        btGoToPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder dialogBuilder=new AlertDialog.Builder(getContext(),R.style.AlertDialogStyle);
                dialogBuilder.setTitle("Enter page number");
                final EditText etPageNum=new EditText(getContext());
                etPageNum.setInputType(InputType.TYPE_CLASS_NUMBER);
                dialogBuilder.setView(etPageNum);

                dialogBuilder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            // Empty text, or a number too large for an int, throws
                            // NumberFormatException, which is caught below; for example, "3" with
                            // totalPages 5 requests page "2".
                            int pageNum=Integer.parseInt(etPageNum.getText().toString().trim());
                            if(pageNum>=1 && pageNum<=totalPages){
                                getCircularList(issueDeptCode,issueDeptName,subject,cirDate,cirNum,subFileNum,Integer.toString(pageNum-1));
                            }
                            else{
                                Toast.makeText(getContext(), "Please enter page number between 1 and "+totalPages, Toast.LENGTH_SHORT).show();
                            }
                        }catch (NumberFormatException nfe){
                            Toast.makeText(getContext(), "Please enter a number", Toast.LENGTH_SHORT).show();
                        }

                    }
                });

                dialogBuilder.create().show();
            }
        });

        // pageNumber+1 == 1 means the first page is already on screen, so no request is sent.
        btRecFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(pageNumber+1 == 1){
                    return;
                }
                getCircularList(issueDeptCode,issueDeptName,subject,cirDate,cirNum,subFileNum,"0");
            }
        });

        // Runs only when pageNumber is above 0; the server is asked for the page before the
        // current one.
        btRecPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(pageNumber+1 > 1){
                    getCircularList(issueDeptCode,issueDeptName,subject,cirDate,cirNum,subFileNum,Integer.toString(pageNumber-1));
                }
            }
        });

        // Example: pageNumber 3 (page 4 of 5) gives 4 < 5, so page "4" is requested; on page 5 of
        // 5, nothing is sent.
        btRecNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(pageNumber+1 < totalPages){
                    getCircularList(issueDeptCode,issueDeptName,subject,cirDate,cirNum,subFileNum,Integer.toString(pageNumber+1));
                }
            }
        });

        // Skips the request when already on or past the last page; otherwise it asks for index
        // totalPages-1.
        btRecLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(pageNumber+1 >= totalPages){
                    return;
                }
                getCircularList(issueDeptCode,issueDeptName,subject,cirDate,cirNum,subFileNum,Integer.toString(totalPages-1));
            }
        });



        // pageNumber is still 0 here, so the first load always fetches the first page.
        getCircularList(issueDeptCode,issueDeptName,subject,cirDate,cirNum,subFileNum,Integer.toString(pageNumber));
    }

    /**
     * Builds the search JSON, shows a blocking progress dialog and posts the request; page is a
     * zero-based index sent as a string and parsed back into pageNumber on success.
     */
    private void getCircularList(final String issueDeptCode,final String issueDeptName,final String subject,final String cirDate,final String cirNum,final String subFileNum,final String page){

        JsonObject jsonObject=new JsonObject();
        // Read from default preferences; null when no username is stored.
        jsonObject.addProperty("username",PreferenceManager.getDefaultSharedPreferences(getContext()).getString("username",null));
        jsonObject.addProperty("issuingDeptCode",issueDeptCode);
        jsonObject.addProperty("issuingDeptName",issueDeptName);
        jsonObject.addProperty("subject",subject);
        jsonObject.addProperty("circularDate",cirDate);
        jsonObject.addProperty("circularNumber",cirNum);
        jsonObject.addProperty("subFileNumber",subFileNum);
        jsonObject.addProperty("page",page);

        // Not cancellable by back press or outside touch; every path through the callbacks
        // dismisses it.
        final ProgressDialog searchCirPD=new ProgressDialog(getContext());
        searchCirPD.setMessage("Searching circulars...");
        searchCirPD.setCancelable(false);
        searchCirPD.setCanceledOnTouchOutside(false);
        searchCirPD.show();

        // The entire JSON object travels as one form parameter named "json".
        Map<String,String> stringMap=new HashMap<>();
        stringMap.put("json",gson.toJson(jsonObject));
        Log.d(TAG, "getParams: "+stringMap.toString());

        // The URL is the stored host plus "searchCircular.ashx"; the built-in default applies only
        // when no host has been saved.
        new VolleyApiCall(getContext(), VolleyApiCall.POST, PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", "https://intranet.example/CircularMS/")+"searchCircular.ashx", stringMap, new VolleyApiCall.RequestListener() {
            @Override
            public void onComplete(String response) {
                // A response of any kind ends the failover streak, so the next error starts again
                // with two retries.
                tryCount=0;
                Log.d(TAG, "onResponse: "+response);
                final ResponseBean resp=gson.fromJson(response,ResponseBean.class);

                // respFlag marks a successful search; otherwise respMsg is shown, and loginFlag
                // decides whether to send the user back to login.
                if(resp.getRespFlag()){
                    pageNumber=Integer.parseInt(page);
                    // Refilling in place and notifying keeps the adapter and this list in step.
                    cirList.clear();
                    cirList.addAll(resp.getCircularList());
                    adapterCircularList.notifyDataSetChanged();
                    // Scrolls back to the top so that a new page does not open at the old scroll
                    // position.
                    lvCircularList.setSelection(0);

                    // Ceiling division with 10 rows per page: count 25 gives 2 + 1 = 3 pages,
                    // count 30 gives exactly 3, and count 0 gives 0.
                    if(Integer.parseInt(resp.getCirListCount())%10==0){
                        totalPages=Integer.parseInt(resp.getCirListCount())/10;
                    }
                    else{
                        totalPages=Integer.parseInt(resp.getCirListCount())/10 + 1;
                    }

                    // The page_info string receives the one-based page and the total, such as 2
                    // and 3 for index 1.
                    String listInfo=String.format(getString(R.string.page_info),(pageNumber+1),totalPages);
                    tvCirListInfo.setText(listInfo);

                }
                else {
                    // When loginFlag is set, OK clears the stored "hpin", closes every activity in
                    // the task and starts Login in a new task.
                    Helper.getDialog(getContext(),null,resp.getRespMsg(),"OK",null,null,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(resp.getLoginFlag()){
                                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("hpin",null).apply();
                                finishAffinity();
                                Intent intent=new Intent(getContext(), Login.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }
                    },null,null).show();

                }
                // Runs after either branch, so the progress dialog closes on success and on a
                // server-reported failure alike.
                searchCirPD.dismiss();
            }

            @Override
            public void onError(VolleyError error, String err) {
                // Only these two error types trigger host failover; any other error just shows its
                // message.
                if(error instanceof NoConnectionError || error instanceof ServerError){
                    // Retries happen at tryCount 0 and 1, giving at most three attempts before the
                    // user sees the server error toast.
                    if(tryCount<2) {
                        // The next host is saved to preferences, so later requests from any screen
                        // that reads "host" use it too.
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("host", Helper.getNextHost(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", "https://intranet.example/CircularMS/"))).apply();
                        // This dialog is dismissed first because the repeated call shows its own
                        // progress dialog.
                        searchCirPD.dismiss();
                        getCircularList(issueDeptCode,issueDeptName,subject,cirDate,cirNum,subFileNum,page);
                        tryCount=tryCount+1;
                    }
                    else{
                        Toast.makeText(ShowCircularList.this, "There is some server error. Please try after some time", Toast.LENGTH_SHORT).show();
                        // Reset so that the next user action starts a fresh round of failover.
                        tryCount=0;
                        searchCirPD.dismiss();
                    }
                }
                else{
                    // error can be null here, so it is logged only when present; the err text is
                    // what the user sees.
                    if(error!=null) {
                        Log.d(TAG, "onErrorResponse: error " + error.toString());
                    }
                    Toast.makeText(ShowCircularList.this, err, Toast.LENGTH_SHORT).show();
                    searchCirPD.dismiss();
                }
            }
        });

    }
}
