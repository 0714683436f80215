/*
 * Drives an Enabled state machine with mocked Actions and a mocked InSync context, checking
 * cumulative call counts on the Actions mock after each event. Reset and error each set the
 * physical state to OTHER, and reset also calls resetPLC. A gotoProd event queries shutterIsReady
 * and relays a GoToProd message. After every exit, the test checks that the exited substate holds
 * a null current state. Events reply on a DummyChannel, which only keeps the last message written
 * to it.
 */
package org.galvirio.ccs.subsystem.shutter.statemachine;

import java.util.EnumSet;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.galvirio.ccs.subsystem.shutter.common.PLCError;
import org.galvirio.ccs.subsystem.shutter.common.PhysicalState;
import org.galvirio.ccs.subsystem.shutter.plc.Error;
import org.galvirio.ccs.subsystem.shutter.plc.GoToProd;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

public class EnabledTest {

    /**
     * Test of state machine transitions work.
     */
    @Test
    public void testTransitions() throws InterruptedException {
        InSync dummyContext = mock(InSync.class);
        Actions mockActions = mock(Actions.class);
        // Ready the first two times gotoProd is called, not ready after that.
        when(mockActions.shutterIsReady()).thenReturn(null, null, "Not ready.");
        // The mocked InSync serves only as the context, and the end of the test expects
        // openShutter to touch neither mock.
        Enabled sm = new Enabled(mockActions, dummyContext);
        Channel<EventReply> chan = new DummyChannel<>();

        sm.init();

        sm.reset(chan);
        verify(mockActions, times(1)).resetPLC();
        verify(mockActions, times(1)).setPhysicalState(PhysicalState.OTHER);

        sm.error(chan, new Error(0, EnumSet.noneOf(PLCError.class)));
        verify(mockActions, times(2)).setPhysicalState(PhysicalState.OTHER);

        // Counts are cumulative across the whole test, so this is the first shutterIsReady query
        // and the first GoToProd relay.
        sm.gotoProd(chan);
        verify(mockActions, times(1)).shutterIsReady();
        verify(mockActions, times(1)).relay(any(GoToProd.class));
        Assertions.assertNull(sm.getMaintState().getState(),
                "Maint didn't forget its current state when exited.");

        sm.error(chan, new Error(0, EnumSet.noneOf(PLCError.class)));
        verify(mockActions, times(3)).setPhysicalState(PhysicalState.OTHER);
        Assertions.assertNull(sm.getProdState().getState(),
                "Prod didn't forget its current state when exited.");

        sm.gotoProd(chan);
        verify(mockActions, times(2)).shutterIsReady();
        verify(mockActions, times(2)).relay(any(GoToProd.class));
        Assertions.assertNull(sm.getMaintState().getState(),
                "Maint didn't forget its current state when exited.");

        sm.reset(chan);
        verify(mockActions, times(4)).setPhysicalState(PhysicalState.OTHER);
        verify(mockActions, times(2)).resetPLC();
        Assertions.assertNull(sm.getProdState().getState(),
                "Prod didn't forget its current state when exited.");

        // The third readiness query returns "Not ready.", and the test checks only that it was
        // asked, not whether GoToProd was relayed again.
        sm.gotoProd(chan);
        verify(mockActions, times(3)).shutterIsReady();

        // Cannot test other transitions because they're ack()s requiring a futureState.
        // Cannot test other stuff, delegation is not supported.
        reset(mockActions);
        // Resetting the mock above wiped all earlier recorded calls, so verifyNoInteractions sees
        // only what openShutter does.
        sm.openShutter(chan);    // nothing happens
        verifyNoInteractions(mockActions);
        verifyNoInteractions(dummyContext);
    }
}
