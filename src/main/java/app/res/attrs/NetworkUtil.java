/*
 * Static Android helpers: one reports whether the device has a connected active network, the other
 * shows a short toast.
 */
package app.res.attrs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class NetworkUtil {

    //检查是否有可用的网络连接。
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, where getActiveNetworkInfo returns null, counts as unavailable.
        return info != null && info.isConnected();
    }

    public static void showMessage(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
