/*
 * Shows one page of a circular as a zoomable image and lets the user move between its pages.
 * Online, each page comes first from Helper's in-memory bitmap cache and otherwise from a POST to
 * the configured host; the decoded page is then stored in that cache. Offline, the page is read
 * from a stored file through a background task. The navigation buttons, the go-to-page dialog and
 * the first load all change the shared pageNumber field, then call the online or offline loader
 * chosen by the launch extras. The menu shares a link to the page or saves the circular for
 * offline use.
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
import android.view.Menu;
import android.view.MenuItem;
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
import com.dorravik.intra.connectors.CircularDownloadHelper;
import com.dorravik.intra.connectors.DataBaseHandler;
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

public class ShowCircular extends BaseActivity
{
	private static final String TAG = "ShowCircular";
	/**
	 * pageNumber is the 1-based page on screen; totalPages stays 0 until a load, a saved state or
	 * the offline extras supply it, and 0 blocks the next, last and go-to controls.
	 */
	private int
			pageNumber = 1,
			totalPages = 0;

	private Gson gson = new Gson();

	private ImageButton
			btRecFirst = null,		// Goto First page
			btRecPrev  = null,		// Goto Previous page
			btRecNext  = null,		// Goto Next page
			btRecLast  = null;		// Goto Last page

	private TextView tvCirInfo = null;

	private PhotoView photoView = null;

	private ImageButton
			btZoomOut  = null,			// Zoom out
			btZoomIn   = null,			// Zoom in
			btGoToPage = null;

	/**
	 * Fixed at launch from the "is_offline" extra; it picks the loader for every page change and
	 * hides the options menu.
	 */
	private boolean isOffline = false;

	/**
	 * Read from the launch extras and used only by the share and download menu actions.
	 */
	private CircularDetails circularDetailBean = null;

	private String referenceNumber = null;

	/**
	 * Counts host switches after connection or server errors so retries stop after two; a
	 * successful response resets it.
	 */
	private int tryCount = 0;

	@Override
	protected void attachBaseContext(Context newBase)
	{
		// Wrapping the base context lets ViewPump intercept view inflation for this activity.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// To avoid screenshot of the activity
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		setContentView(R.layout.activity_show_circular);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		toolbar.setSubtitle("Circulars Details");


		photoView = findViewById(R.id.photoview);

		btRecFirst  = findViewById(R.id.bt_rec_first);
		btRecPrev   = findViewById(R.id.bt_rec_prev);
		btRecNext   = findViewById(R.id.bt_rec_next);
		btRecLast   = findViewById(R.id.bt_rec_last);

		tvCirInfo  = findViewById(R.id.tv_cir_info);

		btZoomOut   = findViewById(R.id.bt_zoom_out);
		btZoomIn    = findViewById(R.id.bt_zoom_in);

		btGoToPage  = findViewById(R.id.bt_goto_page);

		// Landscape gets higher medium and maximum zoom than portrait; any other orientation keeps
		// PhotoView's defaults.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			photoView.setMinimumScale(1);
			photoView.setMaximumScale(5);
			photoView.setMediumScale(2);
		}
		else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			photoView.setMinimumScale(1);
			photoView.setMaximumScale(10);
			photoView.setMediumScale(5);
		}

		final Bundle bundle = getIntent().getExtras();

		// A reference number is required for every fetch and file name, so without one the
		// activity closes before any listener is set.
		if(bundle == null || bundle.getString("ref_number") == null)
		{
			Toast.makeText(getContext(), "Could not load list. Please try again", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		referenceNumber = bundle.getString("ref_number");
		isOffline = bundle.getBoolean("is_offline", false);
		circularDetailBean = (CircularDetails) bundle.getSerializable("circularDetailBean");
		// "page_to_show" is a string extra and is parsed, so a non-numeric value throws here; it
		// defaults to page 1.
		pageNumber = Integer.parseInt(bundle.getString("page_to_show", "1"));

		// After rotation the saved page and total override the extras, so the user stays on the
		// same page instead of returning to the launch page.
		if(savedInstanceState != null)
		{
			pageNumber = savedInstanceState.getInt("page_no", 1);
			totalPages = savedInstanceState.getInt("total_pages", 0);
		}

		btGoToPage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle);
				builder.setTitle("Enter page number");

				final EditText etPageNum = new EditText(getContext());
				etPageNum.setInputType(InputType.TYPE_CLASS_NUMBER);

				builder.setView(etPageNum);
				builder.setPositiveButton("ok", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							// An empty or non-numeric entry throws NumberFormatException and only
							// shows a toast; pageNumber is left unchanged.
							int pageNum = Integer.parseInt(etPageNum.getText().toString().trim());
							// With totalPages still 0 every entry fails this check, so jumping is
							// possible only after the first page has loaded.
							if(pageNum < 1 || pageNum > totalPages)
							{
								Toast.makeText(getContext(), "Please enter page number between 1 and " + totalPages, Toast.LENGTH_SHORT).show();
							}
							else
							{
								pageNumber = pageNum;

								if(!isOffline)
								{
									getCircular(referenceNumber, Integer.toString(pageNumber));
								}
								else
								{
									// Offline file names embed the total page count, so it is
									// re-read from the extras before each offline load.
									totalPages = Integer.parseInt(bundle.getString("tot_page"));
									getCircularOffline(referenceNumber, Integer.toString(pageNumber));
								}
							}
						}
						catch (NumberFormatException nfe)
						{
							Toast.makeText(getContext(), "Please enter a number", Toast.LENGTH_SHORT).show();
						}
					}
				});
				builder.create().show();
			}
		});

		btRecFirst.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Skips reloading when already on the first page.
				if(pageNumber == 1)
					return;
				pageNumber = 1;

				if(!isOffline)
				{
					getCircular(referenceNumber, Integer.toString(pageNumber));
				}
				else
				{
					totalPages = Integer.parseInt(bundle.getString("tot_page"));
					getCircularOffline(referenceNumber, Integer.toString(pageNumber));
				}
			}
		});

		btRecPrev.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Stops at page 1; e.g. from page 2 it moves to 1, and from page 1 it does
				// nothing.
				if(pageNumber > 1)
				{
					pageNumber--;

					if(!isOffline)
					{
						getCircular(referenceNumber, Integer.toString(pageNumber));
					}
					else
					{
						totalPages = Integer.parseInt(bundle.getString("tot_page"));
						getCircularOffline(referenceNumber, Integer.toString(pageNumber));
					}
				}
			}
		});

		btRecNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Moves forward only while a known total is above the current page; e.g. page 4 of
				// 4 stays put.
				if(pageNumber < totalPages)
				{
					pageNumber++;


					if(!isOffline)
					{
						getCircular(referenceNumber, Integer.toString(pageNumber));
					}
					else
					{
						totalPages = Integer.parseInt(bundle.getString("tot_page"));
						getCircularOffline(referenceNumber, Integer.toString(pageNumber));
					}
				}
			}
		});

		btRecLast.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Also does nothing while totalPages is 0, because pageNumber (at least 1) is then
				// not below it.
				if(pageNumber >= totalPages)
					return;
				pageNumber = totalPages;

				if(!isOffline)
				{
					getCircular(referenceNumber, Integer.toString(pageNumber));
				}
				else
				{
					totalPages = Integer.parseInt(bundle.getString("tot_page"));
					getCircularOffline(referenceNumber, Integer.toString(pageNumber));
				}
			}
		});

		btZoomIn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each tap moves the scale by one whole step, e.g. 2.0 to 3.0, rather than
				// multiplying it.
				photoView.setScale(photoView.getScale() + 1f);
			}
		});

		btZoomOut.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				photoView.setScale(photoView.getScale() - 1f);
			}
		});

		// The first load uses the page chosen above, either from the extras or from the saved
		// state.
		if(!isOffline)
		{
			getCircular(referenceNumber, Integer.toString(pageNumber));
		}
		else
		{
			totalPages = Integer.parseInt(bundle.getString("tot_page"));
			getCircularOffline(referenceNumber, Integer.toString(pageNumber));
		}
	}

	private void getCircularOffline(String ref_num, String pageNumber)
	{
		// Offline pages are stored as <reference>_<page>_<total pages>
		String filename = ref_num + "_" + pageNumber + "_" + totalPages;
		new AsyncImageReadFromIS(getContext(), filename).execute();
	}

	/**
	 * The pageNumber parameter shadows the field; the page label below reads the field through
	 * ShowCircular.this.
	 */
	private void getCircular(final String ref_num, final String pageNumber)
	{
		// A cache hit returns here without a progress dialog or network call; the map holds the
		// image under "bitmap" and the total as a string under "totalPage".
		HashMap<String,  Object> cacheData = Helper.getBitmapFromCache(ref_num, pageNumber);
		if(cacheData != null)
		{
			photoView.setImageBitmap((Bitmap) cacheData.get("bitmap"));
			// The total is taken only while still unknown, so a value restored from saved state or
			// an earlier load is kept.
			if(totalPages < 1)
			{
				totalPages = Integer.parseInt((String) cacheData.get("totalPage"));
			}
			String pageInfo = String.format(getString(R.string.page_info), ShowCircular.this.pageNumber, totalPages);
			tvCirInfo.setText(pageInfo);
			Log.d(TAG, "getCircular: got from cache " + ref_num);
			Log.d(TAG, "getCircular: \n" + Helper.getAllHashValues());

			return;
		}

		JsonObject jsonObject = new JsonObject();
		// The request carries the stored username, the reference and the page; if no username is
		// stored, null is passed.
		jsonObject.addProperty("username", PreferenceManager.getDefaultSharedPreferences(getContext()).getString("username", null));
		jsonObject.addProperty("referenceNum", ref_num);
		jsonObject.addProperty("page", pageNumber);

		// The dialog cannot be cancelled by the user; each branch of both callbacks dismisses it.
		final ProgressDialog searchCirPD = new ProgressDialog(getContext());
		searchCirPD.setMessage("Getting File Data...");
		searchCirPD.setCancelable(false);
		searchCirPD.setCanceledOnTouchOutside(false);
		searchCirPD.show();

		Map<String, String> reqParam = new HashMap<>();
		reqParam.put("json", gson.toJson(jsonObject));
		Log.d(TAG, "getParams: " + reqParam.toString());

		// The endpoint is built from the "host" preference, which the error handler below can
		// change between attempts.
		new VolleyApiCall(getContext(),
				VolleyApiCall.POST,
				PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", "https://circulars.example/CircularMS/") + "getCircularPDF.ashx",
				reqParam,
				new VolleyApiCall.RequestListener()
				{
					@Override
					public void onComplete(String response)
					{
						tryCount = 0;
						Log.d(TAG, "onResponse: " + response);

						// resp is final so the dialog click handler below can read its login flag.
						final ResponseBean resp = gson.fromJson(response, ResponseBean.class);

						if(resp.getRespFlag())
						{
							// The page arrives as Base64 text that is decoded to bytes and then
							// into a bitmap.
							byte[] imageBytes = Base64.decode(resp.getCirData(), Base64.DEFAULT);
							Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
							photoView.setImageBitmap(decodedImage);

							if(totalPages < 1)
							{
								totalPages = Integer.parseInt(resp.getCirPageCount());
							}
							String pageInfo = String.format(getString(R.string.page_info), ShowCircular.this.pageNumber, totalPages);
							tvCirInfo.setText(pageInfo);
							Log.d(TAG, "getCircular: got from server " + ref_num);

							// Caching under the reference and page lets later visits to this page
							// skip the network; the total is stored as a string.
							Helper.addBitmapToCache(ref_num, pageNumber, Integer.toString(totalPages), decodedImage);
							Log.d(TAG, "getCircular: \n" + Helper.getAllHashValues());
						}
						else
						{
							Helper.getDialog(getContext(),
                                    null,
                                    resp.getRespMsg(),
                                    "OK",
                                    null,
                                    null,
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // When the server marks the session as no longer
                                            // valid, the stored "hpin" is cleared, every activity
                                            // in the task is closed and the login screen is
                                            // started in a new task.
                                            if (resp.getLoginFlag())
                                            {
                                                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("hpin", null).apply();
                                                finishAffinity(); // Close all activities
                                                Intent launchNewIntent = new Intent(getContext(), Login.class); //Relaunch application
                                                launchNewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(launchNewIntent);
                                            }
                                        }
                                    },
                                    null,
                                    null).show();
						}

						searchCirPD.dismiss();
					}

					@Override
					public void onError(VolleyError error, String msg)
					{
						// Only connection and server errors switch hosts; other errors just show
						// their message.
						if(error instanceof NoConnectionError || error instanceof ServerError)
						{
							Toast.makeText(ShowCircular.this, "There is " + msg, Toast.LENGTH_SHORT).show();
							// With tryCount at 0 and then 1 the host is switched and the same page
							// requested again, so at most three requests are made before giving
							// up.
							if(tryCount < 2)
							{
								Toast.makeText(ShowCircular.this, "Trying with different server", Toast.LENGTH_SHORT).show();

								// The next host is derived from the current preference and saved,
								// so later requests from the app also use it.
								PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("host",
										Helper.getNextHost(
												PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", "https://circulars.example/CircularMS/"))).apply();
								// The dialog is dismissed before the retry because getCircular
								// opens a new one for the next attempt.
								searchCirPD.dismiss();

								getCircular(ref_num, pageNumber);
								tryCount++;
							}
							else
							{
								Toast.makeText(getContext(), "There is some server error. Please try after some time", Toast.LENGTH_SHORT).show();
								// Resetting lets a later page request get its own two retries.
								tryCount = 0;
								searchCirPD.dismiss();
							}
						}
						else
						{
							if(error!=null)
							{
								Log.d(TAG, "onErrorResponse: error " + error.toString());
							}
							Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
							searchCirPD.dismiss();
						}
					}
				}
		);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved so the page and total survive rotation; onCreate reads them back under the same
		// keys.
		outState.putInt("page_no", pageNumber);
		outState.putInt("total_pages", totalPages);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Offline circulars get no menu, so share and download are reachable only online.
		if(!isOffline)
		{
			getMenuInflater().inflate(R.menu.menu_show_circulars, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_share)
		{
			StringBuilder text2Share = new StringBuilder("Please refer Circular ");
			text2Share.append(circularDetailBean.getCircularNumber());
			text2Share.append(" dated ");
			text2Share.append(circularDetailBean.getCircularDate());
			text2Share.append(". Read it here ");
			// The shared link holds the circular number and the page on screen when the menu item
			// is tapped.
			text2Share.append("http://read.example/cir/" + circularDetailBean.getCircularNumber() + "/" + pageNumber);
			text2Share.append(" - shared using CircularView Mobile app");

			Log.d(TAG, "onOptionsItemSelected: text2Share : " + text2Share.toString());

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_TEXT, text2Share.toString());
			shareIntent.setType("text/plain");
			startActivity(shareIntent);
		}
		else if(id == R.id.action_download)
		{
			int totalOfflineCir = new DataBaseHandler(getContext()).getNumOfSavedCirculars();
			// Uses "<=", so a download is still allowed when the saved count equals MAX_CIRCULARS.
			if(totalOfflineCir <= DataBaseHandler.MAX_CIRCULARS)
			{
				// A circular already saved is not downloaded again; the user is told where to find
				// it.
				if(new DataBaseHandler(getContext()).isCircularAvailable(circularDetailBean))
				{
					Helper.getDialog(getContext(), null, circularDetailBean.getCircularNumber() + " is already available for offline viewing. Please visit offline section to see.",
							"ok", null, null, null, null, null).show();
					return super.onOptionsItemSelected(item);
				}

				new CircularDownloadHelper(getContext(), circularDetailBean).downloadCircular();
			}
			else
			{
				Helper.getDialog(getContext(), null, "You have reached maximum number of offline circulars. Please delete old circulars to download new ones.",
						"ok", null, null, null, null, null).show();
			}
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	protected Context getContext()
	{
		// Returns this activity, so dialogs, toasts and preference reads in this class are tied to
		// it.
		return ShowCircular.this;
	}

	/**
	 * Reads one stored page image off the main thread, then shows it together with the page label;
	 * its type parameters are not used to pass data.
	 */
	private class AsyncImageReadFromIS extends AsyncTask<String, String, String>
	{
		private String fileName = null;
		private ProgressDialog pd = null;
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask runs the second after the
		 * first finishes.
		 */
		private Bitmap bitmap = null;

		public AsyncImageReadFromIS(Context context, String fileName)
		{
			this.fileName = fileName;
			pd = new ProgressDialog(context);
			pd.setMessage("Getting File Data...");
			pd.setCancelable(false);
			pd.setCanceledOnTouchOutside(false);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			if (!pd.isShowing())
			{
				pd.show();
			}
		}

		@Override
		protected String doInBackground(String... params)
		{
			// Returns null when no file with this name exists, which onPostExecute reports as a
			// missing page.
			bitmap = Helper.loadBitmap4rmIS(getContext(), fileName);
			return null;
		}

		@Override
		protected void onPostExecute(String s)
		{

			// On a missing page pageNumber has already changed, but the previous image and page
			// label stay on screen.
			if(bitmap == null)
			{
				Toast.makeText(getContext(), "No such page found", Toast.LENGTH_SHORT).show();
			}
			else
			{
				String pageInfo = String.format(getString(R.string.page_info), pageNumber, totalPages);
				tvCirInfo.setText(pageInfo);

				photoView.setImageBitmap(bitmap);
			}

			// The dialog is dismissed whether or not the page was found.
			if(pd.isShowing())
			{
				pd.dismiss();
			}
			super.onPostExecute(s);
		}
	}
}
