/*
 * Checks that EventReply.accepted() returns the shared PromptReply.ACCEPTED instance, and that
 * this instance reports acceptance even when wasAccepted is passed null.
 */
package org.galvirio.ccs.subsystem.shutter.statemachine;

import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class EventReplyTest {
    /** Test the default accepted() method. */
    @Test
    public void testAccepted() throws InterruptedException, TimeoutException {
        EventReply reply = EventReply.accepted();
        Assertions.assertTrue(reply.wasAccepted(null));
        Assertions.assertSame(PromptReply.ACCEPTED, reply);
    }
}
