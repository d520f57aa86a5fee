/*
 * Reports whether the device has a connected active network, and shows an error message on the
 * activity when it does not.
 */
package solutions.rii.bootstrap.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import solutions.rii.bootstrap.R;

public class CheckInternetConnection {

    public static boolean isConnect(Activity activity) {
        boolean result = true;
        ConnectivityManager myConnMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo myNetworkInfo = myConnMgr.getActiveNetworkInfo();
        // A null active network, such as when no network is available, counts as not connected, so
        // the method shows the error and returns false.
        if (myNetworkInfo != null && myNetworkInfo.isConnected()) {
            result = true;
        } else {
            Toaster.showError(activity, activity.getString(R.string.please_connect_to_the_internet));
            result = false;
        }
        return result;
    }
}
