package org.galvirio.ccs.subsystem.shutter.statemachine;

import java.time.Duration;
import java.util.concurrent.TimeoutException;

/**
 * A summary of the result of one event. If the PLC has already been instructed
 * to take an action, this method returns {@code true} as soon as possible,
 * signaling that the event was accepted, and then later returns further
 * information.
 */
public interface EventReply {

    /* Convenience method for creating an accepted status object */
    public static EventReply accepted() {
        // This returns the single shared accepted instance, so no new object is created on each
        // call.
        return PromptReply.ACCEPTED;
    }
    
    /**
     * The status of the request.
     *
     * @param timeout how long to wait for the request to be accepted or
     * rejected.
     * @return {@code true} if the request was accepted, or {@code false} if the
     * request could not be accepted.
     * @throws InterruptedException if this thread is interrupted while waiting
     * for the event to be accepted or rejected.
     * @throws java.util.concurrent.TimeoutException if no reply is received
     * before the timeout.
     */
    boolean wasAccepted(final Duration timeout) throws InterruptedException, TimeoutException;

    /**
     * A message explaining why the request either succeeded or failed.
     *
     * @return a messaging explaining why the request succeeded or failed.
     * @throws InterruptedException if this thread was interrupted while waiting
     * for the result.
     */
    String getMessage() throws InterruptedException;

}
