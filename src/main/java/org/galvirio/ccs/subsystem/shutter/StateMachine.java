/*
 * Serializes events for the shutter's top context onto a single task. Each Events method wraps its
 * call in a lambda and writes it to inChannel. The one task on a single-thread scheduler reads the
 * lambdas in turn and applies each to the TopContext built in start from the looked-up Actions,
 * after first calling its init. Replies go to the channel each caller passed in, not back through
 * the post. A runtime exception from one event is logged and the task carries on, while an
 * interrupt from shutdown ends it.
 */
package org.galvirio.ccs.subsystem.shutter;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.motorplatform.bus.ChangeAxisEnable;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearAllFaults;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearAxisFaults;
import org.galvirio.ccs.subsystem.motorplatform.bus.DisableAllAxes;
import org.galvirio.ccs.subsystem.motorplatform.bus.EnableAllAxes;
import org.galvirio.ccs.subsystem.motorplatform.bus.HomeAxis;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisAbsolute;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisRelative;
import org.galvirio.ccs.subsystem.shutter.common.Axis;
import org.galvirio.ccs.subsystem.shutter.plc.CalibDone;
import org.galvirio.ccs.subsystem.shutter.plc.Calibrate;
import org.galvirio.ccs.subsystem.shutter.plc.ChangeBrakeState;
import org.galvirio.ccs.subsystem.shutter.plc.Ignored;
import org.galvirio.ccs.subsystem.shutter.plc.MotionDonePLC;
import org.galvirio.ccs.subsystem.shutter.statemachine.Actions;
import org.galvirio.ccs.subsystem.shutter.statemachine.Channel;
import org.galvirio.ccs.subsystem.shutter.statemachine.EventReply;
import org.galvirio.ccs.subsystem.shutter.statemachine.Events;
import org.galvirio.ccs.subsystem.shutter.statemachine.SynchronousChannel;
import org.galvirio.ccs.subsystem.shutter.statemachine.TopContext;
import org.galvirio.ccs.utilities.scheduler.Scheduler;

/**
 * The central shutter state machine. Events may come from any thread; they
 * are passed to the machine's own task and handled there one at a time.
 */
public class StateMachine implements Events, HasLifecycle {

    private static final Logger LOG = Logger.getLogger(StateMachine.class.getName());

    /** An event to be handled by the top context. */
    private interface Event {

        /**
         * Receives the top context when the task runs it, not when the event is posted.
         */
        void send(Events top) throws InterruptedException;
    }

    /**
     * Filled by lookup before start, which hands it to the TopContext.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private volatile Actions actions;

    // Channel used to pass events to the main task.
    private final SynchronousChannel<Event> inChannel = new SynchronousChannel<>();
    /**
     * One thread, so events are handled strictly one after another in the order they are read.
     */
    private final Scheduler sched = new Scheduler("ShutterStateMachine", 1);
    /**
     * Set in start before the task is scheduled, and used only on the task afterwards.
     */
    private TopContext top;

