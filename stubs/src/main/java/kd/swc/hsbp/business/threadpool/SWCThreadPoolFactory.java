// Stand-in of the platform's SWCThreadPoolFactory: one shared pool of daemon threads.
package kd.swc.hsbp.business.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SWCThreadPoolFactory {
    private static final ExecutorService ATT_INTEGRATE_POOL = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "attintegrate");
        thread.setDaemon(true);
        return thread;
    });

    public static ExecutorService getAttIntegrateThreadPool() {
        return ATT_INTEGRATE_POOL;
    }
}
