/*
 * Composite state for maintenance, held by Enabled, which starts in Still and lazily creates Still
 * and the two centering sub-states. A reset, after resetting the PLC, or a PLC error, after
 * raising an alert, restarts maintenance through Enabled with the physical state set to OTHER. An
 * ignored command returns to Still. A brake power loss raises an alert with no state change, and
 * calibration results are saved.
 */
package org.galvirio.ccs.subsystem.shutter.statemachine;

import java.util.logging.Logger;

import org.galvirio.ccs.subsystem.shutter.common.PhysicalState;
import org.galvirio.ccs.subsystem.shutter.plc.CalibDone;
import org.galvirio.ccs.subsystem.shutter.plc.Ignored;

/**
 * Maintenance: the axes may be moved, homed and calibrated one request at a
 * time, and the tuner rod centered.
 */
class Maint extends CompositeState<Maint, Enabled> {

    private static final Logger LOG = Logger.getLogger(Maint.class.getName());

    Maint(final Actions actions, final Enabled context) {
        super(actions, context);
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    public void entry() {
        Logging.logEntry(this);
        init();
    }

    @Override
    public void init() {
        // Maintenance always begins in Still, whichever sub-state was current before.
        makeTransition(getStillState(), null);
    }

    @Override
    public void exit() {
        finish();
        Logging.logExit(this);
    }

    /**
     * The sub-states are created on first request and reused; synchronized keeps one instance per
     * Maint.
     */
    synchronized Still getStillState() {
        if (stillState == null) {
            stillState = new Still(this);
        }
        return stillState;
    }

    synchronized FirstCentering getFirstCenteringState() {
        if (firstCenteringState == null) {
            firstCenteringState = new FirstCentering(this);
        }
        return firstCenteringState;
    }

    synchronized SecondCentering getSecondCenteringState() {
        if (secondCenteringState == null) {
            secondCenteringState = new SecondCentering(this);
        }
        return secondCenteringState;
    }

    /** Start maintenance afresh, with the physical state unknown. */
    private void restart() {
        // The target is Enabled's Maint state, so the transition is made by Enabled, not by this
        // Maint. The OTHER physical state is set as the transition action.
        getContext().makeTransition(getContext().getMaintState(),
            () -> getActions().setPhysicalState(PhysicalState.OTHER));
    }

    @Override
    public void reset(final Channel<EventReply> chan) throws InterruptedException {
        Logging.logEvent(this);
        chan.write(PromptReply.ACCEPTED);
        getActions().resetPLC();
        restart();
    }

    @Override
    public void error(final Channel<EventReply> chan, final org.galvirio.ccs.subsystem.shutter.plc.Error msg) throws InterruptedException {
        Logging.logEvent(this);
        chan.write(PromptReply.ACCEPTED);
        getActions().raisePLCAlert(msg);
        restart();
    }

    @Override
    public void ignored(final Channel<EventReply> chan, final Ignored.Reason reason) throws InterruptedException {
        Logging.logEvent(this);
        chan.write(PromptReply.ACCEPTED);
        // This uses Maint's own makeTransition, so only the sub-state changes. A FirstCentering or
        // SecondCentering in progress is replaced by Still.
        makeTransition(getStillState(), null);
    }

    @Override
    public void brakePowerLoss(final Channel<EventReply> chan) throws InterruptedException {
        Logging.logEvent(this);
        chan.write(PromptReply.ACCEPTED);
        // Unlike Prod, no transition follows, so maintenance keeps its current sub-state.
        getActions().raiseStopCmdAlert();
    }

    @Override
    public void calibDone(final Channel<EventReply> chan, final CalibDone msg) throws InterruptedException {
        Logging.logEvent(this);
        chan.write(PromptReply.ACCEPTED);
        // The results are only saved here, with no state change.
        getActions().saveCalib(msg);
    }

    private Still stillState;
    private FirstCentering firstCenteringState;
    private SecondCentering secondCenteringState;
}
