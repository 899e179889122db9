/*
 * Keeps a static list of activities that callers register and unregister, and answers whether an
 * activity with a given simple class name is in it. Nothing here removes an entry on its own, so
 * an activity stays referenced until removeActivity is called with it.
 */
package life.z_turn.app.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录当前存活的Activity
 */
public class ActivityCollector {

    private static List<Activity> sActivities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        sActivities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        sActivities.remove(activity);
    }

    /**
     * @param simpleName Activity的类名，即getClass().getSimpleName()
     * @return true 如果有这个类的Activity存活
     */
    public static boolean containsActivity(String simpleName) {
        for (Activity activity : sActivities) {
            // Matches on the simple name only, so classes with the same simple name in different
            // packages are not told apart.
            if (activity.getClass().getSimpleName().equals(simpleName))
                return true;
        }
        return false;
    }
}
