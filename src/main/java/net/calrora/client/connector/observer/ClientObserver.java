/*
 * Queues incoming notifications for the observers registered under each action and hands them to a
 * thread pool on a periodic timer tick. onNotifiedMessage drops the notification while the system
 * sleeps, lets restartTimer replace a stalled timer, then onTik appends one (observer, (action,
 * data)) entry per registered observer, skipping an equal pending entry. Each tick runs myAction,
 * by default timerTick, which empties the pending list and submits each entry to
 * NotificationThreadPoolManager for delivery. The pending list's monitor guards enqueue and drain,
 * and lastNotificationReceive is set on enqueue and cleared after a drain. startWithScheduled must
 * run before a second notification arrives, because restartTimer then reads timerTask, which only
 * startWithScheduled first creates.
 */
package net.calrora.client.connector.observer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.Pair;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.MyAction;
import net.calrora.client.utils.threadpool.NotificationThreadPoolManager;

/**
 * Implement Observer design pattern
 * Incoming notifications are queued and dispatched to the registered observers on each timer tick
 *
 */
public class ClientObserver implements IGUIObservable, IGUIObserver
{
    /**
     * Default tick action; catching Throwable keeps an exception from escaping the TimerTask,
     * since a java.util.Timer thread dies when a task throws and all later ticks would stop.
     */
    private MyAction myAction = () ->
    {
        try
        {
            timerTick();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    };
    /**
     * Tick counter; it is only ever incremented.
     */
    private int totalWork;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Action name to its observers, newest registration first; at most one observer per simple
     * class name per action.
     */
    private final Map<String, List<IGUIObservable>> observerObjects;
    /**
     * Pending deliveries, each pairing an observer with (action, data); no listeners are attached
     * here, and every access is synchronized on this list.
     */
    private final ObservableList<Pair<IGUIObservable, Pair<String, Map<String, Object>>>> observableList;
    private String name = "MyPeriodicScheduled";
    private long delay;
    /**
     * Set when onTik enqueues and cleared after a tick drains entries; restartTimer only checks
     * for a stall while it is true.
     */
    private final AtomicBoolean lastNotificationReceive;

    private ClientObserver(String name)
    {
        this.totalWork = 0;
        // Daemon timer, so it does not keep the JVM alive on its own.
        this.timer = new Timer(true);
        this.observerObjects = new HashMap<>();
        this.observableList = FXCollections.observableArrayList();
        this.lastNotificationReceive = new AtomicBoolean();

        /*
         * Set name for this class
         */
        this.name += name;

        /*
         * For dev debug
         */
        ClientSingleton.toLog(getClass().getSimpleName(), name + " start");
    }

    /**
     * Returns a new instance on every call, not a shared one.
     */
    public static ClientObserver getInstance(String name)
    {
        return new ClientObserver(name);
    }

    /*
     * --------------------------------------------------------------------
     * ------------------------TIMER PART---------------------------------
     * --------------------------------------------------------------------
     */
    /**
     * Replace the action executed on each timer tick
     *
     * @param myAction Action
     */
    public void setMyAction(MyAction myAction)
    {
        // The tick task calls whatever is stored here; null makes ticks do nothing, and any other
        // action means ticks no longer drain the queue, because timerTick is private.
        this.myAction = myAction;
    }

    /**
     * Set delay for periodically send
     */
    public ClientObserver startWithScheduled(int delay)
    {
        // Kept for restartTimer, which uses it both as the stall threshold (three times delay) and
        // as the new period.
        this.delay = delay;

        this.timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // The field is read on every run, so setMyAction takes effect from the next tick.
                if (ClientObserver.this.myAction != null)
                {
                    ClientObserver.this.myAction.execute();
                }
            }
        };
        // First run after 50 ms, then every delay ms at a fixed rate; a second call schedules
        // another task, and timerTask refers only to the newest one.
        timer.scheduleAtFixedRate(timerTask, 50, delay);
        return this;
    }

    public void shutDown()
    {
        // A cancelled Timer accepts no further tasks, so startWithScheduled afterwards throws
        // IllegalStateException; only restartTimer builds a fresh Timer.
        timer.cancel();
        timer.purge();
    }

    private void timerTick() throws Throwable
    {
        // Same lock as onTik, so entries cannot be added while the list is being drained.
        synchronized (this.observableList)
        {
            this.totalWork++;
            if (this.lastNotificationReceive.get())
            {
            }

            // If list is not empty we must execute stuck tasks
            if (!this.observableList.isEmpty())
            {
                try
                {
                    // Removing from the end keeps the remaining indices valid; entries A, B, C are
                    // submitted in the order C, B, A.
                    for (int i = this.observableList.size() - 1; i >= 0; i--)
                    {
                        Pair<IGUIObservable, Pair<String, Map<String, Object>>> pair = this.observableList.remove(i);
                        if (pair != null)
                        {
                            // Delivery runs on a pool thread, so the observer callback runs
                            // outside this lock and off the timer thread.
                            NotificationThreadPoolManager.getInstance().execute(() ->
                            {
                                IGUIObservable iguiObservable = pair.getKey();
                                Pair<String, Map<String, Object>> notPair = pair.getValue();
                                ClientSingleton.toLog(getClass().getSimpleName(), "NotificationThreadPoolManager : " + Thread.currentThread().getName() + " " + pair);
                                iguiObservable.onNotifiedMessage(notPair.getKey(), notPair.getValue());
                            });
                        }
                    }
                }
                catch (Exception ex)
                {
                    // A failure stops the loop; entries at lower indices stay queued for the next
                    // tick.
                    ClientSingleton.errorLog(this.getClass().getSimpleName(), ex);
                }
                // The flag is cleared only when there was something to drain.
                this.lastNotificationReceive.set(false);
            }
        }
    }

    /*
     * --------------------------------------------------------------------
     * --------------------OBSERVER POST RECEIVE MESSAGE-------------------
     * --------------------------------------------------------------------
     */
    @Override
    public void registerObserver(IGUIObservable iGuiObserver, String action)
    {
        List<IGUIObservable> list = this.observerObjects.computeIfAbsent(action, k -> new ArrayList<>());
        // Replacement is by simple class name: a second instance of the same class registered for
        // "x" evicts the first instance from "x".
        list.removeIf(iguiObservable -> iguiObservable.getClass().getSimpleName().equals(iGuiObserver.getClass().getSimpleName()));
        // Inserting at the head makes the newest observer the first one enqueued by onTik.
        list.add(0, iGuiObserver);
    }

    @Override
    public void registerObserver(IGUIObservable iGuiObserver, String[] actions)
    {
        for (String action : actions)
            registerObserver(iGuiObserver, action);
    }

    @Override
    public void removeObserver(IGUIObservable iGuiObserver, String action)
    {
        List<IGUIObservable> list = this.observerObjects.get(action);
        if (list != null)
        {
            // Removal uses equals on the instance; the class-name rule of registration does not
            // apply.
            list.remove(iGuiObserver);
        }
    }

    @Override
    public void releaseAllObservers()
    {
        this.observerObjects.forEach((key, list) -> list.clear());
        // After this, every action's list is recreated on its next registration.
        this.observerObjects.clear();
    }

    @Override
    public void onNotifiedMessage(String action, Map<String, Object> data)
    {
        // While the system sleeps, notifications are dropped, not queued for later.
        if (ClientSingleton.getInstance().getMainViewModel().isSystemSleep())
            return;

        // Restart the timer if it appears to have stalled
        restartTimer();

        onTik(action, data);
    }

    private void onTik(String action, Map<String, Object> data)
    {
        synchronized (this.observableList)
        {
            // An action with no list queues nothing and leaves the flag unchanged.
            List<IGUIObservable> list = this.observerObjects.get(action);
            if (list == null)
            {
                return;
            }

            for (IGUIObservable iGuiObserver : list)
            {
                Pair<String, Object> pair = new Pair<>(action, data);
                // Pair.equals compares key and value, so two equal notifications for the same
                // observer before a tick produce one delivery.
                if (this.observableList.stream().filter(iGuiObservablePair -> iGuiObservablePair.getKey().equals(iGuiObserver)).map(Pair::getValue).noneMatch(stringMapPair -> stringMapPair.equals(pair)))
                {
                    this.observableList.add(new Pair(iGuiObserver, pair));
                }
            }

            // Set even when every entry was a duplicate.
            this.lastNotificationReceive.set(true);
        }
    }

    /*
     * --------------------------------------------------------------------
     * ------------------------MY DEBUG PART START-------------------------
     * --------------------------------------------------------------------
     */
    public synchronized void restartTimer()
    {
        // Stall test: with delay 100, a pending notification and a last scheduled run more than
        // 300 ms ago trigger a restart.
        if (this.lastNotificationReceive.get() && ((System.currentTimeMillis() - this.timerTask.scheduledExecutionTime()) > (this.delay * 3)))
        {
            this.timerTask.cancel();
            // A cancelled Timer cannot be reused, so a new daemon Timer is created with the same
            // 50 ms start and period.
            this.timer.cancel();
            this.timer.purge();

            this.timerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    if (ClientObserver.this.myAction != null)
                    {
                        ClientObserver.this.myAction.execute();
                    }
                }
            };
            this.timer = new Timer(true);
            this.timer.scheduleAtFixedRate(this.timerTask, 50, this.delay);
        }
    }

    public void shotDown()
    {
        // Unlike shutDown, this also cancels the current task; it reads timerTask, so it needs a
        // prior startWithScheduled.
        this.timerTask.cancel();
        this.timer.cancel();
        this.timer.purge();
    }

    public void checkForRunning()
    {
        restartTimer();
    }

    @Override
    public String toString()
    {
        // The calling thread's name is included, so the text differs between threads.
        return Thread.currentThread().getName() + " : " + this.name;
    }
    /*
     * --------------------------------------------------------------------
     * ------------------------MY DEBUG PART END---------------------------
     * --------------------------------------------------------------------
     */
}
