package org.galvirio.ccs.subsystem.shutter.statemachine;

/**
 * Log entry to and exit from states, and the events they handle, with the
 * logger of each state.
 */
final class Logging {

    private static final StackWalker WALKER = StackWalker.getInstance();

    private Logging() {
    }

    static void logEntry(final State<?> state) {
        state.getLogger().fine(() -> "Entering " + name(state) + ".");
    }

    static void logExit(final State<?> state) {
        state.getLogger().fine(() -> "Exiting " + name(state) + ".");
    }

    /**
     * Log the event that called this method.
     *
     * @param state the state handling the event.
     */
    static void logEvent(final State<?> state) {
        final String event = WALKER.walk(s -> s.skip(1).findFirst()).get().getMethodName();
        state.getLogger().fine(() -> "Event " + event + " in " + name(state) + ".");
    }

    static String name(final State<?> state) {
        return state.getClass().getSimpleName();
    }
}
