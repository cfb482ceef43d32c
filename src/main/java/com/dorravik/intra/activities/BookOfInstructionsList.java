/*
 * Shows Book of Instructions entries as a two-level expandable list, loaded from the server's
 * getBOIList.ashx endpoint for the stored username. onCreate attaches CustomExpandableListAdapter
 * to boiELVList and then calls callBOIListService. On success, the flat server list is copied into
 * boiList and regrouped in place into boiELVList, and the adapter is notified. Tapping a child
 * opens ShowBookOfInstructions with that entry. Connection and server errors rotate the stored
 * host and retry, with tryCount limiting the retries across calls.
 */
package com.dorravik.intra.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.dorravik.intra.R;
import com.dorravik.intra.pojo.BOIDetail;
import com.dorravik.intra.pojo.BOIParentChild;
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

public class BookOfInstructionsList extends BaseActivity {

    private static final String TAG = "BookOfInstructionsList";

    private ExpandableListView elvBOIList = null;

    private Gson gson = new Gson();

    /**
     * Counts host-rotating retries for the current load; it is reset to 0 on any response and when
     * the retries give up.
     */
    private int tryCount = 0;

    /**
     * Flat copy of the entries from the last successful response, kept so they can be grouped into
     * boiELVList.
     */
    private ArrayList<BOIDetail> boiList = new ArrayList<>();
    /**
     * This same list instance is handed to the adapter, so it is only ever cleared and refilled,
     * never reassigned; a new list would leave the adapter showing the old one.
     */
    private ArrayList<BOIParentChild> boiELVList = new ArrayList<>();

    private CustomExpandableListAdapter expandableListAdapter = null;

