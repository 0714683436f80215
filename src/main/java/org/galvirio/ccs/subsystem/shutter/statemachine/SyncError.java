/*
 * Handles the events the shutter state machine receives while it is out of sync with the PLC.
 * Entering sets the software state to SYNC_ERROR, starts the sync timer and asks for full contact.
 * Each sync timeout asks for partial contact and a reset, then restarts the timer. A PLC status
 * report, enabled or disabled, is stored in the TopContext and moves the machine to its in-sync
 * state. Every event handler writes ACCEPTED to the reply channel before doing anything else.
 */
package org.galvirio.ccs.subsystem.shutter.statemachine;

import java.util.logging.Logger;

import org.galvirio.ccs.subsystem.shutter.common.SoftwareState;

/**
 * Contact with the PLC is being made. The state is left as soon as a status
 * message from the PLC shows whether it is enabled.
 */
class SyncError extends SimpleState<TopContext> {

    private static final Logger LOG = Logger.getLogger(SyncError.class.getName());

    SyncError(final TopContext context) {
        super(context);
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    public void entry() {
        Logging.logEntry(this);
        final Actions act = getContext().getActions();
        act.setSoftwareState(SoftwareState.SYNC_ERROR);
        // Exit cancels this timer; if the timer expires first, syncTimeout runs while the machine
        // is still in this state.
        act.startSyncTimer();
        act.makeFullContact();
    }

    @Override
    public void exit() {
        // Cancels the timer that entry started or that syncTimeout last restarted, so that no
        // timer outlives this state.
        getContext().getActions().cancelSyncTimer();
        Logging.logExit(this);
    }

    @Override
    public void syncTimeout(final Channel<EventReply> chan) throws InterruptedException {
        Logging.logEvent(this);
        // The reply goes out before the actions below run, so the caller learns the event was
        // accepted without waiting for them.
        chan.write(PromptReply.ACCEPTED);
        final Actions act = getContext().getActions();
        act.makePartialContact();
        act.signalAReset();
        // Restarting the timer makes the partial contact and reset repeat once each timer period
        // until a PLC status arrives.
        act.startSyncTimer();
    }

    @Override
    public void resync(final Channel<EventReply> chan) throws InterruptedException {
        Logging.logEvent(this);
        chan.write(PromptReply.ACCEPTED);
        getContext().getActions().makeFullContact();
        getContext().getActions().signalAReset();
    }

    @Override
    public void plcIsEnabled(final Channel<EventReply> chan) throws InterruptedException {
        Logging.logEvent(this);
        chan.write(PromptReply.ACCEPTED);
        // The flag is set before the transition, so it is already in place when makeTransition
        // runs this state's exit and then InSync's entry.
        getContext().setPLCEnabled(Boolean.TRUE);
        // A null Runnable means no transition action runs. The InSync instance is created on first
        // use and reused after that.
        getContext().makeTransition(getContext().getInSyncState(), null);
    }

    @Override
    public void plcIsDisabled(final Channel<EventReply> chan) throws InterruptedException {
        Logging.logEvent(this);
        chan.write(PromptReply.ACCEPTED);
        getContext().setPLCEnabled(Boolean.FALSE);
        getContext().makeTransition(getContext().getInSyncState(), null);
    }

    @Override
    public void contactLost(final Channel<EventReply> chan, final String message) throws InterruptedException {
        // The event is accepted and nothing else happens; the machine stays in this state.
        chan.write(PromptReply.ACCEPTED);
    }

    @Override
    public void timer(final Channel<EventReply> chan) throws InterruptedException {
        chan.write(PromptReply.ACCEPTED);
    }
}
