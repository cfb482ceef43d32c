package com.dorravik.intra.pojo;

import java.io.Serializable;

/**
 * An entry of the Book of Instructions. A top-level entry has parentDeptName "0";
 * an entry under it has its parent's deptId there, and its own deptId is its document id.
 */
public class BOIDetail implements Serializable {
    private String deptId = null;
    private String deptName = null;
    /**
     * Compare with "0" to find top-level entries; otherwise this holds the parent's deptId, not a
     * name.
     */
    private String parentDeptName = null;

    public String getDeptId() {
        return deptId;
    }

    public String getDeptName() {
        return deptName;
    }

    public String getParentDeptName() {
        return parentDeptName;
    }
}
