package org.galvirio.ccs.subsystem.shutter.statemachine;

/**
 * A state that holds sub-states of its own. Events that a subclass doesn't
 * handle go to the current sub-state.
 *
 * @param <S> the type of this state as the context of its sub-states.
 * @param <C> the context holding this state.
 */
abstract class CompositeState<S extends Context<?>, C extends Context<?>> implements State<C>, Context<S> {

    private final Actions actions;
    private final C context;
    private State<S> state;

    CompositeState(final Actions actions, final C context) {
        this.actions = actions;
        this.context = context;
    }

    @Override
    public C getContext() {
        return context;
    }

    @Override
    public Actions getActions() {
        return actions;
    }

    @Override
    public String getName() {
        return Logging.name(this);
    }

    @Override
    public State<S> getState() {
        return state;
    }

    @Override
    public void makeTransition(final State<S> next, final Runnable trans) {
        if (state != null) {
            state.exit();
        }
        if (trans != null) {
            trans.run();
        }
        state = next;
        next.entry();
    }

    @Override
    public void finish() {
        if (state != null) {
            state.exit();
            state = null;
        }
    }
}
