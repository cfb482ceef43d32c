/*
 * Downloads every page of one circular as a Base64-encoded image over a POST request, saves each
 * decoded bitmap, and records the circular's details in the local offline table once every page
 * has been saved. downloadCircular sends one request per page straight away, each with its own
 * progress dialog, and does not wait for any answer. The callbacks in downloadAndStore run later
 * and in any order, sharing the totalDownloadedPages counter and the per-page tryCount array. On a
 * connection or server error the stored "host" preference is moved on with Helper.getNextHost and
 * the same page is asked for again.
 */
package com.dorravik.intra.connectors;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.dorravik.intra.pojo.CircularDetails;
import com.dorravik.intra.pojo.ResponseBean;
import com.dorravik.intra.utils.Helper;
import com.dorravik.intra.utils.VolleyApiCall;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * This class downloads a circular page by page, saves the pages and stores its details
 * in the SQLite DB for offline usage
 */

public class CircularDownloadHelper {
    private static final String TAG = "CircularDownloadHelper";
    private Context context;
    /**
     * Sent as the "page" value of each request; downloadCircular advances it together with its
     * loop counter, so requests go out for pages 1, 2, 3 and so on.
     */
    private int pageNum = 1;
    /**
     * Taken from the circular's details; stays 1 when the text can't be parsed as a number.
     */
    private int totalPages = 1;
    private String fileName = null;
    private CircularDetails circularDetailBean;
    private Gson gson = null;
    /**
     * Counts pages saved successfully across all asynchronous callbacks; reaching totalPages is
     * what triggers the database insert and the "available offline" dialog.
     */
    private int totalDownloadedPages = 0;

    public CircularDownloadHelper(Context context, CircularDetails circularDetails) {
        this.context = context;
        circularDetailBean = circularDetails;
        try {
            // For example "12" gives 12 pages; a null or non-numeric value makes parseInt throw
            // NumberFormatException, so the circular is treated as a single page.
            totalPages = Integer.parseInt(circularDetails.getTotalPages());
        } catch (NumberFormatException e) {
            totalPages = 1;
        }
        // Sized one larger than the page count so page numbers index it directly: 3 pages give an
        // array of 4 whose slot 0 is never used.
        tryCount = new int[totalPages + 1];

        gson = new Gson();
    }

    /** This method requests every page of the circular and saves it **/
    public void downloadCircular() {
        // The loop only queues requests; downloadAndStore returns at once, so every page request
        // is in flight before any answer arrives.
        int i = 1;
        while (i <= totalPages) {
            Log.d(TAG, "downloadCircular: " + i);
            JsonObject json = new JsonObject();
            // The username comes from the default shared preferences and is null if it was never
            // stored there.
            json.addProperty("username", PreferenceManager.getDefaultSharedPreferences(context).getString("username", null));
            json.addProperty("referenceNum", circularDetailBean.getReferenceNum());
            json.addProperty("page", pageNum);
            // Each page gets its own non-cancellable dialog, which is dismissed only by that
            // page's final success or failure callback.
            final ProgressDialog searCirPD = new ProgressDialog(context);
            searCirPD.setMessage("Getting File Data...");
            searCirPD.setCancelable(false);
            searCirPD.setCanceledOnTouchOutside(false);
            searCirPD.show();
            Map<String, String> param = new HashMap<>();
            // The server receives a single form field named "json" whose value is the serialized
            // request object.
            param.put("json", gson.toJson(json));
            Log.d(TAG, "getParams: " + param.toString());

            downloadAndStore(searCirPD, param, totalPages, circularDetailBean, pageNum);
            pageNum++;
            i++;
        }
    }

    // retries of each page, by page number
    private int[] tryCount;

    private void downloadAndStore(final ProgressDialog searCirPD, final Map<String, String> param,
                                  final int totPage, final CircularDetails cdb, final int pageNo) {
        // The host is read from preferences on every call, so a retry after a host switch goes to
        // the new host.
        new VolleyApiCall(context, VolleyApiCall.POST, PreferenceManager.getDefaultSharedPreferences(context).
                getString("host", "https://intranet.example/CircularMS/") + "getCircularPDF.ashx", param, new VolleyApiCall.RequestListener() {
            @Override
            public void onComplete(String response) {
                Log.d(TAG, "onResponse: " + response);
                ResponseBean responseBean = gson.fromJson(response, ResponseBean.class);
                // A false flag means the server refused the page; its message is shown and nothing
                // is saved or counted.
                if (responseBean.getRespFlag()) {

                    byte[] decodedString = Base64.decode(responseBean.getCirData(), Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    // Each page is saved under reference, page number and total page count joined
                    // by underscores, for example "R7_2_5" for page 2 of 5.
                    Helper.saveBitmap2IS(context, bitmap, cdb.getReferenceNum() + "_" + pageNo + "_" + totPage);

                    totalDownloadedPages++;
                    // If any page fails for good, the counter never reaches the total, so the
                    // circular's details are never written to the database.
                    if (totalDownloadedPages == totPage){
                        storeDetailsInDB(context, circularDetailBean);
                        Helper.getDialog(context, null, cdb.getCircularNumber() + " is available for offline viewing. " +
                                "You can view downloaded circulars in offline section from Homepage",
                                "ok", null, null, null, null, null).show();
                    }
                } else {
                    Helper.getDialog(context, null, responseBean.getRespMsg(), "OK", null, null, null, null, null).show();
                }
                searCirPD.dismiss();
            }

            @Override
            public void onError(VolleyError error, String msg) {
                // instanceof is false for null, so a null error never takes the retry branch and
                // falls through to the generic message below.
                if (error != null && error instanceof NoConnectionError || error instanceof ServerError){
                    // tryCount starts at 0 for each page, so a page is retried after its first and
                    // second failures and the third failure shows the toast: three attempts in
                    // all.
                    if(tryCount[pageNo] >= 2 ) {
                        Toast.makeText(context, "There is some server error. Please try after some time", Toast.LENGTH_SHORT).show();
                        searCirPD.dismiss();
                    } else {
                        // switch to the next host and retry the same page
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("host", Helper.getNextHost(
                                PreferenceManager.getDefaultSharedPreferences(context).getString("host", "https://intranet.example/CircularMS/"))).apply();
                        // The same dialog and parameters are handed on so the retry reuses the
                        // request body and dialog; the increment below still lands before the
                        // retry's callback, since the request is asynchronous.
                        downloadAndStore(searCirPD, param, totPage, cdb, pageNo);
                        tryCount[pageNo]++;
                    }
                } else {
                    if (error != null)
                        Log.d(TAG, "onErrorResponse: error " + error.toString());
                    // Any other failure shows the message supplied by the error callback.
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    searCirPD.dismiss();
                }
            }
        });
    }

    /**
     * Always returns null; the caller ignores the result.
     */
    private String storeDetailsInDB(Context context, CircularDetails circularDetailBean) {
        DataBaseHandler dbHandler = new DataBaseHandler(context);
        dbHandler.addCircular(circularDetailBean);

        return null;
    }
}
