/*
 * Wraps a JavaFX Task so it runs once after a delay, on the timer that TimerExecutor provides. A
 * failure is always logged with the task's name. Callers may add a succeeded handler before
 * starting.
 */
package net.calrora.client.utils.scheduledwork;

import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.util.Duration;

import net.calrora.client.connector.ClientSingleton;

/**
 * Runs one Task once, off the GUI thread, after a delay. The succeeded handler runs on the GUI
 * thread, as the Task delivers it.
 */
public class MyScheduledService<T> {
    private static final String TAG = "MyScheduledService";

    private final Task<T> task;
    private final String name;

    private MyScheduledService(Task<T> task, String name) {
        this.task = task;
        this.name = name;
        task.setOnFailed(event -> ClientSingleton.toLog(TAG, name + " task failed: " + task.getException()));
    }

    public static <T> MyScheduledService<T> getInstance(Task<T> task, String name) {
        return new MyScheduledService<>(task, name);
    }

    public MyScheduledService<T> setOnSchedulerSucceeded(EventHandler<WorkerStateEvent> eventHandler) {
        task.setOnSucceeded(eventHandler);
        return this;
    }

    public void startWithDelay(Duration delay) {
        ClientSingleton.toLog(TAG, name + " start in " + delay.toMillis() + " ms");
        // The Task executes on the thread TimerExecutor uses, while JavaFX still posts its state
        // handlers to the FX thread; a Task that has already run does not run again.
        TimerExecutor.getInstance().setMyAction(task::run).startWithDelay((long) delay.toMillis());
    }
}
