/* Stand-in for the outside library com.vmware.vcloud.common.threading (maker's threading helpers): ThreadUtils. */
package com.vmware.vcloud.common.threading;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread pool factory.
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * @return a pool of exactly size daemon threads named {@code <name>-<n>}, with an unbounded
     *         queue
     */
    public static ThreadPoolExecutor newThreadPool(final String name, int size) {
        ThreadFactory factory = new ThreadFactory() {
            private final AtomicInteger _count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name + "-" + _count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
        return new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), factory);
    }
}
