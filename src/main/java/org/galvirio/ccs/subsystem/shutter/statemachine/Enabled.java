/*
 * Wraps the maintenance and production sub-states, always starting in Maint on entry. It publishes
 * the enable status as true on entry and false on exit.
 */
package org.galvirio.ccs.subsystem.shutter.statemachine;

import java.util.logging.Logger;

import org.galvirio.ccs.subsystem.shutter.common.PhysicalState;

/**
 * The composite state containing the two sub-states, maintenance and
 * production.
 */
class Enabled extends CompositeState<Enabled, InSync> {

    private static final Logger LOG = Logger.getLogger(Enabled.class.getName());

    public Enabled(Actions actions, InSync context) {
        super(actions, context);
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    public void entry() {
        Logging.logEntry(this);
        getActions().publishEnableStatus(true);
        // init runs after the status is published, so the sub-state's entry follows it.
        init();
    }

    @Override
    public void init() {
        makeTransition(getMaintState(), null);
    }

    @Override
    public void exit() {
        getActions().publishEnableStatus(false);
        // finish runs the sub-state's exit sequence after the disabled status is published, and
        // the exit is logged last.
        finish();
        Logging.logExit(this);
    }

    /**
     * Each sub-state is created once, lazily, under the object lock, so repeated entries reuse the
     * same Maint and Prod objects.
     */
    synchronized Maint getMaintState() {
        if (maintState == null) {
            maintState = new Maint(getActions(), this);
        }
        return maintState;
    }

    synchronized Prod getProdState() {
        if (prodState == null) {
            prodState = new Prod(getActions(), this);
        }
        return prodState;
    }

    @Override
    public void disable(final Channel<EventReply> chan) throws InterruptedException {
        Logging.logEvent(this);
        chan.write(PromptReply.ACCEPTED);
        // The transition belongs to InSync, the outer context, and sets the physical state to
        // OTHER as its transition action.
        getContext().makeTransition(getContext().getDisabledState(),
            () -> getContext().getActions().setPhysicalState(PhysicalState.OTHER));
    }

    private Maint maintState;
    private Prod prodState;
}
