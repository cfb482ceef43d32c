/*
 * Shows a document one page at a time as a zoomable image, with first, previous, next, last and
 * go-to-page controls. onCreate reads the document id, restores the page state and wires the
 * buttons, and each button sets pageNumber before calling getCircular. getCircular first checks a
 * page cache kept by Helper; on a miss it posts a JSON request, decodes the Base64 image from the
 * reply, shows it and caches it. On connection or server errors it switches to the next host and
 * tries again, counting the switches in tryCount. pageNumber and totalPages are shared by every
 * handler and are kept across activity recreation.
 */
package com.dorravik.intra.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.content.res.Configuration;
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
import com.dorravik.intra.pojo.PolicyDetails;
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

public class ShowBankPolicy extends BaseActivity {

	private static final String TAG = "ShowBankPolicy";

	/**
	 * Current page, counted from 1; it is always changed before getCircular is called, so the
	 * label shows the page that was asked for.
	 */
	private int pageNumber = 1;
	/**
	 * Zero means the page count is not known yet; it is set once, from the first cache hit or
	 * server reply.
	 */
	private int totalPages = 0;
	private Gson gson = new Gson();
	private ImageButton btRecFirst = null;
	private ImageButton btRecPrev = null;
	private ImageButton btRecNext = null;
	private ImageButton btRecLast = null;
	private TextView tvPolInfo = null;
	private PhotoView photoView = null;
	private ImageButton btZoomOut = null;
	private ImageButton btZoomIn = null;
	private ImageButton btGoToPage = null ;
	private PolicyDetails policyDetails = null;
	private String documentId = null;
	/**
	 * Counts host switches in a row after connection or server errors; any server response resets
	 * it to zero.
	 */
	private int tryCount = 0;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps the page images out of screenshots and off non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.activity_show_bank_policy);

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
		tvPolInfo = findViewById(R.id.tv_policy_info);
		btZoomOut = findViewById(R.id.bt_zoom_out);
		btZoomIn = findViewById(R.id.bt_zoom_in);
		btGoToPage = findViewById(R.id.bt_goto_page);

		// Landscape allows deeper zoom than portrait; in both cases the scales keep minimum <=
		// medium <= maximum.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			photoView.setMinimumScale(1);
			photoView.setMaximumScale(5);
			photoView.setMediumScale(2);
		}
		else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			photoView.setMinimumScale(1);
			photoView.setMaximumScale(10);
			photoView.setMediumScale(5);
		}

		Bundle extras = getIntent().getExtras();
		// Without a document id there is nothing to fetch, so the activity closes and returns
		// before any views are wired.
		if(extras == null || extras.getString("document_id") == null) {
			Toast.makeText(getContext(), "Could not load list. Please try again", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		documentId = extras.getString("document_id");
		policyDetails = (PolicyDetails) extras.getSerializable("policy_bean");

		// After recreation, such as a rotation, the saved page is fetched again instead of page 1.
		if(savedInstanceState != null) {
			pageNumber = savedInstanceState.getInt("page_no", 1);
			totalPages = savedInstanceState.getInt("total_pages", 0);
		}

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
							// An empty or non-numeric entry throws NumberFormatException, which
							// the catch below turns into a toast.
							int page = Integer.parseInt(etPageNum.getText().toString().trim());
							// While totalPages is still 0 every entry is out of range, so going to
							// a page only works after the first page has loaded.
							if(page < 1 || page > totalPages)
								Toast.makeText(getContext(), "Please enter page number between 1 and " + totalPages, Toast.LENGTH_SHORT).show();
							else {
								pageNumber = page;
								getCircular(documentId, Integer.toString(pageNumber));
							}
						}
						catch (NumberFormatException nfe) {
							Toast.makeText(getContext(),"Please enter a number", Toast.LENGTH_SHORT).show();
						}
					}
				});

				AlertDialog alertDialog = builder.create();
				alertDialog.show();

			}
		});

		btRecFirst.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returning early avoids fetching the page that is already shown.
				if(pageNumber == 1)
					return;
				pageNumber = 1;
				getCircular(documentId, Integer.toString(pageNumber));
			}
		});

		btRecPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(pageNumber > 1) {
					pageNumber--;
					getCircular(documentId, Integer.toString(pageNumber));
				}
			}
		});

		btRecNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Next does nothing until totalPages is known; for example, with 5 pages, page 5
				// is the last one it reaches.
				if(pageNumber < totalPages) {
					pageNumber++;
					getCircular(documentId, Integer.toString(pageNumber));
				}
			}
		});

		btRecLast.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Using >= also covers totalPages being 0, so Last cannot set the page to 0.
				if(pageNumber >= totalPages)
					return;
				pageNumber = totalPages;
				getCircular(documentId, Integer.toString(pageNumber));
			}
		});

		btZoomIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press adds or removes one whole step of scale, for example 2 to 3.
				photoView.setScale(photoView.getScale()+1);
			}
		});

		btZoomOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				photoView.setScale(photoView.getScale()-1);
			}
		});

		getCircular(documentId, Integer.toString(pageNumber));

	}

	private void getCircular(String refNumber, String pageNum) {
		// The cache is keyed by document id and page string; a hit returns a map with "bitmap" and
		// "totalPage" entries.
		HashMap<String, Object> hashMap = Helper.getBitmapFromCache(refNumber, pageNum);
		 if(hashMap != null) {
			 photoView.setImageBitmap((Bitmap) hashMap.get("bitmap"));

			 // The count is stored in the cache as a string, so a cache hit can still fill in an
			 // unknown page count.
			 if(totalPages < 1)
				 totalPages = Integer.parseInt((String)hashMap.get("totalPage"));
			 String pageInfo = String.format(getString(R.string.page_info), pageNumber, totalPages);
			 tvPolInfo.setText(pageInfo);
			 Log.d(TAG, "getCircular: got from cache " + refNumber);
			 Log.d(TAG, "getCircular: \n" + Helper.getAllHashValues());
		 }
		 else {
			 JsonObject jsonObject = new JsonObject();
			 SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
			 // The username comes from default preferences and is sent as null if none is stored.
			 jsonObject.addProperty("username", sp.getString("username", null));
			 jsonObject.addProperty("documentId", refNumber);
			 jsonObject.addProperty("page", pageNum);

			 // The dialog cannot be cancelled, so it stays up until a callback below dismisses it.
			 final ProgressDialog showPolicyPD = new ProgressDialog(getContext());
			 showPolicyPD.setMessage("Getting File Data...");
			 showPolicyPD.setCancelable(false);
			 showPolicyPD.setCanceledOnTouchOutside(false);
			 showPolicyPD.show();

			 Map<String, String> params = new HashMap<>();
			 params.put("json", gson.toJson(jsonObject));
			 Log.d(TAG, "getParams: " + params.toString());

			 // The host comes from preferences, so a host switched by onError is used on the next
			 // call.
			 new VolleyApiCall(getContext(),
					 VolleyApiCall.POST,
					 sp.getString("host", "https://intranet.example/CircularMS/") + "getPolicyPDF.ashx",
					 params,
					 new VolleyApiCall.RequestListener() {
						 @Override
						 public void onComplete(String serverResponse) {
							 // Any reply from the server, including a failure flag, counts as
							 // reaching a host, so the error streak ends.
							 tryCount = 0;
							 Log.d(TAG, "onResponse: " + serverResponse);
							 final ResponseBean resp = gson.fromJson(serverResponse, ResponseBean.class);
							 if (resp.getRespFlag()) {
								 // cirData holds the page image as Base64, and BitmapFactory
								 // decodes the bytes into a Bitmap.
								 byte[] decodeString = Base64.decode(resp.getCirData(), Base64.DEFAULT);
								 Bitmap decodeImg = BitmapFactory.decodeByteArray(decodeString, 0, decodeString.length);
								 photoView.setImageBitmap(decodeImg);

								 if (totalPages < 1)
									 totalPages = Integer.parseInt(resp.getCirPageCount());
								 String pageInfo = String.format(getString(R.string.page_info), pageNumber, totalPages);
								 tvPolInfo.setText(pageInfo);
								 Log.d(TAG, "getCircular: got from server " + refNumber);
								 // The page is cached only after a successful decode, using the
								 // final totalPages so later cache hits can read it back.
								 Helper.addBitmapToCache(refNumber, pageNum, Integer.toString(totalPages), decodeImg);
								 Log.d(TAG, "getCircular: \n" + Helper.getAllHashValues());
							 } else {
								 // When the flag is false, the server's message is shown in a
								 // dialog whose OK action may also log the user out.
								 Dialog dialog = Helper.getDialog(getContext(), null, resp.getRespMsg(), "OK", null, null,
										 new DialogInterface.OnClickListener() {
											 @Override
											 public void onClick(DialogInterface dialog, int which) {
												 //if the login flag is true then immediately log user out and go to login screen
												 if (resp.getLoginFlag()) {
													 SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
													 // Clearing hpin, closing every activity in the task
													 // and starting Login in a new task means the user
													 // must sign in again.
													 sp.edit().putString("hpin", null).apply();
													 finishAffinity();
													 Intent i = new Intent(getContext(), Login.class);
													 i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													 startActivity(i);
												 }
											 }
										 },
										 null,
										 null);
								 dialog.show();
							 }
							 // This runs after both branches, so the progress dialog is closed
							 // whether the request succeeded or failed.
							 showPolicyPD.dismiss();
						 }

						 @Override
						 public void onError(VolleyError error, String message) {
							 // Only connection and server errors switch host; other errors just
							 // show their message.
							 if (error instanceof NoConnectionError || error instanceof ServerError) {
								 // Once two host switches have been counted, the next such failure
								 // stops retrying and resets the streak for later requests.
								 if (tryCount >= 2) {
									 Toast.makeText(getContext(), "There is some server error. Please try after some time", Toast.LENGTH_SHORT).show();
									 tryCount = 0;
									 showPolicyPD.dismiss();
								 } else {
									 // switch to the next host and retry
									 String host = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", "https://intranet.example/CircularMS/");
									 // This writes through sp, taken from the same default
									 // preferences when the request was built.
									 sp.edit().putString("host", Helper.getNextHost(host)).apply();
									 showPolicyPD.dismiss();
									 // The retry goes back through getCircular, so it checks the
									 // cache again and opens a new progress dialog for the new
									 // host.
									 getCircular(refNumber, pageNum);
									 tryCount++;
								 }
							 } else {
								 if(error != null)
									 Log.d(TAG, "onErrorResponse: error " + error.toString());
								 Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
								 showPolicyPD.dismiss();
							 }
						 }
					 });
		 }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys match the ones read in onCreate, so a rotation keeps the page number and page
		// count.
		outState.putInt("page_no", pageNumber);
		outState.putInt("total_pages", totalPages);
	}

	@Override
	protected Context getContext() {
		return this;
	}
}
