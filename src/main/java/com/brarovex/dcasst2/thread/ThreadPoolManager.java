/*
 * Provides one process-wide executor, created eagerly with the class. It has one core thread and
 * an unbounded LinkedBlockingQueue, so submitted tasks run one at a time in submission order.
 * Callers get the executor directly from getThreadPool.
 */
package com.brarovex.dcasst2.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {

    private static final int CORE_POOL_SIZE = 1;
    private static final int MAXIMUM_POOL_SIZE = 1;
    private static final int KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    private final BlockingQueue<Runnable> mWorkQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Because the queue is unbounded, the pool never grows past its core thread. The one-second
     * keep-alive does not retire that core thread.
     */
    private final ThreadPoolExecutor mThreadPool = new ThreadPoolExecutor(
    		CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME,
            KEEP_ALIVE_TIME_UNIT, mWorkQueue);
    
    private static ThreadPoolManager sInstance = new ThreadPoolManager();
    
    private ThreadPoolManager(){}

    public static ThreadPoolExecutor getThreadPool() {
    	return sInstance.mThreadPool;
    }
}
