/*
 * Package helpers: one asks the package manager whether a package is installed, the other opens
 * its Play Store page.
 */
package in.co.cc.nsdk.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class GeneralUtil {

    public static boolean appInstalledOrNot(Activity activity, String packageName) {
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openGameInPlayStore(Activity activity, String packageName) {
        // This needs an app that handles market: links, or startActivity throws
        // ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }
}
