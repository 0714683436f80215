/*
 * The state of the production context while the shutter closes. On entry it shows the CLOSING
 * software state and the OTHER physical state, and the end of the motion moves it to the context's
 * closed state.
 */
package org.galvirio.ccs.subsystem.shutter.statemachine;

import java.util.logging.Logger;

import org.galvirio.ccs.subsystem.shutter.common.PhysicalState;
import org.galvirio.ccs.subsystem.shutter.common.SoftwareState;
import org.galvirio.ccs.subsystem.shutter.plc.MotionDonePLC;

/**
 * The shutter is closing; when the motion ends it is closed.
 */
class Closing extends SimpleState<Prod> {

    private static final Logger LOG = Logger.getLogger(Closing.class.getName());

    Closing(final Prod context) {
        super(context);
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    public void entry() {
        Logging.logEntry(this);
        getContext().getActions().setSoftwareState(SoftwareState.CLOSING);
        getContext().getActions().setPhysicalState(PhysicalState.OTHER);
    }

    @Override
    public void motionDone(final Channel<EventReply> chan, final MotionDonePLC msg) throws InterruptedException {
        Logging.logEvent(this);
        // The event is accepted before any action runs. The motion profile is then sent on and the
        // transition made, where null means there is no transition action.
        chan.write(PromptReply.ACCEPTED);
        getContext().getActions().sendProfile(msg);
        getContext().makeTransition(getContext().getClosedState(), null);
    }
}
