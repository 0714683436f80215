/*
 * Composite state for production, held by Enabled, which always begins in Closed and lazily
 * creates Closed, Opening, Opened and Closing. Those sub-states move among themselves on commands
 * and PLC motion reports. Reset, PLC error, an ignored command and brake power loss each send
 * Enabled to Maint with the physical state set to OTHER. Reset first resets the PLC, an error
 * first raises a PLC alert, and brake power loss first raises a stop-command alert.
 */
package org.galvirio.ccs.subsystem.shutter.statemachine;

import java.util.logging.Logger;

import org.galvirio.ccs.subsystem.shutter.common.PhysicalState;
import org.galvirio.ccs.subsystem.shutter.plc.Ignored;

/**
 * Production: the shutter opens and closes, and takes exposures. Any
 * problem sends it back to maintenance.
 */
class Prod extends CompositeState<Prod, Enabled> {

    private static final Logger LOG = Logger.getLogger(Prod.class.getName());

    Prod(final Actions actions, final Enabled context) {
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
        // Production starts in Closed on every entry.
        makeTransition(getClosedState(), null);
    }

    @Override
    public void exit() {
        finish();
        Logging.logExit(this);
    }

    /**
     * The sub-states are created on first request and reused; synchronized keeps one instance of
     * each per Prod.
     */
    synchronized Closed getClosedState() {
        if (closedState == null) {
            closedState = new Closed(this);
        }
        return closedState;
    }

    synchronized Opening getOpeningState() {
        if (openingState == null) {
            openingState = new Opening(this);
        }
        return openingState;
    }

    synchronized Opened getOpenedState() {
        if (openedState == null) {
            openedState = new Opened(this);
        }
        return openedState;
    }

    synchronized Closing getClosingState() {
        if (closingState == null) {
            closingState = new Closing(this);
        }
        return closingState;
    }

    /** Leave production for maintenance, with the physical state unknown. */
    private void gotoMaint() {
        // Maint is a sibling of Prod under Enabled, so Enabled makes the transition. Setting OTHER
        // as the action records that the shutter's position is unknown.
        getContext().makeTransition(getContext().getMaintState(),
            () -> getActions().setPhysicalState(PhysicalState.OTHER));
    }

    @Override
    public void reset(final Channel<EventReply> chan) throws InterruptedException {
        Logging.logEvent(this);
        chan.write(PromptReply.ACCEPTED);
        getActions().resetPLC();
        gotoMaint();
    }

    @Override
    public void error(final Channel<EventReply> chan, final org.galvirio.ccs.subsystem.shutter.plc.Error msg) throws InterruptedException {
        Logging.logEvent(this);
        chan.write(PromptReply.ACCEPTED);
        getActions().raisePLCAlert(msg);
        gotoMaint();
    }

    @Override
    public void ignored(final Channel<EventReply> chan, final Ignored.Reason reason) throws InterruptedException {
        Logging.logEvent(this);
        chan.write(PromptReply.ACCEPTED);
        // Unlike Maint, which falls back to Still, an ignored command in Prod ends production.
        gotoMaint();
    }

    @Override
    public void brakePowerLoss(final Channel<EventReply> chan) throws InterruptedException {
        Logging.logEvent(this);
        chan.write(PromptReply.ACCEPTED);
        getActions().raiseStopCmdAlert();
        // The alert is raised before leaving, so it is issued even though Prod is about to be
        // exited.
        gotoMaint();
    }

    private Closed closedState;
    private Opening openingState;
    private Opened openedState;
    private Closing closingState;
}
