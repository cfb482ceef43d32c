/*
 * Shows one page at a time of a circular, identified by a reference number, as a zoomable image.
 * Pages come from the server or, in offline mode, from locally stored files. The fields pageNumber
 * and totalPages are shared by the navigation buttons, the page dialog and both loaders: each
 * button changes pageNumber first and then calls getCircular or getCircularOffline. getCircular
 * first checks a page cache kept by Helper; on a miss it posts a JSON request, decodes the Base64
 * page into a bitmap, shows it and caches it. On connection or server errors it switches to the
 * next host and retries a limited number of times.
 */
package com.dorravik.intra.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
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
import com.dorravik.intra.pojo.CircularDetails;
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

public class ShowMasterCircular extends BaseActivity {
    private static final String TAG = "ShowMasterCircular";
    /**
     * Page numbers are 1-based; this stays 1 until a navigation action or restored state changes
     * it.
     */
    private int pageNumber = 1;
    /**
     * Zero means the page count is not yet known; while it is zero the next and last buttons do
     * nothing and the page dialog accepts no number.
     */
    private int totalPages = 0;
    private Gson gson = new Gson();
    private ImageButton btRecFirst = null, btRecPrev = null, btRecNext = null, btRecLast = null;
    private TextView tvCirInfo = null;
    private PhotoView photoView = null;
    private ImageButton btZoomOut = null, btZoomIn = null, btGoToPage = null;
    private boolean isOffline = false;
    private CircularDetails circularDetailBean = null;
    private String referenceNumber = null;
    /**
     * Counts host-switching retries for the current failure run; it is reset on any successful
     * response or when the retries give up.
     */
    private int tryCount = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so that views inflated by this activity pass
        // through its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE stops the window content from appearing in screenshots and in the
        // recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_show_master_circular);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setSubtitle("Circulars Details");

        photoView = findViewById(R.id.photoview);

        btRecFirst = findViewById(R.id.bt_rec_first);
        btRecPrev = findViewById(R.id.bt_rec_prev);
        btRecNext = findViewById(R.id.bt_rec_next);
        btRecLast = findViewById(R.id.bt_rec_last);

        tvCirInfo = findViewById(R.id.tv_cir_info);

        btZoomOut = findViewById(R.id.bt_zoom_out);
        btZoomIn = findViewById(R.id.bt_zoom_in);
        btGoToPage = findViewById(R.id.bt_goto_page);

