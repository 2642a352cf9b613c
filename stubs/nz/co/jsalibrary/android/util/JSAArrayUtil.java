// Stand-in for the jsalibrary's JSAArrayUtil (the jsalibrary is not served).
package nz.co.jsalibrary.android.util;

import java.util.Collection;

public final class JSAArrayUtil {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
