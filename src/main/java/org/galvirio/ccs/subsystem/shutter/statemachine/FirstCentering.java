/*
 * Leaf state of Maint during the first of two centering moves, with entry publishing the CENTERING
 * software state. When the PLC reports the end of the motion, the state forwards the motion
 * profile and moves to SecondCentering, which commands the second move.
 */
package org.galvirio.ccs.subsystem.shutter.statemachine;

import java.util.logging.Logger;

import org.galvirio.ccs.subsystem.shutter.common.SoftwareState;
import org.galvirio.ccs.subsystem.shutter.plc.MotionDonePLC;

/**
 * The first centering move is under way; when it ends, the second starts.
 */
class FirstCentering extends SimpleState<Maint> {

    private static final Logger LOG = Logger.getLogger(FirstCentering.class.getName());

    FirstCentering(final Maint context) {
        super(context);
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    public void entry() {
        Logging.logEntry(this);
        getContext().getActions().setSoftwareState(SoftwareState.CENTERING);
    }

    @Override
    public void motionDone(final Channel<EventReply> chan, final MotionDonePLC msg) throws InterruptedException {
        Logging.logEvent(this);
        chan.write(PromptReply.ACCEPTED);
        final Actions act = getContext().getActions();
        act.sendProfile(msg);
        // startSecondCentering is handed to makeTransition as its action instead of being called
        // here, so the second move's command goes with the transition into SecondCentering.
        getContext().makeTransition(getContext().getSecondCenteringState(), act::startSecondCentering);
    }
}
