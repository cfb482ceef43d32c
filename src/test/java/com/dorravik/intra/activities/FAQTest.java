/*
 * Exercises the FAQ screens against the server after signing in. Searches on the Finacle screen
 * are checked for result counts, a highlighted match in each question, and answers that open and
 * close on tap. Short or empty terms first show a confirmation dialog. The Aadhar screen is
 * checked to search its own set, and the add-FAQ screen to validate the question locally before
 * the server stores the submission.
 */
package com.dorravik.intra.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorravik.intra.R;
import com.dorravik.intra.StandInTest;
import com.dorravik.intra.pojo.FAQDetails;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FAQTest extends StandInTest {

    @Before
    public void signInFirst() throws Exception {
        signIn();
    }

    /**
     * Results arrive asynchronously, so callers wait on the list's count after this returns.
     */
    private static ListView search(Activity faq, String term) {
        ((TextInputLayout) faq.findViewById(R.id.wrapper_search_term)).getEditText().setText(term);
        tap(faq.findViewById(R.id.bt_search));
        return faq.findViewById(R.id.lv_search_result);
    }

    private static String question(ListView results, int position) {
        return ((FAQDetails) results.getItemAtPosition(position)).getQuestion();
    }

    @Test
    public void finacleSearchHighlightsTheTermAndATapOpensTheAnswer() {
        FAQFinacle faq = start(FAQFinacle.class);
        ListView results = search(faq, "Password");
        waitUntil(() -> results.getCount() == 1);
        // The screen reports the result count in a toast.
        assertEquals("Found 1 results.", ShadowToast.getTextOfLatestToast());
        View row = results.getAdapter().getView(0, null, results);
        Spanned shown = (Spanned) ((TextView) row.findViewById(R.id.tv_question)).getText();
        // One background span covers "password" as written in the question, although the term was
        // typed as "Password", so matching ignores case.
        BackgroundColorSpan[] marks = shown.getSpans(0, shown.length(), BackgroundColorSpan.class);
        assertEquals(1, marks.length);
        assertEquals("password", shown.subSequence(shown.getSpanStart(marks[0]), shown.getSpanEnd(marks[0])).toString());
        // Answers start hidden.
        assertEquals(View.GONE, row.findViewById(R.id.tv_answer).getVisibility());

        tapRow(results, 0);
        // A fresh view is taken after each tap so that it reflects the item's current state. A
        // second tap hides the answer again.
        row = results.getAdapter().getView(0, null, results);
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_answer).getVisibility());
        tapRow(results, 0);
        row = results.getAdapter().getView(0, null, results);
        assertEquals(View.GONE, row.findViewById(R.id.tv_answer).getVisibility());
    }

    @Test
    public void aShortTermAsksFirstAndContinueSearchesWithIt() {
        FAQFinacle faq = start(FAQFinacle.class);
        ListView results = search(faq, "lien");
        // With a term as short as "lien", the dialog appears and no search runs until it is
        // answered.
        assertTrue(messageOf(latestDialog()).startsWith("Not using any search term will result in retrieving all the FAQ"));
        tapButton(DialogInterface.BUTTON_NEGATIVE); // Continue
        waitUntil(() -> results.getCount() == 1);
        assertEquals("How do I mark a lien on a deposit account", question(results, 0));

        // An empty term also asks first, and continuing lists all six Finacle FAQs.
        search(faq, "");
        tapButton(DialogInterface.BUTTON_NEGATIVE);
        waitUntil(() -> results.getCount() == 6);
    }

    @Test
    public void aLongTermIsSentAsItsLettersOnly() {
        FAQFinacle faq = start(FAQFinacle.class);
        // The hyphen does not stop a match on a question that says "term deposit".
        ListView results = search(faq, "Term-Deposit");
        waitUntil(() -> results.getCount() == 1);
        assertEquals("How do I close a term deposit before maturity", question(results, 0));
    }

    @Test
    public void aadharSearchesItsOwnFaqs() {
        FAQAadhar faq = start(FAQAadhar.class);
        ListView results = search(faq, "consent");
        // Two matches are returned, in this order.
        waitUntil(() -> results.getCount() == 2);
        assertEquals("How do I seed Aadhar in a deposit account", question(results, 0));
        assertEquals("How do I correct a wrong Aadhar seeding", question(results, 1));
    }

    @Test
    public void addFaqChecksTheQuestionThenTheServerKeepsIt() {
        FAQFinacle faq = start(FAQFinacle.class);
        // The toolbar menu item opens the add-FAQ screen.
        shadowOf(faq).clickMenuItem(R.id.action_faq_crowdsource);
        FAQCrowdSource add = startNext(faq, FAQCrowdSource.class);
        TextInputLayout question = add.findViewById(R.id.til_faq_question);
        TextInputLayout answer = add.findViewById(R.id.til_faq_answer);

        tap(add.findViewById(R.id.bt_submit_faq));
        // An empty question is refused with the blank-field message.
        assertEquals(add.getString(R.string.blank_field_error), question.getError());
        question.getEditText().setText("What is a CIF?");
        tap(add.findViewById(R.id.bt_submit_faq));
        // The question mark is outside the allowed characters, so this question is refused.
        assertEquals("Allowed characters are alphabets, numbers, space, comma, period and ()", question.getError());

        question.getEditText().setText("How do I freeze an account");
        answer.getEditText().setText("Use the freeze menu, with the reason.");
        tap(add.findViewById(R.id.bt_submit_faq));
        assertEquals("Thank you. Your FAQ has been submitted for review.", waitForDialogMessage());
        // submitted lists what the server received for a handler. Index 0 is this submission, with
        // the signed-in employee as submitter.
        JsonObject kept = server.submitted("submitFAQ.ashx").get(0);
        assertEquals("How do I freeze an account", kept.get("question").getAsString());
        assertEquals("Use the freeze menu, with the reason.", kept.get("answer").getAsString());
        assertEquals(EMPLOYEE, kept.get("submittedBy").getAsString());

        // OK on the thank-you dialog closes the add-FAQ screen.
        tapButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(add.isFinishing());
    }
}
