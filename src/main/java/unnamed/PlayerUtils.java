package unnamed;

import android.os.Build;

public class PlayerUtils {
    /** Expanded notification views (Notification.bigContentView) came with API 16. */
    public static boolean supportsBigNotification() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /** RemoteControlClient came with API 14. */
    public static boolean supportsLockScreenControls() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
