package unnamed;

import android.app.Activity;
import android.util.Log;

/** Stand-in for the ad banner library (not the real one): shows nothing, only logs the call. */
public class banner_2 {
    public static void showBanner(Activity activity) {
        Log.i("banner", "showBanner (stand-in, no ad shown)");
    }
}
