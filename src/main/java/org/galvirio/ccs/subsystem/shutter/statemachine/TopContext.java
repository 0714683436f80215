package org.galvirio.ccs.subsystem.shutter.statemachine;

/**
 * The outermost context of the state machine, which starts out of sync with
 * the PLC.
 */
public class TopContext implements Context<TopContext> {

    private final Actions actions;
    private State<TopContext> state;
    private SyncError syncErrorState;
    private InSync inSyncState;
    private Boolean plcEnabled;

    public TopContext(final Actions actions) {
        this.actions = actions;
    }

    @Override
    public String getName() {
        return "Top";
    }

    @Override
    public State<TopContext> getState() {
        return state;
    }

    @Override
    public void init() {
        makeTransition(getSyncErrorState(), null);
    }

    @Override
    public void finish() {
        if (state != null) {
            state.exit();
            state = null;
        }
    }

    @Override
    public Actions getActions() {
        return actions;
    }

    @Override
    public void makeTransition(final State<TopContext> next, final Runnable trans) {
        if (state != null) {
            state.exit();
        }
        if (trans != null) {
            trans.run();
        }
        state = next;
        next.entry();
    }

    /**
     * Whether the PLC was enabled when the machine last got in sync.
     *
     * @return {@code true} if it was enabled.
     */
    public Boolean getPLCEnabled() {
        return plcEnabled;
    }

    void setPLCEnabled(final Boolean enabled) {
        plcEnabled = enabled;
    }

    synchronized SyncError getSyncErrorState() {
        if (syncErrorState == null) {
            syncErrorState = new SyncError(this);
        }
        return syncErrorState;
    }

    synchronized InSync getInSyncState() {
        if (inSyncState == null) {
            inSyncState = new InSync(actions, this);
        }
        return inSyncState;
    }
}
