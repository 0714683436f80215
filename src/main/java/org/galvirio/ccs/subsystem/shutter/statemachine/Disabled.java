/*
 * Leaf state under InSync for a PLC that is not enabled: entry publishes the DISABLED software
 * state, and enable is the only event it handles itself. An accepted enable moves the InSync
 * context to its Enabled sub-state. Every other event gets SimpleState's rejection reply.
 */
package org.galvirio.ccs.subsystem.shutter.statemachine;

import java.util.logging.Logger;

import org.galvirio.ccs.subsystem.shutter.common.SoftwareState;

/**
 * The PLC is disabled; only its enabling is awaited.
 */
class Disabled extends SimpleState<InSync> {

    private static final Logger LOG = Logger.getLogger(Disabled.class.getName());

    Disabled(final InSync context) {
        super(context);
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    public void entry() {
        Logging.logEntry(this);
        getContext().getActions().setSoftwareState(SoftwareState.DISABLED);
    }

    @Override
    public void enable(final Channel<EventReply> chan) throws InterruptedException {
        Logging.logEvent(this);
        chan.write(PromptReply.ACCEPTED);
        // A null action means nothing extra runs with the transition. InSync creates the Enabled
        // state on first request.
        getContext().makeTransition(getContext().getEnabledState(), null);
    }
}
