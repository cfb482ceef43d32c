/*
 * Holds one server response as Gson fills it in, matching JSON keys to these field names;
 * different server calls fill different subsets of the fields. Because the class has a no-argument
 * constructor, Gson keeps the initial values for keys missing from the JSON, so an absent key
 * leaves lists and strings null, respFlag and loginFlag false, and activeFlag true.
 * CircularDownloadHelper reads respFlag, respMsg and cirData, taking cirData as a Base64-encoded
 * page image.
 */
package com.dorravik.intra.pojo;

import java.util.ArrayList;

/**
 * This class acts as a server response bean.
 * data parameter is of type Object.
 */

public class ResponseBean {
    /**
     * Declared as Object, so Gson fills it with its generic types: maps for JSON objects, lists
     * for arrays and Double for numbers.
     */
    private Object data = null;
    private String myName = null;
    private String respMsg = null;
    private String boiData = null;
    /**
     * Base64-encoded image data for one circular page, decoded into a bitmap by
     * CircularDownloadHelper.
     */
    private String cirData = null;
    /**
     * The count fields are kept as strings as received; callers must parse them and handle text
     * that is not a number.
     */
    private String cirTCount = null; //circular total count
    private String cirMCount = null;
    private String boiPageCount = null; //Page count for boi
    private String cirListCount = null; //circulars list count
    private String cirPageCount = null; //circular page count
    /**
     * Starts false, so a response without this key is treated as a failure.
     */
    private boolean respFlag = false; //response flag
    /**
     * Starts true, unlike the other flags, so a response without this key reads as active.
     */
    private boolean activeFlag = true;
    /**
     * Starts false, so a response without this key reads as not logged in.
     */
    private boolean loginFlag = false; //login flag
    /**
     * A single circular's details, separate from the list held in circularList.
     */
    private CircularDetails circularDetails = null;
    private ArrayList<CircularDetails> circularList = null;
    private ArrayList<PolicyDetails> policyList = null;
    private ArrayList<BOIDetail> boiList = null;
    private ArrayList<IdValue> departmentList = null;
    private ArrayList<FAQDetails> faqList = null;

    public CircularDetails getCircularDetails() {
        return circularDetails;
    }

    public void setCircularDetails(CircularDetails circularDetails) {
        this.circularDetails = circularDetails;
    }

    public ArrayList<BOIDetail> getBoiList() {
        return boiList;
    }

    public void setBoiList(ArrayList<BOIDetail> boiList) {
        this.boiList = boiList;
    }

    public String getBoiData() {
        return boiData;
    }

    public void setBoiData(String boiData) {
        this.boiData = boiData;
    }

    public String getBoiPageCount() {
        return boiPageCount;
    }

    public void setBoiPageCount(String boiPageCount) {
        this.boiPageCount = boiPageCount;
    }

    public boolean getLoginFlag() {
        return loginFlag;
    }

    public void setLoginFlag(boolean loginFlag) {
        this.loginFlag = loginFlag;
    }

    public ArrayList<FAQDetails> getFaqList() {
        return faqList;
    }

    public String getCirTCount() {
        return cirTCount;
    }

    public void setCirTCount(String cirTCount) {
        this.cirTCount = cirTCount;
    }

    public String getCirMCount() {
        return cirMCount;
    }

    public void setCirMCount(String cirMCount) {
        this.cirMCount = cirMCount;
    }

    public boolean getActiveFlag() {
        return activeFlag;
    }

    public void setActiveFlag(boolean activeFlag) {
        this.activeFlag = activeFlag;
    }

    public void setFaqList(ArrayList<FAQDetails> faqList) {
        this.faqList = faqList;
    }

    public String getMyName() {
        return myName;
    }

    public void setMyName(String myName) {
        this.myName = myName;
    }

    public ArrayList<IdValue> getDepartmentList() {
        return departmentList;
    }

    public void setDepartmentList(ArrayList<IdValue> departmentList) {
        this.departmentList = departmentList;
    }

    public String getCirPageCount() {
        return cirPageCount;
    }

    public void setCirPageCount(String cirPageCount) {
        this.cirPageCount = cirPageCount;
    }

    public String getCirListCount() {
        return cirListCount;
    }

    public void setCirListCount(String cirListCount) {
        this.cirListCount = cirListCount;
    }

    public String getCirData() {
        return cirData;
    }

    public void setCirData(String cirData) {
        this.cirData = cirData;
    }

    public ArrayList<CircularDetails> getCircularList() {
        return circularList;
    }

    public void setCircularList(ArrayList<CircularDetails> circularList) {
        this.circularList = circularList;
    }

    public boolean getRespFlag() {
        return respFlag;
    }

    public void setRespFlag(boolean respFlag) {
        this.respFlag = respFlag;
    }

    public String getRespMsg() {
        return respMsg;
    }

    public void setRespMsg(String respMsg) {
        this.respMsg = respMsg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public ArrayList<PolicyDetails> getPolicyList() {
        return policyList;
    }

    public void setPolicyList(ArrayList<PolicyDetails> policyList) {
        this.policyList = policyList;
    }
}
