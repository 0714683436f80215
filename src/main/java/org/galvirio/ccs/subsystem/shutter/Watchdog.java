package org.galvirio.ccs.subsystem.shutter;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.shutter.statemachine.BlackHoleChannel;
import org.galvirio.ccs.subsystem.shutter.statemachine.Channel;
import org.galvirio.ccs.subsystem.shutter.statemachine.EventReply;
import org.galvirio.ccs.subsystem.shutter.statemachine.SynchronousChannel;
import org.galvirio.ccs.utilities.scheduler.Scheduler;

/**
 * Implement the PLC watchdog functionality for the shutter subsystem. While
 * enabled, the watchdog counts messages. A timer task fires every 10 seconds
 * (or other configured duration) and checks the count; if no messages were
 * counted since the previous check, the central state machine is told that
 * contact with the PLC was lost.
 */
public class Watchdog implements HasLifecycle {

    //---
    // The watchdog is a finite state machine within itself.
    //---
    private enum WatchState {
        ENABLED, DISABLED
    };

    private static final Logger LOG = Logger.getLogger(Watchdog.class.getName());
    @LookupField(strategy = LookupField.Strategy.TREE)
    private volatile Subsystem subsys;
    @LookupField(strategy = LookupField.Strategy.TREE)
    private volatile StateMachine centralSm;
    @ConfigurationParameter(description = "The interval between checks of the PLC "
                                          + " message counter.",
                            units = "s")
    private volatile Duration checkInterval;

    // Channel used to pass operations on data members to the main task.
    private final SynchronousChannel<Runnable> inChannel;
    // Scheduler for the watchdog, timer and sender tasks.
    private final Scheduler sched;

    private int msgCount = 0;

    private WatchState state;

    /**
     * Construct a PLC message Watchdog.
     *
     */
    public Watchdog() {
        // All watchdog state changes are passed through this channel and run one at a time on the
        // main task.
        this.inChannel = new SynchronousChannel<>();
        state = WatchState.DISABLED;
        // Three threads: the main, timer and sender tasks.
        sched = new Scheduler("PLCWatchdog", 3);
        // The timer period is read once in start(), so a change to checkInterval after start() has
        // no effect.
        checkInterval = Duration.ofSeconds(10);
    }

    /**
     * Start the watchdog main task and the timer task.
     */
    public void start() {

        startWatchdogTask();
        startTimerTask();

    }

    /**
     * Start the watchdog task.
     */
    private void startWatchdogTask() {
        sched.schedule(this::watchdogBody, 0, TimeUnit.MILLISECONDS);
    }

    private void startTimerTask() {
        // The first check comes 100 ms after start, then once per checkInterval.
        sched.scheduleWithFixedDelay(this::timerBody, 100, checkInterval.toMillis(), TimeUnit.MILLISECONDS);
    }

    private void startSenderTask() {
        // contactLost() runs on its own task so the main task keeps serving the channel meanwhile.
        sched.schedule(this::senderBody, 0, TimeUnit.MILLISECONDS);
    }

    public void shutdown() {
        sched.shutdownNow();
    }

    //---
    // Methods that pass operations on the WatchState machine to the main task.
    //---
    /**
     * Enable the watchdog.
     */
    public void enable() throws InterruptedException {
        inChannel.write(this::enableImpl);
    }

    /**
     * Disable the watchdog.
     */
    public void disable() throws InterruptedException {
        inChannel.write(this::disableImpl);
    }

    /**
     * Count one message.
     */
    public void countMessage() throws InterruptedException {
        inChannel.write(this::countImpl);
    }

    /**
     * Check whether any messages were counted since the last check. If none
     * were, report that contact with the PLC was lost.
     */
    public void checkMessageCount() throws InterruptedException {
        inChannel.write(this::checkImpl);
    }

    //---
    // The following methods have names matching the operations above and 
    // will only be called from the main task.
    //---
    // Enable the watchdog if it was disabled.
    private synchronized void enableImpl() {
        // The count is still zero here, as disabling clears it and counting is ignored while
        // disabled, so the first check after enabling reports lost contact unless a message
        // arrives first.
        if (state == WatchState.DISABLED) {
            state = WatchState.ENABLED;
        }
    }

    // Disable the watchdog if it was enabled.
    private synchronized void disableImpl() {
        if (state == WatchState.ENABLED) {
            state = WatchState.DISABLED;
            // Cleared so that a later enable starts from zero.
            msgCount = 0;
        }
    }

    // Count one message if the watchdog is enabled.
    private synchronized void countImpl() {
        if (state == WatchState.ENABLED) {
            ++msgCount;
        }
    }

    // If there were no messages since the last check, report lost contact;
    // otherwise reset the count.
    private synchronized void checkImpl() {
        if (state == WatchState.ENABLED) {
            // The count stays zero, so contactLost() is sent again on every check while silence
            // lasts.
            if (msgCount == 0) {
                startSenderTask();
            } else {
                // Each interval is judged only on its own messages.
                msgCount = 0;
            }
        }
    }

    /**
     * Body of the watchdog task.
     */
    private void watchdogBody() {
        try {
            Thread.currentThread().setName("Watchdog main task");
            LOG.info("Starting the PLC message watchdog main task.");
            while (true) {
                inChannel.read().run();
            }
        } catch (final InterruptedException exc) {
            LOG.info("Normal exit of the PLC message watchdog.");
        } catch (final Exception exc) {
            // Restarting schedules a fresh main task; the state and the count are kept.
            LOG.log(Level.SEVERE, "Exception in watchdog task. Restarting.", exc);
            startWatchdogTask();
        }
    }

    /**
     * Body of the timer task.
     */
    private void timerBody() {
        try {
            Thread.currentThread().setName("Watchdog timer task");
            // The timer never reads the count itself; the check runs on the main task.
            checkMessageCount();
        } catch (final InterruptedException exc) {
            LOG.info("The PLC message watchdog timer was interrupted!");
        } catch (final Exception exc) {
            LOG.log(Level.SEVERE, "Exception in the watchdog timer task.", exc);
        }
    }

    /**
     * Body of the sending task.
     */
    private void senderBody() {
        // The state machine's replies are discarded.
        Channel<EventReply> chan = new BlackHoleChannel<>();
        try {
            Thread.currentThread().setName("Watchdog contactLost()-sender task");
            centralSm.contactLost(chan, "No messages are coming in from the shutter PLC.");
        } catch (final InterruptedException exc) {
            // Interrupted; nothing more to do.
        }
    }

}
