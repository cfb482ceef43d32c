/*
 * Checks the circular search screen against the server's circulars. The department spinner fills,
 * and bad day and month values are refused before any request is sent. Searches by department,
 * date parts, number and subject each list the one matching circular. Each test signs in first and
 * opens a fresh search screen.
 */
package com.dorravik.intra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.Spinner;

import com.dorravik.intra.R;
import com.dorravik.intra.StandInTest;
import com.dorravik.intra.pojo.CircularDetails;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;

public class CircularSearchTest extends StandInTest {

    private CircularSearch search;

    @Before
    public void openSearch() throws Exception {
        signIn();
        search = start(CircularSearch.class);
    }

    private TextInputLayout field(int id) {
        return search.findViewById(id);
    }

    private void fill(String date, String month, String year, String number) {
        field(R.id.til_cir_date).getEditText().setText(date);
        field(R.id.til_cir_month).getEditText().setText(month);
        field(R.id.til_cir_year).getEditText().setText(year);
        field(R.id.til_cir_num).getEditText().setText(number);
    }

    /**
     * Each call taps search and opens the next ShowCircularList that the search starts. "Page 1 of
     * 1" means the results fit on one page.
     */
    private ListView searchAndList() {
        tap(search.findViewById(R.id.bt_search_circular));
        ShowCircularList list = startNext(search, ShowCircularList.class);
        waitForText(list, R.id.tv_cir_list_info, "Page 1 of 1");
        return list.findViewById(R.id.lv_circular_list);
    }

    private static CircularDetails row(ListView list, int position) {
        return (CircularDetails) list.getItemAtPosition(position);
    }

    @Test
    public void departmentsFillTheSpinnerAndSearchesListWhatMatches() {
        Spinner departments = search.findViewById(R.id.spnr_issuing_department);
        // Six entries, with All Departments at index 0.
        waitUntil(() -> departments.getAdapter().getCount() == 6);

        fill("32", "", "", "");
        tap(search.findViewById(R.id.bt_search_circular));
        assertEquals("Date cannot be more than 31", field(R.id.til_cir_date).getError());
        fill("", "13", "", "");
        tap(search.findViewById(R.id.bt_search_circular));
        assertEquals("Month cannot be more than 12", field(R.id.til_cir_month).getError());
        // Neither refused search started a screen.
        assertNull(shadowOf(search).getNextStartedActivity());

        departments.setSelection(2); // Credit
        fill("", "3", "2024", "");
        ListView found = searchAndList();
        assertEquals(1, found.getCount());
        assertEquals("CRE-2024-101", row(found, 0).getCircularNumber());

        departments.setSelection(0); // All Departments
        // fill sets all four fields, so the month 3 from the previous search is cleared here.
        fill("6", "", "2024", "");
        found = searchAndList();
        assertEquals(1, found.getCount());
        assertEquals("06-05-2024", row(found, 0).getCircularDate());

        fill("", "", "", "TRE-2024-104");
        // fill leaves the subject alone, so it is set directly. The number and subject together
        // narrow the results to one circular.
        field(R.id.til_subject).getEditText().setText("password");
        found = searchAndList();
        assertEquals(1, found.getCount());
        assertEquals("Password policy for core banking users", row(found, 0).getSubject());
    }
}
