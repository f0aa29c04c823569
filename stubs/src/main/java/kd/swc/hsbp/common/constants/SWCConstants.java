// Stand-in of the platform's SWCConstants.
package kd.swc.hsbp.common.constants;

public class SWCConstants {
    /**
     * The database route of the salary cloud; the stand-in has one database.
     */
    public static final String SWC_ROUETE = "swc";
}
