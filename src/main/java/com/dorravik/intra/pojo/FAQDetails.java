package com.dorravik.intra.pojo;

/**
 * A question with its answer; ansOpen tells whether the list shows the answer.
 */
public class FAQDetails {
    private String question = null;
    private String answer = null;
    /**
     * View state, not content: it starts closed, and a tap on the row flips it, as FAQTest checks.
     */
    private boolean ansOpen = false;

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }

    public boolean isAnsOpen() {
        return ansOpen;
    }

    public void setAnsOpen(boolean ansOpen) {
        this.ansOpen = ansOpen;
    }
}
