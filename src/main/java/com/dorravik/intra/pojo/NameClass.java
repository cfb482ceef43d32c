/*
 * Pairs a display name for an activity with its fully qualified class name, and resolves that name
 * to a Class by reflection when asked.
 */
package com.dorravik.intra.pojo;

/**
 * This is a class object to store Activity Name Object
 */

public class NameClass {
    private static final String TAG = "NameClass";
    private String activityClassName = null;
    private String activityName = null;

    public NameClass(String name, String className){
        activityName = name;
        activityClassName = className;
    }

    public String getActivityClassName() {
        return activityClassName;
    }

    public void setActivityClassName(String activityClassName) {
        this.activityClassName = activityClassName;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public Class<?> getActivityClass(){
        Class activityClass = null;
        try {
            // When no class with this name can be found, the stack trace is printed and null is
            // returned, so callers must check the result.
            activityClass = Class.forName(getActivityClassName());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return activityClass;
    }

    @Override
    public String toString() {
        // Returns the display name, so anything that shows this object as text shows that name.
        return getActivityName();
    }
}