    /**
     * Start the main task, which puts the machine in its initial state and
     * then handles events.
     */
    @Override
    public void start() {
        // Built here rather than at construction, because actions is set by lookup only after the
        // object exists.
        top = new TopContext(actions);
        sched.schedule(this::taskBody, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public void shutdown() {
        // Interrupts the task, and its blocked read then ends the loop.
        sched.shutdownNow();
    }

    private void taskBody() {
        Thread.currentThread().setName("State machine task");
        // The initial state is entered before any event is read.
        top.init();
        while (true) {
            try {
                // The lambda's parameter named top shadows this field, and each event is applied
                // to the field's value passed in here.
                inChannel.read().send(top);
            } catch (final InterruptedException exc) {
                LOG.info("Normal exit of the state machine task.");
                return;
            } catch (final RuntimeException exc) {
                LOG.log(Level.SEVERE, "Exception in the state machine task.", exc);
            }
        }
    }

    private void post(final Event ev) throws InterruptedException {
        // The caller's reply arrives on the channel it passed with the event, not through this
        // write.
        inChannel.write(ev);
    }

    @Override
    public void contactLost(final Channel<EventReply> chan, final String message) throws InterruptedException {
        post(top -> top.contactLost(chan, message));
    }

    @Override
    public void ignored(final Channel<EventReply> chan, final Ignored.Reason reason) throws InterruptedException {
        // Sent by the receiver for each ignored message, carrying only its reason.
        post(top -> top.ignored(chan, reason));
    }

    @Override
    public void enable(final Channel<EventReply> chan) throws InterruptedException {
        post(top -> top.enable(chan));
    }

    @Override
    public void disable(final Channel<EventReply> chan) throws InterruptedException {
        post(top -> top.disable(chan));
    }

    @Override
    public void motionDone(final Channel<EventReply> chan, final MotionDonePLC msg) throws InterruptedException {
        // Carries the whole motion-done message from the PLC to the top context.
        post(top -> top.motionDone(chan, msg));
    }

    @Override
    public void brakePowerChange(final Channel<EventReply> chan, final boolean isPowerOn) throws InterruptedException {
        // Main's brakePowerChange command posts this with the parsed boolean.
        post(top -> top.brakePowerChange(chan, isPowerOn));
    }

    @Override
    public void brakePowerLoss(final Channel<EventReply> chan) throws InterruptedException {
        post(top -> top.brakePowerLoss(chan));
    }

    @Override
    public void timer(final Channel<EventReply> chan) throws InterruptedException {
        // Posted by the Controller's heartbeat every period, with its reply discarded.
        post(top -> top.timer(chan));
    }

    @Override
    public void syncTimeout(final Channel<EventReply> chan) throws InterruptedException {
        // Posted when a timer set by Controller.startSyncTimer expires.
        post(top -> top.syncTimeout(chan));
    }

    @Override
    public void toggleSafetyCheck(final Channel<EventReply> chan) throws InterruptedException {
        post(top -> top.toggleSafetyCheck(chan));
    }

    @Override
    public void calibrate(final Channel<EventReply> chan, final Calibrate cal) throws InterruptedException {
        // The Calibrate is passed on as given; Main and makeFullContact each build a new one.
        post(top -> top.calibrate(chan, cal));
    }

    @Override
    public void calibDone(final Channel<EventReply> chan, final CalibDone msg) throws InterruptedException {
        post(top -> top.calibDone(chan, msg));
    }

    @Override
    public void error(final Channel<EventReply> chan, final org.galvirio.ccs.subsystem.shutter.plc.Error msg) throws InterruptedException {
        // Fully qualified because this class doesn't import the PLC Error, and a bare Error would
        // mean java.lang.Error.
        post(top -> top.error(chan, msg));
    }

    @Override
    public void reset(final Channel<EventReply> chan) throws InterruptedException {
        post(top -> top.reset(chan));
    }

    @Override
    public void resync(final Channel<EventReply> chan) throws InterruptedException {
        post(top -> top.resync(chan));
    }

    @Override
    public void plcIsEnabled(final Channel<EventReply> chan) throws InterruptedException {
        // For each status message the receiver decodes, either this event or plcIsDisabled is
        // posted.
        post(top -> top.plcIsEnabled(chan));
    }

    @Override
    public void plcIsDisabled(final Channel<EventReply> chan) throws InterruptedException {
        post(top -> top.plcIsDisabled(chan));
    }

    @Override
    public void homeAxis(final Channel<EventReply> chan, final HomeAxis req) throws InterruptedException {
        post(top -> top.homeAxis(chan, req));
    }

    @Override
    public void takeExposure(final Channel<EventReply> chan, final Duration exposureTime) throws InterruptedException {
        // No check is made here; Controller.isBadExposureTime tests a duration against the
        // configured maximum.
        post(top -> top.takeExposure(chan, exposureTime));
    }

    @Override
    public void openShutter(final Channel<EventReply> chan) throws InterruptedException {
        post(top -> top.openShutter(chan));
    }

    @Override
    public void closeShutter(final Channel<EventReply> chan) throws InterruptedException {
        post(top -> top.closeShutter(chan));
    }

    @Override
    public void gotoProd(final Channel<EventReply> chan) throws InterruptedException {
        post(top -> top.gotoProd(chan));
    }

    @Override
    public void gotoCenter(final Channel<EventReply> chan) throws InterruptedException {
        post(top -> top.gotoCenter(chan));
    }

    @Override
    public void moveAxisAbsolute(final Channel<EventReply> chan, final MoveAxisAbsolute req) throws InterruptedException {
        // The request arrives as Main built it, with its axis name already normalized.
        post(top -> top.moveAxisAbsolute(chan, req));
    }

    @Override
    public void moveAxisRelative(final Channel<EventReply> chan, final MoveAxisRelative req) throws InterruptedException {
        post(top -> top.moveAxisRelative(chan, req));
    }

    @Override
    public void clearAllFaults(final Channel<EventReply> chan, final ClearAllFaults req) throws InterruptedException {
        post(top -> top.clearAllFaults(chan, req));
    }

    @Override
    public void changeAxisEnable(final Channel<EventReply> chan, final ChangeAxisEnable req) throws InterruptedException {
        post(top -> top.changeAxisEnable(chan, req));
    }

    @Override
    public void changeBrakeState(final Channel<EventReply> chan, final Axis ax, final ChangeBrakeState.State newState) throws InterruptedException {
        // Carries an Axis and a State value instead of a request object.
        post(top -> top.changeBrakeState(chan, ax, newState));
    }

    @Override
    public void clearAxisFaults(final Channel<EventReply> chan, final ClearAxisFaults req) throws InterruptedException {
        post(top -> top.clearAxisFaults(chan, req));
    }

    @Override
    public void enableAllAxes(final Channel<EventReply> chan, final EnableAllAxes req) throws InterruptedException {
        post(top -> top.enableAllAxes(chan, req));
    }

    @Override
    public void disableAllAxes(final Channel<EventReply> chan, final DisableAllAxes req) throws InterruptedException {
        // Like the other event methods, this returns as soon as the event is posted, and the reply
        // comes on chan.
        post(top -> top.disableAllAxes(chan, req));
    }
}
