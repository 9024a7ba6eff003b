/*
 * Runs tasks one at a time on a single shared worker thread, in the order they were queued. The
 * lazily created instance wraps execute, interruptThread and shutDownNow and also hands out its
 * executor. While a task runs, the inner executor keeps the task-to-thread entry that
 * interruptThread uses to interrupt it.
 */
package net.calrora.client.utils.threadpool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SingleThreadPoolManager {


    private final BlockingQueue<Runnable> mWorkQueue = new LinkedBlockingQueue<Runnable>();

    private final MyThreadPoolExecutor mThreadPool = new MyThreadPoolExecutor();

    // Sets the amount of time a thread can be idle before it is terminated
    private static final long KEEP_ALIVE_TIME = 1;
    
    // Sets the Time Unit to seconds
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    
    private static final int CORE_POOL_SIZE = 1;

    /**
     * Equal to the core size of 1, so a second task waits until the first returns, however long
     * that takes.
     */
    private static final int MAXIMUM_POOL_SIZE = 1;
    
    private static SingleThreadPoolManager sInstance = null;

    private SingleThreadPoolManager()
    {
    }
    
    public static SingleThreadPoolManager getInstance() {
        synchronized(SingleThreadPoolManager.class) {
            if ( sInstance == null ) {
                sInstance = new SingleThreadPoolManager();
            }
        }
        return sInstance;
    }
    
    /**
     * Returns the thread pool executor
     */
    public ThreadPoolExecutor getThreadPoolExecutor() {
        // A task given to submit() on this executor is wrapped first, so the map's key is the
        // wrapper and interruptThread with the caller's object finds nothing.
        return mThreadPool;
    }
    
    /**
     * Stop a thread
     */
    public void interruptThread(Runnable r) throws Exception {
        mThreadPool.interruptThread(r);
    }
    
    /**
     * Shutdown all threads
     */
    public void shutDownNow() {
        mThreadPool.shutdownNow();
    }
    
    
    class MyThreadPoolExecutor extends ThreadPoolExecutor {

        private final Map<Runnable, Thread> executingThreads;

        
        public MyThreadPoolExecutor() {

             super(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mWorkQueue);
             // Only one task runs at a time, so the map holds at most one entry.
             executingThreads = new HashMap<Runnable, Thread>(MAXIMUM_POOL_SIZE);
        }


        public synchronized void interruptThread(Runnable r) {
            Thread t = executingThreads.remove(r);
            if (t != null) {
                t.interrupt();
            }
        }
        
        @Override
        protected synchronized void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            executingThreads.put(r, t);
        }

        /**
         * afterExecute runs on the worker after the task returns or throws, so the entry is
         * cleared for failing tasks too.
         */
        @Override
        protected synchronized void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            executingThreads.remove(r);
        }

        @Override
        public synchronized List<Runnable> shutdownNow() {
            List<Runnable> runnables = super.shutdownNow();
            for (Thread t : executingThreads.values()) {
                t.interrupt();
            }
            return runnables;
        }
    }
    
    public void execute( Runnable runnable )
    {
        mThreadPool.execute(runnable);
    }
}
