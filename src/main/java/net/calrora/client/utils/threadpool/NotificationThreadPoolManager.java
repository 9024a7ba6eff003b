/*
 * Holds a lazily created, shared pool of four worker threads for tasks passed to execute, with
 * extra tasks waiting in an unbounded queue. The inner executor maps each running task to its
 * thread from beforeExecute to afterExecute, so interruptThread can interrupt one task and
 * shutdownNow can reach every recorded thread.
 */
package net.calrora.client.utils.threadpool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NotificationThreadPoolManager {


    /**
     * Must stay above mThreadPool: the executor built in that initializer reads this queue, and
     * initializers run top to bottom.
     */
    private final BlockingQueue<Runnable> mWorkQueue = new LinkedBlockingQueue<Runnable>();

    private final MyThreadPoolExecutor mThreadPool = new MyThreadPoolExecutor();

    // Sets the amount of time a thread can be idle before it is terminated
    private static final long KEEP_ALIVE_TIME = 10;
    
    // Sets the Time Unit to seconds
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    
    private static final int CORE_POOL_SIZE = 4;

    /**
     * Same as the core size, so the pool is fixed at four threads; the keep-alive only retires
     * threads above the core size, so none time out.
     */
    private static final int MAXIMUM_POOL_SIZE = 4;
    
    private static NotificationThreadPoolManager sInstance = null;

    private NotificationThreadPoolManager()
    {
    }
    
    public static NotificationThreadPoolManager getInstance() {
        synchronized(NotificationThreadPoolManager.class) {
            if ( sInstance == null ) {
                sInstance = new NotificationThreadPoolManager();
            }
        }
        return sInstance;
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
             executingThreads = new HashMap<Runnable, Thread>(CORE_POOL_SIZE);
        }


        public synchronized void interruptThread(Runnable r) {
            // Removing rather than reading the entry makes a repeat call for the same task do
            // nothing, and leaves afterExecute's remove with nothing to clear.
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
            // super.shutdownNow stops accepting tasks, empties the queue and returns the tasks
            // that never started; the manager's shutDownNow drops that list.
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
