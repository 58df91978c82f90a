/*
 * Hands out one cached thread pool, created on the first call. Synchronization makes concurrent
 * first calls get the same pool. It is never shut down here.
 */
package cn.renlario.aonicardv.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadManager {
    private static ExecutorService sThreadPool;

    public static synchronized ExecutorService getThreadPool() {
        if (sThreadPool == null)
            sThreadPool = Executors.newCachedThreadPool();
        return sThreadPool;
    }
}
