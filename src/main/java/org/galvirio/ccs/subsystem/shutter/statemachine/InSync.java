/*
 * Composite state for the time the PLC is in contact. Entry enables the watchdog, then picks the
 * Enabled or Disabled sub-state from the context's PLC enable flag; exit finishes the sub-state
 * before disabling the watchdog. A lost contact moves the top context to its sync-error state,
 * with an alert and the end of contact as the transition action. Heartbeat timer events relay a
 * numbered Timer message, and PLC enabled or disabled status reports are accepted with no action
 * here.
 */
package org.galvirio.ccs.subsystem.shutter.statemachine;

import java.util.logging.Logger;

import org.galvirio.ccs.subsystem.shutter.plc.Timer;

/**
 * In contact with the PLC: the watchdog checks that the contact lasts, and
 * the heartbeat keeps it busy while idle.
 */
class InSync extends CompositeState<InSync, TopContext> {

    private static final Logger LOG = Logger.getLogger(InSync.class.getName());

    /**
     * The counter is pre-incremented before each relay, so the first Timer carries 1 and the
     * second carries 2. It is an int, so it wraps to a negative value after 2147483647 heartbeats.
     */
    private int heartbeats = 0;

    InSync(final Actions actions, final TopContext context) {
        super(actions, context);
    }

    @Override
    public Logger getLogger() {
        return LOG;
    }

    @Override
    public void entry() {
        Logging.logEntry(this);
        getActions().enableWatchdog();
        init();
    }

    @Override
    public void init() {
        // Boolean.TRUE.equals treats a null flag the same as false, so Disabled is selected unless
        // the flag is exactly TRUE.
        makeTransition(Boolean.TRUE.equals(getContext().getPLCEnabled()) ? getEnabledState() : getDisabledState(),
                       null);
    }

    @Override
    public void exit() {
        finish();
        getActions().disableWatchdog();
        Logging.logExit(this);
    }

    /**
     * Each sub-state is created on first request and reused after that. The synchronized keyword
     * keeps two threads from each creating their own instance.
     */
    synchronized Enabled getEnabledState() {
        if (enabledState == null) {
            enabledState = new Enabled(getActions(), this);
        }
        return enabledState;
    }

    synchronized Disabled getDisabledState() {
        if (disabledState == null) {
            disabledState = new Disabled(this);
        }
        return disabledState;
    }

    @Override
    public void contactLost(final Channel<EventReply> chan, final String message) throws InterruptedException {
        Logging.logEvent(this);
        chan.write(PromptReply.ACCEPTED);
        // The transition is made on the top context, not on InSync, because the target state lies
        // outside InSync. The alert and the contact termination run as the transition action.
        getContext().makeTransition(getContext().getSyncErrorState(), () -> {
            getActions().raiseSyncAlert(message);
            getActions().terminateContact();
        });
    }

    @Override
    public void timer(final Channel<EventReply> chan) throws InterruptedException {
        chan.write(PromptReply.ACCEPTED);
        // The reply is written first; the relay then sends the next heartbeat number.
        getActions().relay(new Timer(++heartbeats));
    }

    @Override
    public void plcIsEnabled(final Channel<EventReply> chan) throws InterruptedException {
        chan.write(PromptReply.ACCEPTED);
    }

    @Override
    public void plcIsDisabled(final Channel<EventReply> chan) throws InterruptedException {
        chan.write(PromptReply.ACCEPTED);
    }

    @Override
    public void brakePowerChange(final Channel<EventReply> chan, final boolean isPowerOn) throws InterruptedException {
        Logging.logEvent(this);
        chan.write(PromptReply.ACCEPTED);
        getActions().publishBrakePowerStatus(isPowerOn);
    }

    private Enabled enabledState;
    private Disabled disabledState;
}