    /**
     * Wraps the base context with ViewPump so that view inflation in this activity passes through
     * its interceptors.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_of_instructions);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setSubtitle("Book of Instructions");
        elvBOIList = findViewById(R.id.elv_boi_list);
        // The adapter keeps a reference to boiELVList, which is still empty here; rows appear only
        // after the service response fills it and notifyDataSetChanged runs.
        expandableListAdapter = new CustomExpandableListAdapter(getContext(), boiELVList);
        elvBOIList.setAdapter(expandableListAdapter);
        elvBOIList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Intent showBOI = new Intent(getContext(), ShowBookOfInstructions.class);
                // The child's deptId is sent as "boi_number", together with the whole BOIDetail
                // bean for the detail screen.
                showBOI.putExtra("boi_number", boiELVList.get(groupPosition).getChildList().get(childPosition).getDeptId());
                showBOI.putExtra("boi_bean", boiELVList.get(groupPosition).getChildList().get(childPosition));
                startActivity(showBOI);
                // Returning false reports the click as unhandled, so the list view's default
                // child-click handling still runs after the new screen is started.
                return false;
            }
        });
        callBOIListService();
    }

    /**
     * Builds a POST whose only form field, "json", holds {"username": ...}, shows a blocking
     * progress dialog, and sends it to the stored host. Each callback path dismisses that dialog.
     */
    private void callBOIListService() {
        JsonObject jsonObject = new JsonObject();
        // The username comes from default shared preferences and is null if none was saved.
        jsonObject.addProperty("username", PreferenceManager.getDefaultSharedPreferences(getContext()).getString("username", null));
        final ProgressDialog searchBoiPD = new ProgressDialog(getContext());
        searchBoiPD.setMessage("Loading Book of Instructions...");
        searchBoiPD.setCancelable(false);
        searchBoiPD.setCanceledOnTouchOutside(false);
        searchBoiPD.show();
        Map<String, String> params = new HashMap<String, String>();
        params.put("json", gson.toJson(jsonObject));
        Log.d(TAG, "getParams: " + params.toString());
        // The URL is the stored "host" preference, or the built-in default, followed by the
        // endpoint name. A retry therefore reads whatever host onError has just saved.
        new VolleyApiCall(getContext(), VolleyApiCall.POST,
                PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", "https://intranet.example/CircularMS/") + "getBOIList.ashx", params,
                new VolleyApiCall.RequestListener() {
                    @Override
                    public void onComplete(String response) {
                        // Any response at all ends the retry sequence, whether its flag is true or
                        // false.
                        tryCount = 0;
                        Log.d(TAG, "onResponse: " + response);
                        final ResponseBean resp = gson.fromJson(response, ResponseBean.class);
                        if (resp.getRespFlag()) {
                            // Both lists are rebuilt from scratch, so a reload never leaves stale
                            // or duplicated groups.
                            boiList.clear();
                            boiList.addAll(resp.getBoiList());
                            boiELVList.clear();
                            // First pass: every entry whose parentDeptName is "0" becomes a group.
                            // This runs before children are attached, so a child that arrives
                            // ahead of its parent in the response is not lost.
                            for (BOIDetail boi : boiList) {
                                if (boi.getParentDeptName().equalsIgnoreCase("0")) {
                                    boiELVList.add(new BOIParentChild(boi));
                                }
                            }
                            // Second pass: each remaining entry goes under every group whose
                            // deptId equals its parentDeptName, ignoring case. For example, an
                            // entry with deptId "5" and parent "0", plus an entry with parent "5",
                            // gives one group with one child. A child that matches no group is not
                            // shown.
                            for (BOIDetail boi : boiList) {
                                if (!boi.getParentDeptName().equalsIgnoreCase("0")) {
                                    for (BOIParentChild parent : boiELVList) {
                                        if (parent.getParent().getDeptId().equalsIgnoreCase(boi.getParentDeptName())) {
                                            parent.getChildList().add(boi);
                                        }
                                    }
                                }
                            }
                            expandableListAdapter.notifyDataSetChanged();
                        } else {
                            // When respFlag is false, the server's message is shown in a dialog
                            // with a single OK button.
                            Helper.getDialog(getContext(), null, resp.getRespMsg(),
                                    "OK", null, null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // With loginFlag set, pressing OK clears the saved
                                            // "hpin", finishes every activity in the task and
                                            // starts Login in a new task.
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
                        // Reached on both the success and failure paths, so the progress dialog
                        // never outlives the response.
                        searchBoiPD.dismiss();
                    }

                    @Override
                    public void onError(VolleyError volleyError, String message) {
                        // Only connection and server errors lead to a host switch. While tryCount
                        // is 0 or 1, the host is rotated and the request is sent again; once it
                        // reaches 2, the user is told to try later.
                        if (volleyError instanceof NoConnectionError || volleyError instanceof ServerError) {
                            if (tryCount >= 2) {
                                Toast.makeText(getContext(), "There is some server error. Please try after some time", Toast.LENGTH_SHORT).show();
                                tryCount = 0;
                                searchBoiPD.dismiss();
                            } else {
                                // changing the host
                                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("host",
                                        Helper.getNextHost(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("host", "https://intranet.example/CircularMS/"))).apply();
                                // The current dialog is dismissed before the retry, because the
                                // retry shows its own dialog.
                                searchBoiPD.dismiss();
                                callBOIListService();
                                tryCount++;
                            }
                        } else {
                            // Any other error, including a null volleyError, only logs when
                            // possible and shows the supplied message.
                            if (volleyError != null) {
                                Log.d(TAG, "onErrorResponse: error " + volleyError.toString());
                            }
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                            searchBoiPD.dismiss();
                        }
                    }
                });
    }

    /**
     * Two-level adapter over the list of parent/child pairs: each group is a BOIParentChild, and
     * its children are the BOIDetail entries in its child list.
     */
    private class CustomExpandableListAdapter extends BaseExpandableListAdapter {

        private LayoutInflater mInflater = null;
        private ArrayList<BOIParentChild> eLVList;

        public CustomExpandableListAdapter(Context context, ArrayList<BOIParentChild> eLVList) {
            this.eLVList = eLVList;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getGroupCount() {
            return eLVList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return eLVList.get(groupPosition).getChildList().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return eLVList.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return eLVList.get(groupPosition).getChildList().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are simply positions, and hasStableIds returns false, so ids carry no meaning
            // after the data is regrouped.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled through the ViewHolder stored in the view's tag, so findViewById
            // runs only when a row is first inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_boi_row, parent, false);
                holder = new ViewHolder();
                holder.setTextView(convertView.findViewById(R.id.tv_data));
                // Group rows are made bold once at inflation; recycled group views keep that
                // style.
                holder.getTextView().setTypeface(holder.getTextView().getTypeface(), Typeface.BOLD);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.getTextView().setText(eLVList.get(groupPosition).getParent().getDeptName());
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_boi_row, parent, false);
                holder = new ViewHolder();
                holder.setTextView(convertView.findViewById(R.id.tv_data));
                // Child rows are indented by 8 pixels on the left to set them apart from their
                // bold parent.
                holder.getTextView().setPadding(8, 0, 0, 0);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.getTextView().setText(eLVList.get(groupPosition).getChildList().get(childPosition).getDeptName());
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable, otherwise the list never delivers child clicks to the
            // listener set in onCreate.
            return true;
        }

        /**
         * Holds the row's single TextView, so that setting the text on a recycled row needs no
         * lookup.
         */
        private class ViewHolder {
            private TextView textView = null;

            public TextView getTextView() {
                return textView;
            }

            public void setTextView(TextView textView) {
                this.textView = textView;
            }
        }
    }

    /**
     * Returns the activity itself; the callbacks use it for preferences, dialogs, toasts and
     * intents.
     */
    @Override
    protected Context getContext() {
        return this;
    }
}
