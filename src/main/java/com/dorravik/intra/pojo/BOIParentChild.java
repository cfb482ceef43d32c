/*
 * Groups one BOIDetail as a parent together with a list of child BOIDetail entries.
 */
package com.dorravik.intra.pojo;

import java.util.ArrayList;

public class BOIParentChild {
    private BOIDetail parent = null;
    private ArrayList<BOIDetail> childList = null;

    /**
     * Leaves both the parent and the child list null.
     */
    public BOIParentChild() {
    }

    public BOIParentChild(BOIDetail detail){
        parent = detail;
        // Starts with an empty child list so children can be added straight away.
        childList = new ArrayList<BOIDetail>();
    }

    public BOIDetail getParent() {
        return parent;
    }

    public void setParent(BOIDetail parent) {
        this.parent = parent;
    }

    public ArrayList<BOIDetail> getChildList() {
        return childList;
    }

    public void setChildList(ArrayList<BOIDetail> childList) {
        this.childList = childList;
    }
}
