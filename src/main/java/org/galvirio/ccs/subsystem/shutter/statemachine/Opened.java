/*
 * Leaf state of Prod while the shutter is open, with entry publishing OPENED as both the software
 * and the physical state. A closeShutter request moves to Closing and relays the CloseShutter
 * command as the transition action. A motionDone from the PLC, the closing that ends an exposure,
 * forwards the profile and goes straight to Closed.
 */
package org.galvirio.ccs.subsystem.shutter.statemachine;

import java.util.logging.Logger;

import org.galvirio.ccs.subsystem.shutter.common.PhysicalState;
import org.galvirio.ccs.subsystem.shutter.common.SoftwareState;
import org.galvirio.ccs.subsystem.shutter.plc.CloseShutter;
import org.galvirio.ccs.subsystem.shutter.plc.MotionDonePLC;

/**
 * The shutter is open. It closes on command, or by itself at the end of an
 * exposure.
 */
class Opened extends SimpleState<Prod> {

    private static final Logger LOG = Logger.getLogger(Opened.class.getName());

    Opened(final Prod context) {
        super(context);
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    public void entry() {
        Logging.logEntry(this);
        getContext().getActions().setSoftwareState(SoftwareState.OPENED);
        getContext().getActions().setPhysicalState(PhysicalState.OPENED);
    }

    @Override
    public void closeShutter(final Channel<EventReply> chan) throws InterruptedException {
        Logging.logEvent(this);
        chan.write(PromptReply.ACCEPTED);
        // Here the state only goes to Closing. The CloseShutter command is relayed as part of the
        // transition, not before the reply.
        getContext().makeTransition(getContext().getClosingState(),
            () -> getContext().getActions().relay(new CloseShutter()));
    }

    /** The closing motion that ends an exposure. */
    @Override
    public void motionDone(final Channel<EventReply> chan, final MotionDonePLC msg) throws InterruptedException {
        Logging.logEvent(this);
        chan.write(PromptReply.ACCEPTED);
        getContext().getActions().sendProfile(msg);
        // There is no Closing step because the motion that ended was itself the close, so the
        // state goes directly to Closed.
        getContext().makeTransition(getContext().getClosedState(), null);
    }
}
