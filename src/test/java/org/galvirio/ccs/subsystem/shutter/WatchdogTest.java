/*
 * Checks that Watchdog tells the state machine that contact is lost only when a check finds no
 * message counted since the previous check. A mock StateMachine is put into the private centralSm
 * field before start.
 */
package org.galvirio.ccs.subsystem.shutter;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.after;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

public class WatchdogTest {

    @Test
    public void testContactLost() throws Exception {
        final StateMachine sm = mock(StateMachine.class);
        final Watchdog dog = new Watchdog();
        final Field field = Watchdog.class.getDeclaredField("centralSm");
        field.setAccessible(true);
        field.set(dog, sm);
        dog.start();
        try {
            // Let the first timed check pass while the watchdog is disabled.
            Thread.sleep(300);
            dog.enable();
            // This check sees one counted message and must report nothing, even after a 300 ms
            // wait.
            dog.countMessage();
            dog.checkMessageCount();
            verify(sm, after(300).never()).contactLost(any(), anyString());
            // No message has been counted since the last check, so this one reports lost contact.
            dog.checkMessageCount();
            verify(sm, timeout(1000)).contactLost(any(), anyString());
        } finally {
            dog.shutdown();
        }
    }
}
