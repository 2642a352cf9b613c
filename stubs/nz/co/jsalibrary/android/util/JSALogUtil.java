// Stand-in for the jsalibrary's JSALogUtil (the jsalibrary is not served).
package nz.co.jsalibrary.android.util;

import android.util.Log;

public final class JSALogUtil {
    /** Logs the name of the method that calls this one. */
    public static void currentMethod(String tag) {
        Log.d(tag, new Throwable().getStackTrace()[1].getMethodName());
    }
}
