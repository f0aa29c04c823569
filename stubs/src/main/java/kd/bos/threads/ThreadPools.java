// Stand-in of the host platform's ThreadPools: each task gets a thread of its own.
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String poolName, Runnable task) {
        new Thread(task, poolName).start();
    }
}
