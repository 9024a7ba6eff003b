// Replacement of the SDK logger: once started, log lines are written by a background thread, so
// callers never wait for the log output.
package smile.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MyLogger {

    private static final MyLogger INSTANCE = new MyLogger();

    private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
    private volatile boolean started;

    public static MyLogger getInstance() {
        return INSTANCE;
    }

    public synchronized void startLogger() {
        if (started)
            return;
        started = true;
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    // System.out is read each time, so a later System.setOut is followed.
                    System.out.println(queue.take());
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "MyLogger");
        t.setDaemon(true);
        t.start();
    }

    /** Queued when started, else written at once. */
    void log(String line) {
        if (started)
            queue.offer(line);
        else
            System.out.println(line);
    }
}
