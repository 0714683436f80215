/*
 * Handles the closed state inside Prod. On entry it publishes CLOSED as both the software and the
 * physical state. An exposure or open request is either rejected with a reason on the reply
 * channel, or accepted before the machine moves to the opening state.
 */
package org.galvirio.ccs.subsystem.shutter.statemachine;

import java.time.Duration;
import java.util.logging.Logger;

import org.galvirio.ccs.subsystem.shutter.common.PhysicalState;
import org.galvirio.ccs.subsystem.shutter.common.ShutterSide;
import org.galvirio.ccs.subsystem.shutter.common.SoftwareState;
import org.galvirio.ccs.subsystem.shutter.plc.OpenShutter;
import org.galvirio.ccs.subsystem.shutter.plc.TakeExposure;

/**
 * <p>
 * In this simple state the state machine can either be commanded to open
 * the shutter, or to open it and then close it again after a specified amount
 * of time.
 * </p>
 */
class Closed extends SimpleState<Prod> {

    private static final Logger LOG = Logger.getLogger(Closed.class.getName());

    public Closed(final Prod context) {
        super(context);
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    public void entry() {
        Logging.logEntry(this);
        getContext().getActions().setSoftwareState(SoftwareState.CLOSED);
        getContext().getActions().setPhysicalState(PhysicalState.CLOSED);
    }

    @Override
    public void takeExposure(final Channel<EventReply> chan, final Duration exposureTime) throws InterruptedException {
        Logging.logEvent(this);
        Actions act = getContext().getActions();
        // The checks run in this order, so a null Duration is rejected before it can reach
        // isBadExposureTime. The first check that fails writes the only reply, and a rejected
        // request makes no transition.
        if (exposureTime == null) {
            chan.write(new PromptReply("The exposure Duration musn't be null."));
        } else if (act.isBadExposureTime(exposureTime)) {
            chan.write(new PromptReply("The exposure time " + exposureTime + " is invalid."));
        } else if (act.brakeIsEngaged(ShutterSide.MINUSX) || act.brakeIsEngaged(ShutterSide.PLUSX)) {
            chan.write(new PromptReply("At least one brake is engaged."));
        } else {
            // ACCEPTED is written before the transition. The TakeExposure relay is passed as the
            // transition action, so the PLC message goes out as part of the move to the opening
            // state.
            chan.write(PromptReply.ACCEPTED);
            getContext().makeTransition(getContext().getOpeningState(),
                () -> getContext().getActions().relay(new TakeExposure(exposureTime)));
        }
    }

    @Override
    public void openShutter(final Channel<EventReply> chan) throws InterruptedException {
        Logging.logEvent(this);
        Actions act = getContext().getActions();
        // Unlike takeExposure there is no duration to check, so only the two brakes gate the open
        // request.
        if (act.brakeIsEngaged(ShutterSide.MINUSX) || act.brakeIsEngaged(ShutterSide.PLUSX)) {
            chan.write(new PromptReply("At least one brake is engaged."));
        } else {
            chan.write(PromptReply.ACCEPTED);
            getContext().makeTransition(getContext().getOpeningState(),
                () -> getContext().getActions().relay(new OpenShutter()));
        }
    }

}