        // Landscape allows deeper zoom (up to 10 rather than 5); any other orientation value
        // leaves PhotoView's own scale limits in place.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            photoView.setMinimumScale(1);
            photoView.setMaximumScale(5);
            photoView.setMediumScale(2);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            photoView.setMinimumScale(1);
            photoView.setMaximumScale(10);
            photoView.setMediumScale(5);
        }

        final Bundle extras = getIntent().getExtras();
        // A reference number is required; without one the activity closes, and the return stops
        // the rest of setup from running on a finishing activity.
        if (extras == null || extras.getString("ref_number") == null) {
            Toast.makeText(getContext(), "Could not load list. Please try again", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        referenceNumber = extras.getString("ref_number");
        // Offline mode also needs a "tot_page" string extra that holds an integer, because each
        // offline load parses it with Integer.parseInt.
        isOffline = extras.getBoolean("is_offline", false);
        this.circularDetailBean = (CircularDetails) extras.getSerializable("circularDetailBean");

        // Restoring both values keeps the same page after a rotation; a restored totalPages above
        // zero also stops the cache or server response from overwriting it.
        if (savedInstanceState != null) {
            this.pageNumber = savedInstanceState.getInt("page_no", 1);
            this.totalPages = savedInstanceState.getInt("total_pages", 0);
        }

        btGoToPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),
                        R.style.AlertDialogStyle);
                builder.setTitle("Enter page number");

                // The numeric input type limits entry to digits, but an empty field or a value too
                // large for an int still reaches parseInt and is handled by the catch below.
                final EditText etPageNum = new EditText(getContext());
                etPageNum.setInputType(InputType.TYPE_CLASS_NUMBER);
                builder.setView(etPageNum);

                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            int pageNo = Integer.parseInt(etPageNum.getText().toString().trim());
                            // With totalPages 12, entering 0 or 13 only shows the range message
                            // and pageNumber keeps its value.
                            if (pageNo >= 1 && pageNo <= totalPages) {
                                pageNumber = pageNo;
                                if (!isOffline) {
                                    getCircular(referenceNumber, Integer.toString(pageNumber));
                                } else {
                                    // totalPages is re-read from the extras before every offline
                                    // load because it is part of the file name that
                                    // getCircularOffline builds.
                                    totalPages = Integer.parseInt(extras.getString("tot_page"));
                                    getCircularOffline(referenceNumber, Integer.toString(pageNumber));
                                }
                            } else {
                                Toast.makeText(getContext(), "Please enter page number between 1 and " + totalPages, Toast.LENGTH_SHORT).show();
                            }
                        } catch (NumberFormatException e) {
                            Toast.makeText(getContext(), "Please enter a number", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        btRecFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is reloaded when the first page is already showing.
                if (pageNumber == 1) {
                    return;
                }
                pageNumber = 1;
                if (!isOffline) {
                    getCircular(referenceNumber, Integer.toString(pageNumber));
                } else {
                    totalPages = Integer.parseInt(extras.getString("tot_page"));
                    getCircularOffline(referenceNumber, Integer.toString(pageNumber));
                }

            }
        });
        btRecPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page number never goes below 1, so a press on page 1 is ignored.
                if (pageNumber > 1) {
                    pageNumber--;
                    if (!isOffline) {
                        getCircular(referenceNumber, Integer.toString(pageNumber));
                    } else {
                        totalPages = Integer.parseInt(extras.getString("tot_page"));
                        getCircularOffline(referenceNumber, Integer.toString(pageNumber));
                    }
                }
            }
        });
        btRecNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page number never goes above totalPages; this also blocks moving forward
                // before the page count has been learned.
                if (pageNumber < totalPages) {
                    pageNumber++;

                    if (!isOffline) {
                        getCircular(referenceNumber, Integer.toString(pageNumber));
                    } else {
                        totalPages = Integer.parseInt(extras.getString("tot_page"));
                        getCircularOffline(referenceNumber, Integer.toString(pageNumber));
                    }
                }
            }
        });
        btRecLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The >= test also covers an unknown page count of 0, so pageNumber is never set
                // to 0.
                if (pageNumber >= totalPages) {
                    return;
                }
                pageNumber = totalPages;

                if (!isOffline) {
                    getCircular(referenceNumber, Integer.toString(pageNumber));
                } else {
                    totalPages = Integer.parseInt(extras.getString("tot_page"));
                    getCircularOffline(referenceNumber, Integer.toString(pageNumber));
                }
            }
        });

        btZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press changes the scale by a whole step, for example from 2 to 3; zoom out
                // subtracts the same step.
                photoView.setScale(photoView.getScale() + 1);
            }
        });
        btZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoView.setScale(photoView.getScale() - 1);

            }
        });

        // Initial load of the current page, which is either 1 or the page restored from saved
        // state.
        if (!isOffline) {
            getCircular(referenceNumber, Integer.toString(pageNumber));
        } else {
            totalPages = Integer.parseInt(extras.getString("tot_page"));
            getCircularOffline(referenceNumber, Integer.toString(pageNumber));
        }
    }


    private void getCircularOffline(String refNumber, String pageNum) {
        // For reference "C12", page 3 and 10 total pages the name is "C12_3_10", so totalPages
        // must already hold the offline count when this is called, as every caller ensures.
        String filename = refNumber + "_" + pageNum + "_" + totalPages;
        // The file is read on a background thread by the AsyncTask below, which also shows and
        // hides its own progress dialog.
        new AsyncImageReadFromIS(getContext(), filename).execute();
    }


    private void getCircular(final String refNumber, final String pageNum) {

        //first check if bitmap already exists, then no need to call service.
        HashMap<String, Object> hashMap = Helper.getBitmapFromCache(refNumber, pageNum);
        // Cache hit: the page is shown without a network call, and the cached "totalPage" string
        // is used only while the total is still unknown.
        if (hashMap != null) {
            photoView.setImageBitmap((Bitmap) hashMap.get("bitmap"));

            if (totalPages < 1)
                totalPages = Integer.parseInt((String) hashMap.get("totalPage"));

            String pageInfo = String.format(getString(R.string.page_info), pageNumber, totalPages);
            tvCirInfo.setText(pageInfo);
            Log.d(TAG, "getCircular: got from cache " + refNumber);

            Log.d(TAG, "getCircular: \n" + Helper.getAllHashValues());
        } else {
            //Bitmap not in cache contact server.
            JsonObject requestJson = new JsonObject();
            // The username comes from the default shared preferences, and the page is sent as a
            // string; the whole object is then serialized by Gson into a single "json" form
            // parameter.
            requestJson.addProperty("username", PreferenceManager.getDefaultSharedPreferences(getContext()).getString("username", null));
            requestJson.addProperty("referenceNum", refNumber);
            requestJson.addProperty("page", pageNum);

            // The dialog cannot be cancelled by the user; each completion path below dismisses it,
            // including the retry path before the new request opens its own.
            final ProgressDialog searchCirPD = new ProgressDialog(getContext());
            searchCirPD.setMessage("Getting File Data...");
            searchCirPD.setCancelable(false);
            searchCirPD.setCanceledOnTouchOutside(false);
            searchCirPD.show();

            Map<String, String> params = new HashMap<>();
            params.put("json", gson.toJson(requestJson));

            Log.d(TAG, "getParams: " + params.toString());

            // The base host is read from the "host" preference each time, so a host switched
            // during a retry takes effect on the next request.
            new VolleyApiCall(getContext(), VolleyApiCall.POST, PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", "https://intranet.example/CircularMS/") + "getMasterCircularPDF.ashx", params, new VolleyApiCall.RequestListener() {
                @Override
                public void onComplete(final String result) {
                    // Any completed response, successful or not, ends the current retry run.
                    tryCount = 0;
                    Log.d(TAG, "onResponse: " + result);

                    final ResponseBean resp = gson.fromJson(result, ResponseBean.class);
                    // On success, cirData is Base64 text of an image; it is decoded into bytes and
                    // then into a Bitmap for PhotoView.
                    if (resp.getRespFlag()) {
                        byte[] bytePdf = Base64.decode(resp.getCirData(), Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytePdf, 0, bytePdf.length);
                        photoView.setImageBitmap(bitmap);

                        // The server page count is applied only once; after the first page, later
                        // responses do not change totalPages.
                        if (totalPages < 1)
                            totalPages = Integer.parseInt(resp.getCirPageCount());

                        String pageInfo = String.format(getString(R.string.page_info), pageNumber, totalPages);
                        tvCirInfo.setText(pageInfo);
                        Log.d(TAG, "getCircular: got from server " + refNumber);

                        // The total is stored next to the bitmap so that a later cache hit can
                        // restore totalPages without a server call.
                        Helper.addBitmapToCache(refNumber, pageNum, Integer.toString(totalPages), bitmap);
                        Log.d(TAG, "getCircular: \n" + Helper.getAllHashValues());
                    } else {
                        // A failed response shows the server message. If loginFlag is also set,
                        // pressing OK clears the stored "hpin", closes every activity in this task
                        // and opens Login in a new task.
                        Helper.getDialog(getContext(), null, resp.getRespMsg(), "OK", null, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (resp.getLoginFlag()) {
                                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("hpin", null).apply();
                                    finishAffinity();
                                    Intent i = new Intent(getContext(), Login.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i);
                                }
                            }
                        }, null, null).show();
                    }
                    // Runs after both the success and failure branches, so the progress dialog is
                    // closed either way.
                    searchCirPD.dismiss();
                }

                @Override
                public void onError(VolleyError error, String message) {
                    // Only connection failures and server errors lead to a host switch; every
                    // other error just shows the message.
                    if (error instanceof NoConnectionError
                            || error instanceof ServerError) {
                        Toast.makeText(ShowMasterCircular.this, "There is " + message, Toast.LENGTH_SHORT).show();
                        // Starting from 0, the first and second such failures each switch the host
                        // and retry, raising the counter to 1 and then 2; a third failure hits
                        // this branch, tells the user and resets the counter.
                        if (tryCount >= 2) {
                            Toast.makeText(getContext(), "There is some server error. Please try after some time", Toast.LENGTH_SHORT).show();
                            tryCount = 0;
                            searchCirPD.dismiss();
                        } else {
                            Toast.makeText(ShowMasterCircular.this, "Trying with different server", Toast.LENGTH_SHORT).show();
                            //switch to the next host and retry

                            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("host", Helper.getNextHost(
                                    PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", "https://intranet.example/CircularMS/"))).apply();
                            // The current dialog is closed before the retry because the recursive
                            // getCircular call creates and shows a new one.
                            searchCirPD.dismiss();
                            getCircular(refNumber, pageNum);
                            tryCount++;
                        }
                    } else {
                        if (error != null) {
                            Log.d(TAG, "onErrorResponse: error " + error.toString());
                        }
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        searchCirPD.dismiss();
                    }
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same keys that onCreate reads back, so the page position survives
        // configuration changes.
        outState.putInt("page_no", pageNumber);
        outState.putInt("total_pages", totalPages);
    }

    @Override
    protected Context getContext() {
        // Returns the activity itself, which is used as the context for dialogs, toasts,
        // preferences and the offline loader.
        return this;
    }

    /**
     * Loads one stored page bitmap off the main thread. The bitmap field carries the result from
     * doInBackground to onPostExecute, which AsyncTask runs on the main thread after the
     * background work ends, so the String result is not used.
     */
    private class AsyncImageReadFromIS extends AsyncTask<String, String, String> {
        private ProgressDialog pd = null;
        private Bitmap bitmap = null;
        private String fileName;

        public AsyncImageReadFromIS(Context context, String fileName) {
            this.fileName = fileName;
            // The dialog is built here with the caller's context but is shown only in
            // onPreExecute, on the main thread.
            pd = new ProgressDialog(context);
            pd.setMessage("Getting File Data...");
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!pd.isShowing()) {
                pd.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            bitmap = Helper.loadBitmap4rmIS(getContext(), fileName);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // If no bitmap was loaded, the previous image and page label stay as they were and
            // only a message is shown.
            if (bitmap == null) {
                Toast.makeText(getContext(), "No such page found", Toast.LENGTH_SHORT).show();
            } else {
                String pageInfo = String.format(getString(R.string.page_info), pageNumber, totalPages);
                tvCirInfo.setText(pageInfo);
                photoView.setImageBitmap(bitmap);
            }

            // The isShowing checks make showing and dismissing the dialog safe to repeat.
            if (pd.isShowing()) {
                pd.dismiss();
            }
            super.onPostExecute(s);
        }
    }

}
