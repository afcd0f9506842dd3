/*
 * Stores one Boolean or Long under a key in the private wema_sp preferences file, writing
 * asynchronously through apply().
 */
package app.res.attrs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {

    //把值保存到共享首选项wema_sp。
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("wema_sp", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        }
        // Any other value type, or null, matches neither branch, so nothing is stored.
        editor.apply();
    }
}
