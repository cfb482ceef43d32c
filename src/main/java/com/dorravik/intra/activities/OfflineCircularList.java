/*
 * Lists circulars stored in the local database through DataBaseHandler so they can be read without
 * a connection. Tapping one opens a detail dialog with three choices: Show opens ShowCircular in
 * offline mode, OK closes the dialog, and Delete removes the circular. Deleting drops the database
 * record and the circular's per-page files from app storage, then reloads the list or closes the
 * screen when nothing remains. getOfflineCircularList rebuilds cirList in place from the database
 * each time, so the adapter bound to that list sees every change.
 */
package com.dorravik.intra.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.dorravik.intra.R;
import com.dorravik.intra.adapters.CircularListAdapter;
import com.dorravik.intra.connectors.DataBaseHandler;
import com.dorravik.intra.pojo.CircularDetails;
import com.dorravik.intra.utils.BaseActivity;
import com.google.android.material.textfield.TextInputLayout;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

public class OfflineCircularList extends BaseActivity {
    private static final String TAG = "OfflineCircularList";

    private ListView lvCircularList = null;

    private CircularListAdapter adapterCircularList = null;

    /**
     * Shared with the adapter. getOfflineCircularList clears and refills it rather than replacing
     * it, so the ListView keeps showing this list.
     */
    private ArrayList<CircularDetails> cirList = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected Context getContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_circular_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setSubtitle("Offline Circular List");

        DataBaseHandler db = new DataBaseHandler(getContext());
        // finish() does not return from onCreate, so the setup below still runs before the
        // activity closes.
        if (db.getNumOfSavedCirculars() <= 0) {
            Toast.makeText(getContext(), "There are no circulars available for offline viewing.", Toast.LENGTH_SHORT).show();
            finish();
        }

        lvCircularList = findViewById(R.id.lv_circular_list);
        adapterCircularList = new CircularListAdapter(getContext(), cirList);
        lvCircularList.setAdapter(adapterCircularList);

        lvCircularList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                final CircularDetails circularDetailBean = (CircularDetails) adapterView.getItemAtPosition(i);

                View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_circular_detail, null);

                TextInputLayout tilCircularNum = dialogView.findViewById(R.id.til_cir_num);
                TextInputLayout tilCircularDate = dialogView.findViewById(R.id.til_cir_dt);
                TextInputLayout tilIssueDept = dialogView.findViewById(R.id.til_issue_dept);
                TextInputLayout tilSubFileNum = dialogView.findViewById(R.id.til_sub_file_num);
                TextInputLayout tilSubject = dialogView.findViewById(R.id.til_subject);

                // TextUtils.isEmpty counts both null and "" as empty, hiding the field in either
                // case.
                if (!TextUtils.isEmpty(circularDetailBean.getCircularNumber())) {
                    tilCircularNum.getEditText().setText(circularDetailBean.getCircularNumber());
                } else {
                    tilCircularNum.setVisibility(View.GONE);
                }

                // The number field is hidden in every case; the number is still shown as the
                // dialog title.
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

                // The sub-file field is likewise hidden regardless of the branch above.
                tilSubFileNum.setVisibility(View.GONE);

                if (!TextUtils.isEmpty(circularDetailBean.getSubject())) {
                    tilSubject.getEditText().setText(circularDetailBean.getSubject());
                } else {
                    tilSubject.setVisibility(View.GONE);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle);
                builder.setTitle(circularDetailBean.getCircularNumber());
                builder.setView(dialogView);
                builder.setPositiveButton("Show", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        Intent showCirIntent = new Intent(getContext(), ShowCircular.class);
                        showCirIntent.putExtra("ref_number", circularDetailBean.getReferenceNum());
                        // ShowCircular gets the offline flag and the stored page count, the same
                        // string that deleteFile4rmIS parses to find the page files.
                        showCirIntent.putExtra("is_offline", true);
                        showCirIntent.putExtra("tot_page", circularDetailBean.getTotalPages());
                        showCirIntent.putExtra("circularDetailBean", circularDetailBean);
                        startActivity(showCirIntent);
                    }
                });

                builder.setNegativeButton("OK", null);
                // Order: the database record goes first, then the page files, then the remaining
                // count is checked. The list is reloaded whether or not the activity is closing.
                builder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DataBaseHandler dbHandler = new DataBaseHandler(getContext());
                        dbHandler.deleteCircular(circularDetailBean);
                        deleteFile4rmIS(circularDetailBean);
                        if (dbHandler.getNumOfSavedCirculars() <= 0) {
                            Toast.makeText(getContext(), "There are no circulars available for offline viewing.", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                        getOfflineCircularList(getContext());
                    }
                });

                final AlertDialog circularDialog = builder.create();
                circularDialog.show();

                // getButton is called only after show(), because the dialog's buttons are created
                // when it is shown.
                Button btDelete = circularDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                btDelete.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_delete_accent, null), null, null, null);
                btDelete.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // The button carries an icon, so a long press shows its name. Returning
                        // true consumes the long press, so the delete click does not also fire.
                        Toast.makeText(getContext(), "Delete", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });
            }
        });

        getOfflineCircularList(getContext());
    }

    /**
     * Reads all saved circulars from a fresh DataBaseHandler and swaps them into cirList, then
     * notifies the adapter.
     */
    private void getOfflineCircularList(Context context) {
        DataBaseHandler dbHandler = new DataBaseHandler(context);
        cirList.clear();
        cirList.addAll(dbHandler.getAllCirculars());
        adapterCircularList.notifyDataSetChanged();
    }

    /**
     * Removes the page files from the app's private files directory. Each name is
     * "<ref>_<i>_<total>" for i from 1 to total, so ref "R7" with total "3" deletes R7_1_3, R7_2_3
     * and R7_3_3. A total of "0" deletes nothing, and a non-numeric total throws
     * NumberFormatException.
     */
    private void deleteFile4rmIS(CircularDetails circularDetailBean) {
        String refNumber = circularDetailBean.getReferenceNum();
        int totPages = Integer.parseInt(circularDetailBean.getTotalPages());

        for (int i = 1; i <= totPages; i++) {
            // Context.deleteFile returns false for a file that does not exist instead of throwing,
            // so missing pages do not stop the loop.
            deleteFile(refNumber + "_" + i + "_" + circularDetailBean.getTotalPages());
        }
    }
}
