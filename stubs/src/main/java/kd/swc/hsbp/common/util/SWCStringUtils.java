// Stand-in of the platform's SWCStringUtils.
package kd.swc.hsbp.common.util;

import org.apache.commons.lang3.StringUtils;

public class SWCStringUtils {
    public static boolean equals(String a, String b) {
        return StringUtils.equals(a, b);
    }
}
