package org.galvirio.ccs.subsystem.shutter.statemachine;

import java.time.Duration;

/**
 * A reply that is known as soon as the event is handled.
 */
public class PromptReply implements EventReply {

    /** The reply to every accepted event. */
    public static final PromptReply ACCEPTED = new PromptReply(true, "Accepted.");

    private final boolean accepted;
    private final String message;

    private PromptReply(final boolean accepted, final String message) {
        this.accepted = accepted;
        this.message = message;
    }

    /**
     * A rejection.
     *
     * @param reason why the event was rejected.
     */
    public PromptReply(final String reason) {
        this(false, reason);
    }

    @Override
    public boolean wasAccepted(final Duration timeout) {
        return accepted;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
