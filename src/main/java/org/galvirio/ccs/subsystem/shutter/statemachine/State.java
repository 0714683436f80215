package org.galvirio.ccs.subsystem.shutter.statemachine;

import java.util.logging.Logger;

/**
 * A state of the machine, held by a context.
 *
 * @param <C> the context holding this state.
 */
interface State<C extends Context<?>> extends Events {

    C getContext();

    /** Run the entry actions of this state. */
    void entry();

    /** Run the exit actions of this state. */
    void exit();

    Logger getLogger();
}
