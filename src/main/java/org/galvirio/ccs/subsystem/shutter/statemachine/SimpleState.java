/*
 * Base for leaf states. It stores the context given at construction, only logs on exit, and
 * implements every Events method by writing a rejecting PromptReply that names the event and this
 * state's class. Subclasses override only the events they accept and supply entry and getLogger. A
 * rejection is a reply written to the channel, not an exception, and it makes no transition and
 * sends nothing to the PLC.
 */
package org.galvirio.ccs.subsystem.shutter.statemachine;

import java.time.Duration;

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

/**
 * A state with no sub-states. Every event that a subclass doesn't handle is
 * rejected, with a reply naming the event and the state.
 *
 * @param <C> the context holding this state.
 */
abstract class SimpleState<C extends Context<?>> implements State<C> {

    /**
     * This is the enclosing composite state; subclasses reach actions and sibling states through
     * it.
     */
    private final C context;

    SimpleState(final C context) {
        this.context = context;
    }

    @Override
    public C getContext() {
        return context;
    }

    @Override
    public void exit() {
        // Leaf states have no sub-states to finish, so exit only logs, while the composites Maint
        // and Prod call finish() first.
        Logging.logExit(this);
    }

    /**
     * For example, openShutter in Still, which Still doesn't override, writes "The event
     * openShutter is not accepted in state Still." The event name is a literal, not read from the
     * stack as in Logging.logEvent, so each handler must pass its own name by hand.
     */
    private void reject(final Channel<EventReply> chan, final String event) throws InterruptedException {
        chan.write(new PromptReply("The event " + event + " is not accepted in state "
                                   + Logging.name(this) + "."));
    }

    /**
     * Rejecting handlers write the reply but don't log the event; only the accepting overrides in
     * subclasses call Logging.logEvent.
     */
    @Override
    public void contactLost(final Channel<EventReply> chan, final String message) throws InterruptedException {
        reject(chan, "contactLost");
    }

    @Override
    public void ignored(final Channel<EventReply> chan, final Ignored.Reason reason) throws InterruptedException {
        reject(chan, "ignored");
    }

    @Override
    public void enable(final Channel<EventReply> chan) throws InterruptedException {
        reject(chan, "enable");
    }

    @Override
    public void disable(final Channel<EventReply> chan) throws InterruptedException {
        reject(chan, "disable");
    }

    /**
     * Leaf states that expect a motion end, such as Opening, Opened, FirstCentering,
     * SecondCentering and Still, override this. Elsewhere an unexpected motionDone is refused
     * here.
     */
    @Override
    public void motionDone(final Channel<EventReply> chan, final MotionDonePLC msg) throws InterruptedException {
        reject(chan, "motionDone");
    }

    @Override
    public void brakePowerChange(final Channel<EventReply> chan, final boolean isPowerOn) throws InterruptedException {
        reject(chan, "brakePowerChange");
    }

    @Override
    public void brakePowerLoss(final Channel<EventReply> chan) throws InterruptedException {
        reject(chan, "brakePowerLoss");
    }

    @Override
    public void timer(final Channel<EventReply> chan) throws InterruptedException {
        reject(chan, "timer");
    }

    @Override
    public void syncTimeout(final Channel<EventReply> chan) throws InterruptedException {
        reject(chan, "syncTimeout");
    }

    @Override
    public void toggleSafetyCheck(final Channel<EventReply> chan) throws InterruptedException {
        reject(chan, "toggleSafetyCheck");
    }

    @Override
    public void calibrate(final Channel<EventReply> chan, final Calibrate cal) throws InterruptedException {
        reject(chan, "calibrate");
    }

    @Override
    public void calibDone(final Channel<EventReply> chan, final CalibDone msg) throws InterruptedException {
        reject(chan, "calibDone");
    }

    @Override
    public void error(final Channel<EventReply> chan, final org.galvirio.ccs.subsystem.shutter.plc.Error msg) throws InterruptedException {
        reject(chan, "error");
    }

    @Override
    public void reset(final Channel<EventReply> chan) throws InterruptedException {
        reject(chan, "reset");
    }

    @Override
    public void resync(final Channel<EventReply> chan) throws InterruptedException {
        reject(chan, "resync");
    }

    @Override
    public void plcIsEnabled(final Channel<EventReply> chan) throws InterruptedException {
        reject(chan, "plcIsEnabled");
    }

    @Override
    public void plcIsDisabled(final Channel<EventReply> chan) throws InterruptedException {
        reject(chan, "plcIsDisabled");
    }

    @Override
    public void homeAxis(final Channel<EventReply> chan, final HomeAxis req) throws InterruptedException {
        reject(chan, "homeAxis");
    }

    /**
     * None of the leaf states shown here overrides takeExposure, so each of them rejects it
     * through this method.
     */
    @Override
    public void takeExposure(final Channel<EventReply> chan, final Duration exposureTime) throws InterruptedException {
        reject(chan, "takeExposure");
    }

    @Override
    public void openShutter(final Channel<EventReply> chan) throws InterruptedException {
        reject(chan, "openShutter");
    }

    @Override
    public void closeShutter(final Channel<EventReply> chan) throws InterruptedException {
        reject(chan, "closeShutter");
    }

    @Override
    public void gotoProd(final Channel<EventReply> chan) throws InterruptedException {
        reject(chan, "gotoProd");
    }

    @Override
    public void gotoCenter(final Channel<EventReply> chan) throws InterruptedException {
        reject(chan, "gotoCenter");
    }

    @Override
    public void moveAxisAbsolute(final Channel<EventReply> chan, final MoveAxisAbsolute req) throws InterruptedException {
        reject(chan, "moveAxisAbsolute");
    }

    @Override
    public void moveAxisRelative(final Channel<EventReply> chan, final MoveAxisRelative req) throws InterruptedException {
        reject(chan, "moveAxisRelative");
    }

    @Override
    public void clearAllFaults(final Channel<EventReply> chan, final ClearAllFaults req) throws InterruptedException {
        reject(chan, "clearAllFaults");
    }

    @Override
    public void changeAxisEnable(final Channel<EventReply> chan, final ChangeAxisEnable req) throws InterruptedException {
        reject(chan, "changeAxisEnable");
    }

    @Override
    public void changeBrakeState(final Channel<EventReply> chan, final Axis ax, final ChangeBrakeState.State newState) throws InterruptedException {
        reject(chan, "changeBrakeState");
    }

    @Override
    public void clearAxisFaults(final Channel<EventReply> chan, final ClearAxisFaults req) throws InterruptedException {
        reject(chan, "clearAxisFaults");
    }

    @Override
    public void enableAllAxes(final Channel<EventReply> chan, final EnableAllAxes req) throws InterruptedException {
        reject(chan, "enableAllAxes");
    }

    /**
     * Any method added to Events needs a rejecting counterpart here. Otherwise every concrete leaf
     * state must implement it to compile.
     */
    @Override
    public void disableAllAxes(final Channel<EventReply> chan, final DisableAllAxes req) throws InterruptedException {
        reject(chan, "disableAllAxes");
    }
}
