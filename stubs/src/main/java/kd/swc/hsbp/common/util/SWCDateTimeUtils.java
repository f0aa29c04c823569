// Stand-in of the platform's SWCDateTimeUtils.
package kd.swc.hsbp.common.util;

import java.util.Date;

public class SWCDateTimeUtils {
    /**
     * Milliseconds from start to end.
     */
    public static long dateDiff(Date start, Date end) {
        return end.getTime() - start.getTime();
    }
}
