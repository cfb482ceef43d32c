/*
 * Shows a multi-page document one page image at a time, using the reference number passed in the
 * launching intent. onCreate wires the first, previous, next, last and go-to buttons so each one
 * changes pageNumber and then calls getBOIPage. getBOIPage serves a page from Helper's bitmap
 * cache when it can. Otherwise it posts a JSON request through VolleyApiCall, decodes the Base64
 * image it gets back, shows it and caches it. Connection and server errors rotate the stored host
 * and retry a limited number of times. pageNumber and totalPages are kept across activity
 * recreation through the saved instance state.
 */
package com.dorravik.intra.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.dorravik.intra.R;
import com.dorravik.intra.pojo.BOIDetail;
import com.dorravik.intra.pojo.ResponseBean;
import com.dorravik.intra.utils.BaseActivity;
import com.dorravik.intra.utils.Helper;
import com.dorravik.intra.utils.VolleyApiCall;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;

public class ShowBookOfInstructions extends BaseActivity {
    private static final String TAG = "ShowBookOfInstructions";

    /**
     * Current 1-based page. Button handlers set it before the fetch starts, so it already holds
     * the target page while the request is in flight.
     */
    private int pageNumber = 1;
    /**
     * Zero means the page count is not known yet. It is filled only while below 1, from the first
     * cached entry or server reply, and after that it stays fixed.
     */
    private int totalPages = 0;
    private Gson gson = new Gson();
    private ImageButton btRecFirst = null;
    private ImageButton btRecPrev = null;
    private ImageButton btRecNext = null;
    private ImageButton btRecLast = null;
    private TextView tvBOIInfo = null;
    private PhotoView photoView = null;
    private ImageButton btZoomOut = null;
    private ImageButton btZoomIn = null;
    private ImageButton btGoToPage = null;
    private BOIDetail boiDetail = null;
    private String referenceNumber = null;
    /**
     * Counts consecutive host-switch retries. Any completed response resets it to zero, and so
     * does giving up after repeated failures.
     */
    private int tryCount = 0;

