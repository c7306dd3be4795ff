/*
 * Stand-in for the support library's ActivityCompat (com.android.support:support-compat, which no
 * reachable registry serves): hands the request to the platform's Activity.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Always the platform call; the library answers from checkSelfPermission below API 23.
        activity.requestPermissions(permissions, requestCode);
    }
}
