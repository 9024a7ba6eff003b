/*
 * Keeps one shared pool of worker threads, created lazily by getInstance and fed through execute.
 * Tasks wait in an unbounded queue, so no more than four run at once and later ones start as
 * threads free up. The inner executor records which thread runs each task between beforeExecute
 * and afterExecute, letting interruptThread stop one running task.
 */
package net.calrora.client.utils.threadpool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MyThreadPoolManager {


    /**
     * Declared above mThreadPool because field initializers run in text order and the executor's
     * constructor reads this queue; moved below, it would still be null there and
     * ThreadPoolExecutor would throw NullPointerException.
     */
    private final BlockingQueue<Runnable> mWorkQueue = new LinkedBlockingQueue<Runnable>();

    private final MyThreadPoolExecutor mThreadPool = new MyThreadPoolExecutor();

    // Sets the amount of time a thread can be idle before it is terminated
    private static final long KEEP_ALIVE_TIME = 1;
    
    // Sets the Time Unit to seconds
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    
    private static final int CORE_POOL_SIZE = 4;

    private static int MAXIMUM_POOL_SIZE = 8;
    
    private static MyThreadPoolManager sInstance = null;

    private MyThreadPoolManager()
    {
    }
    
    public static MyThreadPoolManager getInstance() {
        synchronized(MyThreadPoolManager.class) {
            if ( sInstance == null ) {
                sInstance = new MyThreadPoolManager();
            }
        }
        return sInstance;
    }
    
    /**
     * The new size reaches the executor only if this call creates the instance, and it must then
     * be at least the core size of 4: getInstance(2) as the first call makes ThreadPoolExecutor
     * throw IllegalArgumentException.
     */
    public static MyThreadPoolManager getInstance(int iMaxThreadPoolSize) {
        synchronized(MyThreadPoolManager.class) {
            MAXIMUM_POOL_SIZE = iMaxThreadPoolSize;
            if ( sInstance == null ) {
                sInstance = new MyThreadPoolManager();
            }
        }
        return sInstance;
    }
    
    /**
     * Returns the thread pool executor
     */
    public ThreadPoolExecutor getThreadPoolExecutor() {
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

        /**
         * Holds an entry only while its task runs; every method that touches it after construction
         * is synchronized on the executor.
         */
        private final Map<Runnable, Thread> executingThreads;

        
        public MyThreadPoolExecutor() {

             super(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mWorkQueue);
             executingThreads = new HashMap<Runnable, Thread>(MAXIMUM_POOL_SIZE);
        }


        /**
         * Does nothing for a task that is queued or finished; interrupt only sets a flag, so the
         * task must check it to stop.
         */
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
