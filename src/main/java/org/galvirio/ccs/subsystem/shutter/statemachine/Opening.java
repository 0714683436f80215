/*
 * Leaf state of Prod while the shutter opens. Entry publishes OPENING and marks the physical state
 * OTHER, since the shutter is between positions. When the PLC reports the end of the motion, the
 * profile is forwarded and the state moves to Opened, which sets the physical state to OPENED.
 */
package org.galvirio.ccs.subsystem.shutter.statemachine;

import java.util.logging.Logger;

import org.galvirio.ccs.subsystem.shutter.common.PhysicalState;
import org.galvirio.ccs.subsystem.shutter.common.SoftwareState;
import org.galvirio.ccs.subsystem.shutter.plc.MotionDonePLC;

/**
 * The shutter is opening; when the motion ends it is open.
 */
class Opening extends SimpleState<Prod> {

    private static final Logger LOG = Logger.getLogger(Opening.class.getName());

    Opening(final Prod context) {
        super(context);
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    public void entry() {
        Logging.logEntry(this);
        getContext().getActions().setSoftwareState(SoftwareState.OPENING);
        getContext().getActions().setPhysicalState(PhysicalState.OTHER);
    }

    @Override
    public void motionDone(final Channel<EventReply> chan, final MotionDonePLC msg) throws InterruptedException {
        Logging.logEvent(this);
        chan.write(PromptReply.ACCEPTED);
        getContext().getActions().sendProfile(msg);
        // A null action is passed because the open motion has already ended and no command is
        // needed.
        getContext().makeTransition(getContext().getOpenedState(), null);
    }
}
