package unnamed;

import android.text.TextUtils;
import android.util.Log;

public class LogHelper {
    /** Logs the parts joined together. */
    public static void debug(String tag, Object... parts) {
        Log.d(tag, TextUtils.join("", parts));
    }
}
