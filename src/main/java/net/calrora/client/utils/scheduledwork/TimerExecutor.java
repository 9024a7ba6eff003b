/*
 * Runs a MyAction once after a short delay, either on a scheduler built from MyThreadPoolManager's
 * executor or, through observeOn, on the JavaFX application thread. The myAction and job fields
 * belong to one scheduled run: after the action executes, cancel clears the action and disposes
 * the timer subscription.
 */
package net.calrora.client.utils.scheduledwork;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import net.calrora.client.utils.MyAction;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;

public class TimerExecutor {

    private final Scheduler ioScheduler = Schedulers.from(MyThreadPoolManager.getInstance(15).getThreadPoolExecutor());
    private MyAction myAction;
    private Disposable job;

    private TimerExecutor() {
    }

    /**
     * Each call builds a fresh object, so separate timers never share myAction or job.
     */
    public static TimerExecutor getInstance() {
        return new TimerExecutor();
    }

    public TimerExecutor setMyAction(MyAction myAction) {
        this.myAction = myAction;
        return this;
    }

    public void start(MyAction myAction) {
        setMyAction(myAction);
        startWithDelay(20);
    }

    /**
     * On the FX thread the action runs at once, without being stored or timed, and any Throwable
     * is printed rather than propagated; on other threads it is queued for the FX thread after 20
     * ms.
     */
    public void startInGUI(MyAction myAction) {
        if (Platform.isFxApplicationThread()) {
            try {
                myAction.execute();
            } catch (Throwable thr) {
                thr.printStackTrace();
            }

        } else {
            setMyAction(myAction);
            startWithDelayInGUIThread(20);
        }
    }

    /**
     * myAction must be set beforehand because the timer callback calls it directly; delay is in
     * milliseconds.
     */
    public void startWithDelay(long delay) {
        job = Single.timer(delay, TimeUnit.MILLISECONDS, ioScheduler)
                .subscribe((result) -> {
                    myAction.execute();
                    cancel();
                }, getThrowableConsumer());
    }

    public void startWithDelayInGUIThread(long delay) {
        job = Single.timer(delay, TimeUnit.MILLISECONDS, ioScheduler)
                .observeOn(JavaFxScheduler.platform())
                .subscribe((result) -> {
                    myAction.execute();
                    cancel();
                }, getThrowableConsumer());
    }

    /**
     * Nulling both fields lets the same executor schedule another run.
     */
    public void cancel() throws Exception {
        myAction = null;
        if (job != null && !job.isDisposed()) {
            job.dispose();
        }
        job = null;

    }

    public Consumer<? super Throwable> getThrowableConsumer() {
        return (throwable) -> {
            throwable.printStackTrace();
        };
    }

}
