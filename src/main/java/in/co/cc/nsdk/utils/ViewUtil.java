package in.co.cc.nsdk.utils;

import android.app.Activity;

public class ViewUtil {

    /**
     * The id of the resource of that name and type in the activity's package, or 0.
     */
    public static int getResId(Activity activity, String name, String type) {
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }
}
