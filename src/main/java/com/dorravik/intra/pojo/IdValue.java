package com.dorravik.intra.pojo;

/**
 * An id with the text shown for it (a department in the search spinner).
 */
public class IdValue {
    private String id = null;
    private String value = null;

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns value, so an adapter that shows toString() displays the text rather than the object.
     */
    @Override
    public String toString() {
        return value;
    }
}
