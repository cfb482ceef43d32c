package com.dorravik.intra.pojo;

import java.io.Serializable;

/**
 * A bank policy as the server lists it.
 */
public class PolicyDetails implements Serializable {
    /**
     * Only read accessors; any of them may return null when the field was never set.
     */
    private String documentId = null;
    private String documentName = null;
    private String documentVerDt = null; //version date
    private String documentOwner = null; //owning department

    public String getDocumentId() {
        return documentId;
    }

    public String getDocumentName() {
        return documentName;
    }

    public String getDocumentVerDt() {
        return documentVerDt;
    }

    public String getDocumentOwner() {
        return documentOwner;
    }
}
