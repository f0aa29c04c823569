// Stand-in of the host platform's TX: a transaction on a connection bound to the thread.
package kd.bos.db.tx;

import java.sql.Connection;

import kd.swc.hsbp.common.util.SWCDbUtil;

public class TX {
    static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle(SWCDbUtil.open(), CURRENT.get());
        CURRENT.set(handle);
        return handle;
    }

    /**
     * The connection of the thread's open transaction, or null.
     */
    public static Connection current() {
        TXHandle handle = CURRENT.get();
        return handle == null ? null : handle.connection;
    }
}
