/*
 * Shows a fixed three-entry menu whose items pair a display label with a fully qualified activity
 * class name. Tapping an entry starts the activity that its NameClass resolves to.
 */
package com.dorravik.intra.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.dorravik.intra.R;
import com.dorravik.intra.adapters.SingleTextListAdapter;
import com.dorravik.intra.pojo.NameClass;
import com.dorravik.intra.utils.BaseActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

public class MoreHome extends BaseActivity {
    private static final String TAG = "MoreHome";

    private ListView lvMoreList = null;

    private SingleTextListAdapter adapter = null;

    /**
     * Each NameClass pairs the text shown in the row with the class name string of the activity to
     * open.
     */
    private ArrayList<NameClass> functionalityArray = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Returns the activity itself, so the item listener can build intents without referring to the
     * listener object as `this`.
     */
    @Override
    protected Context getContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_home);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setSubtitle("FAQ");

        lvMoreList = findViewById(R.id.lv_faq_list);

        if (functionalityArray.size() == 0) {
            functionalityArray.add(new NameClass("Book Of Instructions", "com.dorravik.intra.activities.BookOfInstructionsList"));
            functionalityArray.add(new NameClass("Bank Policies", "com.dorravik.intra.activities.BankPolicyList"));
            functionalityArray.add(new NameClass("Feedback", "com.dorravik.intra.activities.Feedback"));
        }

        adapter = new SingleTextListAdapter(getContext(), functionalityArray);
        lvMoreList.setAdapter(adapter);

        lvMoreList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                NameClass nameClassBean = (NameClass) adapterView.getItemAtPosition(i);
                // Entries whose getActivityClass returns null are ignored, so tapping them starts
                // nothing instead of firing an intent with no target.
                if (nameClassBean.getActivityClass() != null) {
                    startActivity(new Intent(getContext(), nameClassBean.getActivityClass()));
                }
            }
        });
    }
}
