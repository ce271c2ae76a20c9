/*
 * Keeps one lazily created, app-wide list of activities that finishAll closes together. There is
 * no add method here: getActivities hands out the list itself, so callers add and remove entries
 * through it. Nothing is synchronized.
 */
package app.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityStack {

    private static ActivityStack instance;

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    private List activities;

    private ActivityStack() {
        activities = new ArrayList();
    }

    /**
     * Each non-null entry is finished, and a failure is printed before the loop moves on. Entries
     * stay in the list afterwards.
     */
    public void finishAll() {
        for (Iterator iter = activities.iterator(); iter.hasNext();) {
            Activity activity = (Activity) iter.next();

            if (activity != null) {
                try {
                    activity.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public List getActivities() {
        return activities;
    }

}
