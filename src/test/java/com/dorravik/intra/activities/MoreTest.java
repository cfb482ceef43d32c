/*
 * Covers the More screen and the three screens it lists: the Book of Instructions tree, the paged
 * bank policy list and the feedback form. Every test runs signed in through the @Before method.
 * List screens are read only after their "Page x of y" label or group count shows the reply has
 * arrived, because rows fill in later.
 */
package com.dorravik.intra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.dorravik.intra.R;
import com.dorravik.intra.StandInTest;
import com.dorravik.intra.pojo.BOIParentChild;
import com.dorravik.intra.pojo.PolicyDetails;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;

public class MoreTest extends StandInTest {

    @Before
    public void signInFirst() throws Exception {
        signIn();
    }

    @Test
    public void moreListsItsScreensAndEachOpens() {
        MoreHome more = start(MoreHome.class);
        ListView items = more.findViewById(R.id.lv_faq_list);
        String[] names = {"Book Of Instructions", "Bank Policies", "Feedback"};
        // Names and screens pair by index with the list rows, so row i must show names[i] and open
        // screens[i].
        Class<?>[] screens = {BookOfInstructionsList.class, BankPolicyList.class, Feedback.class};
        assertEquals(names.length, items.getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], items.getItemAtPosition(i).toString());
            tapRow(items, i);
            assertEquals(screens[i].getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void bookOfInstructionsShowsParentsWithTheirChildrenAndAChildsPages() {
        BookOfInstructionsList boi = start(BookOfInstructionsList.class);
        ExpandableListView entries = boi.findViewById(R.id.elv_boi_list);
        // The group count reaches two only after the reply loads; reading it earlier would see an
        // empty adapter.
        waitUntil(() -> entries.getExpandableListAdapter().getGroupCount() == 2);
        BOIParentChild advances = (BOIParentChild) entries.getExpandableListAdapter().getGroup(1);
        assertEquals("Advances", advances.getParent().getDeptName());
        assertEquals(2, advances.getChildList().size());

        entries.expandGroup(1);
        // Flat positions count visible rows: 0 is the first group and 1 is Advances, and with only
        // Advances expanded, 2 is its first child.
        tapRow(entries, 2); // Advances > Retail loans
        ShowBookOfInstructions shown = startNext(boi, ShowBookOfInstructions.class);
        waitForText(shown, R.id.tv_boi_info, "Page 1 of 3");
        tap(shown.findViewById(R.id.bt_rec_next));
        waitForText(shown, R.id.tv_boi_info, "Page 2 of 3");
        goToPage(shown, "3");
        waitForText(shown, R.id.tv_boi_info, "Page 3 of 3");
        tap(shown.findViewById(R.id.bt_rec_first));
        waitForText(shown, R.id.tv_boi_info, "Page 1 of 3");
    }

    @Test
    public void bankPoliciesPageThroughAndAPolicyShowsItsPages() {
        BankPolicyList policies = start(BankPolicyList.class);
        ListView rows = policies.findViewById(R.id.lv_policy_list);
        waitForText(policies, R.id.tv_policy_list_info, "Page 1 of 2");
        tap(policies.findViewById(R.id.bt_rec_last));
        waitForText(policies, R.id.tv_policy_list_info, "Page 2 of 2");
        // Page 2 starts with a different policy, so the row content proves the page changed and
        // not just the label.
        assertEquals("Outsourcing policy", ((PolicyDetails) rows.getItemAtPosition(0)).getDocumentName());
        tap(policies.findViewById(R.id.bt_rec_prev));
        waitForText(policies, R.id.tv_policy_list_info, "Page 1 of 2");
        tap(policies.findViewById(R.id.bt_rec_next));
        waitForText(policies, R.id.tv_policy_list_info, "Page 2 of 2");
        tap(policies.findViewById(R.id.bt_rec_first));
        waitForText(policies, R.id.tv_policy_list_info, "Page 1 of 2");
        goToPage(policies, "2");
        waitForText(policies, R.id.tv_policy_list_info, "Page 2 of 2");

        // Row indices count within the page shown, so row 1 here is the second policy on page 2.
        tapRow(rows, 1); // Business continuity policy
        ShowBankPolicy shown = startNext(policies, ShowBankPolicy.class);
        waitForText(shown, R.id.tv_policy_info, "Page 1 of 2");
        tap(shown.findViewById(R.id.bt_rec_last));
        waitForText(shown, R.id.tv_policy_info, "Page 2 of 2");
    }

    @Test
    public void feedbackChecksItsTextThenTheServerKeepsIt() {
        Feedback feedback = start(Feedback.class);
        TextInputLayout text = feedback.findViewById(R.id.til_feedback);
        tap(feedback.findViewById(R.id.bt_submit_feedback));
        // An empty text is refused with the blank-field error before any request.
        assertEquals(feedback.getString(R.string.blank_field_error), text.getError());
        text.getEditText().setText("Great app!");
        tap(feedback.findViewById(R.id.bt_submit_feedback));
        // "!" is not in the allowed set, so the whole text is refused.
        assertEquals("Allowed characters are alphabets, numbers, space, comma, period and ()", text.getError());

        text.getEditText().setText("The offline section is very useful.");
        tap(feedback.findViewById(R.id.bt_submit_feedback));
        assertEquals("Thank you for your feedback.", waitForDialogMessage());
        // The first recorded submitFeedback.ashx request carries the accepted text in its
        // "feedback" field.
        assertEquals("The offline section is very useful.", server.submitted("submitFeedback.ashx").get(0).get("feedback").getAsString());
        tapButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the thank-you dialog closes the feedback screen.
        assertTrue(feedback.isFinishing());
    }
}