    @Override
    protected Context getContext(){
        return ShowBookOfInstructions.this;
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE stops screenshots and hides the window contents in the recent-apps preview
        // while this document is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_show_book_of_instructions);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setSubtitle("Book of Instructions");

        photoView = findViewById(R.id.photoview);
        btRecFirst = findViewById(R.id.bt_rec_first);
        btRecPrev = findViewById(R.id.bt_rec_prev);
        btRecNext = findViewById(R.id.bt_rec_next);
        btRecLast = findViewById(R.id.bt_rec_last);
        tvBOIInfo = findViewById(R.id.tv_boi_info);
        btZoomOut = findViewById(R.id.bt_zoom_out);
        btZoomIn = findViewById(R.id.bt_zoom_in);
        btGoToPage = findViewById(R.id.bt_goto_page);

        // Zoom limits depend on orientation: portrait uses 1/2/5 and landscape 1/5/10. Keep them
        // ordered min ≤ medium ≤ max when changing them.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            photoView.setMinimumScale(1);
            photoView.setMaximumScale(5);
            photoView.setMediumScale(2);
        }else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            photoView.setMinimumScale(1);
            photoView.setMaximumScale(10);
            photoView.setMediumScale(5);
        }

        Bundle bundle = getIntent().getExtras();
        // Without a reference number there is nothing to request. The return skips all the
        // listener setup and the initial load after finish().
        if (bundle == null || bundle.getString("boi_number") == null) {
            Toast.makeText(getContext(), "Could not load list. Please try again", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        referenceNumber = bundle.getString("boi_number");
        boiDetail = (BOIDetail) bundle.getSerializable("boi_bean");
        // After recreation, such as a rotation, the saved page and count are restored, so the load
        // at the end of onCreate reopens the same page.
        if (savedInstanceState != null) {
            pageNumber = savedInstanceState.getInt("page_no", 1);
            totalPages = savedInstanceState.getInt("total_pages", 0);
        }
        // Opens a numeric input dialog and jumps to the entered page if it falls in range.
        btGoToPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle);
                builder.setTitle("Enter page number");
                final EditText etPageNum = new EditText(getContext());
                etPageNum.setInputType(InputType.TYPE_CLASS_NUMBER);
                builder.setView(etPageNum);
                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            int enteredPage = Integer.parseInt(etPageNum.getText().toString().trim());
                            // The range check uses the known page count. While totalPages is still
                            // 0, every number is rejected with the message "between 1 and 0".
                            if (enteredPage < 1 || enteredPage > totalPages) {
                                Toast.makeText(getContext(), "Please enter page number between 1 and " + totalPages, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            pageNumber = enteredPage;
                            getBOIPage(referenceNumber, Integer.toString(pageNumber));
                        } catch (NumberFormatException e) {
                            Toast.makeText(getContext(), "Please enter a number", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                builder.create().show();
            }
        });
        btRecFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips a reload when the first page is already showing.
                if (pageNumber == 1) {
                    return;
                }
                pageNumber = 1;
                getBOIPage(referenceNumber, Integer.toString(pageNumber));
            }
        });
        btRecPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lower bound keeps pageNumber at 1 or above.
                if (pageNumber > 1) {
                    pageNumber--;
                    getBOIPage(referenceNumber, Integer.toString(pageNumber));
                }
            }
        });
        btRecNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When totalPages is still 0 this check fails, so Next does nothing until a page
                // has loaded.
                if (pageNumber < totalPages) {
                    pageNumber++;
                    getBOIPage(referenceNumber, Integer.toString(pageNumber));
                }
            }
        });
        btRecLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Also covers totalPages being 0, so pageNumber is never set to 0.
                if (pageNumber >= totalPages) {
                    return;
                }
                pageNumber = totalPages;
                getBOIPage(referenceNumber, Integer.toString(pageNumber));
            }
        });

        btZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press changes the scale by one whole unit. For example, a scale of 2
                // becomes 3.
                photoView.setScale(photoView.getScale() + 1);
            }
        });
        btZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoView.setScale(photoView.getScale() - 1);
            }
        });

        // Initial load, either page 1 or the restored page.
        getBOIPage(referenceNumber, Integer.toString(pageNumber));

    }


    /**
     * Loads one page and shows it, keyed in the cache by reference number and page string. The
     * label always shows the pageNumber field rather than pageNum, so callers must set the field
     * first.
     */
    private void getBOIPage(final String refNumber, final String pageNum) {
        final HashMap<String, Object> imageMap = Helper.getBitmapFromCache(refNumber, pageNum);
        if (imageMap != null) {
            Bitmap bitmap = (Bitmap) imageMap.get("bitmap");
            photoView.setImageBitmap(bitmap);
            // The stored count is a string, written by addBitmapToCache in the server branch, and
            // is parsed back here.
            if (totalPages < 1)
                totalPages = Integer.parseInt((String) imageMap.get("totalPage"));
            // page_info is filled with the current page and the total. For example, page 3 of a
            // 12-page document gives (3, 12).
            String pageInfo = String.format(getString(R.string.page_info), pageNumber, totalPages);
            tvBOIInfo.setText(pageInfo);
            Log.d(TAG, "getBOIPage: got from cache " + refNumber);
            Log.d(TAG, "getBOIPage: \n" + Helper.getAllHashValues());
        } else {
            // The request body is this JSON, serialized to a string and sent as the single form
            // parameter "json".
            JsonObject json = new JsonObject();
            json.addProperty("username", PreferenceManager.getDefaultSharedPreferences(getContext()).getString("username", null));
            json.addProperty("documentId", refNumber);
            json.addProperty("page", pageNum);
            // A non-cancelable dialog blocks interaction until one of the callback branches
            // dismisses it.
            final ProgressDialog showBOIPD = new ProgressDialog(getContext());
            showBOIPD.setMessage("Getting File Data...");
            showBOIPD.setCancelable(false);
            showBOIPD.setCanceledOnTouchOutside(false);
            showBOIPD.show();
            Map<String, String> param = new HashMap<>();
            param.put("json", gson.toJson(json));
            Log.d(TAG, "getParams: " + param.toString());
            // The URL is the stored host, or the default when none is stored, followed by
            // "getBOIPDF.ashx". A host switch in onError therefore changes where the retry goes.
            new VolleyApiCall(
                    getContext(),
                    VolleyApiCall.POST,
                    PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", "https://intranet-apps.example/CircularMS/") + "getBOIPDF.ashx",
                    param,
                    new VolleyApiCall.RequestListener() {
                        @Override
                        public void onComplete(String response) {
                            // Any reply that arrives counts as success for the retry logic, even
                            // one whose respFlag is false.
                            tryCount = 0;
                            Log.d(TAG, "onResponse: " + response);
                            final ResponseBean resp = gson.fromJson(response, ResponseBean.class);
                            // When respFlag is true, boiData carries the page image as Base64 and
                            // boiPageCount carries the total number of pages as a string.
                            if (resp.getRespFlag()) {
                                byte[] imageBytes = Base64.decode(resp.getBoiData(), Base64.DEFAULT);
                                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                                photoView.setImageBitmap(bitmap);
                                if (totalPages < 1)
                                    totalPages = Integer.parseInt(resp.getBoiPageCount());
                                String pageInfo = String.format(getString(R.string.page_info), pageNumber, totalPages);
                                tvBOIInfo.setText(pageInfo);
                                Log.d(TAG, "getBOIPage: got from server " + refNumber);
                                // Caches the bitmap together with the page count, so a later cache
                                // hit can also set totalPages.
                                Helper.addBitmapToCache(refNumber, pageNum, Integer.toString(totalPages), bitmap);
                                Log.d(TAG, "getBOIPage: \n" + Helper.getAllHashValues());
                            } else {
                                // On failure the server message is shown with a single OK button.
                                Helper
                                        .getDialog(
                                                getContext(),
                                                null,
                                                resp.getRespMsg(),
                                                "OK",
                                                null,
                                                null,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // When loginFlag is set, the stored "hpin" is
                                                        // cleared, every activity in the task is closed and
                                                        // the login screen is started in a new task.
                                                        if (resp.getLoginFlag()) {
                                                            PreferenceManager
                                                                    .getDefaultSharedPreferences(getContext())
                                                                    .edit()
                                                                    .putString("hpin", null)
                                                                    .apply();
                                                            finishAffinity();
                                                            Intent intent = new Intent(getContext(), Login.class);
                                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            startActivity(intent);
                                                        }
                                                    }
                                                },
                                                null,
                                                null)
                                        .show();
                            }
                            // Runs on both the success and failure branches, so the dialog never
                            // stays open after a reply.
                            showBOIPD.dismiss();
                        }

                        @Override
                        public void onError(VolleyError error, String message) {
                            // Only connection and server errors try another host. All other errors
                            // just show the message.
                            if ((error instanceof NoConnectionError) || (error instanceof ServerError)) {
                                // Trace: the first failure sees 0, switches host and retries, and
                                // the count becomes 1. The second failure sees 1, retries, and the
                                // count becomes 2. The third failure sees 2 and gives up, so there
                                // are three attempts in all.
                                if (tryCount >= 2) {
                                    Toast.makeText(getContext(), "There is some server error. Please try after some time", Toast.LENGTH_SHORT).show();
                                    tryCount = 0;
                                    showBOIPD.dismiss();
                                } else {
                                    // switch to the next host and retry
                                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                                            .putString(
                                                    "host",
                                                    Helper.getNextHost(
                                                            PreferenceManager
                                                                    .getDefaultSharedPreferences(getContext())
                                                                    .getString("host", "https://intranet-apps.example/CircularMS/")
                                                    )
                                            ).apply();
                                    // Dismissed before the retry because the retried call shows
                                    // its own dialog.
                                    showBOIPD.dismiss();
                                    getBOIPage(refNumber, pageNum);
                                    // The increment happens after getBOIPage returns. That call
                                    // only queues the request, so the count is already updated
                                    // before the retry's callback runs.
                                    tryCount++;
                                }
                            } else {
                                // error can be null, so it is logged only when present, while the
                                // message supplied by VolleyApiCall is shown either way.
                                if (error != null)
                                    Log.d(TAG, "onErrorResponse: error " + error.toString());
                                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                showBOIPD.dismiss();
                            }
                        }
                    });
        }
    }

    /**
     * Saves both values so recreation returns to the same page and keeps the bounds that
     * navigation relies on.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page_no", pageNumber);
        outState.putInt("total_pages", totalPages);
    }
}
