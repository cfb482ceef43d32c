/*
 * Holds one circular's listing fields as plain strings, with a getter and a setter for each. Every
 * field starts as null, and nothing here checks or converts a value, so a missing field stays
 * null. Being Serializable, a whole object can be put into an Intent extra or a Bundle.
 */
package com.dorravik.intra.pojo;

import java.io.Serializable;

/**
 * A circular or master circular as the server lists it; the fields are DataBaseHandler's columns.
 */
public class CircularDetails implements Serializable {
    /**
     * Kept as text. Nothing here parses it, so ordering or comparing dates is left to the caller.
     */
    private String circularDate = null;
    private String circularNumber = null;
    private String issuingDeptCode = null;
    private String issuingDeptName = null;
    private String subFileNumber = null;
    private String location = null;
    private String subject = null;
    private String referenceNum = null;
    /**
     * A string rather than a number, so whoever needs a page count must parse it, and it may be
     * null.
     */
    private String totalPages = null;

    public String getCircularDate() {
        return circularDate;
    }

    public void setCircularDate(String circularDate) {
        this.circularDate = circularDate;
    }

    public String getCircularNumber() {
        return circularNumber;
    }

    public void setCircularNumber(String circularNumber) {
        this.circularNumber = circularNumber;
    }

    public String getIssuingDeptCode() {
        return issuingDeptCode;
    }

    public void setIssuingDeptCode(String issuingDeptCode) {
        this.issuingDeptCode = issuingDeptCode;
    }

    public String getIssuingDeptName() {
        return issuingDeptName;
    }

    public void setIssuingDeptName(String issuingDeptName) {
        this.issuingDeptName = issuingDeptName;
    }

    public String getSubFileNumber() {
        return subFileNumber;
    }

    public void setSubFileNumber(String subFileNumber) {
        this.subFileNumber = subFileNumber;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getReferenceNum() {
        return referenceNum;
    }

    public void setReferenceNum(String referenceNum) {
        this.referenceNum = referenceNum;
    }

    public String getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(String totalPages) {
        this.totalPages = totalPages;
    }
}
