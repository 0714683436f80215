package org.galvirio.ccs.subsystem.shutter.statemachine;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.galvirio.ccs.subsystem.shutter.common.PhysicalState;
import org.galvirio.ccs.subsystem.shutter.common.SoftwareState;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

public class InSyncTest {

    /**
     * Test of state machine transitions work.
     */
    @Test
    public void testTransitions() throws InterruptedException {
        Actions mockActions = mock(Actions.class);
        TopContext mockContext = mock(TopContext.class);
        InSync sm = new InSync(mockActions, mockContext);
        // Stubbed before init(), which queries it exactly once and publishes the result.
        when(mockContext.getPLCEnabled()).thenReturn(Boolean.TRUE);
        Channel<EventReply> chan = new DummyChannel<>();

        sm.init();
        // Entering InSync sets no physical state.
        verify(mockActions, never()).setPhysicalState(any());
        verify(mockActions, times(1)).setSoftwareState(SoftwareState.STILL);
        // The any() count matches the STILL count, so no other setSoftwareState overload or value
        // was used.
        verify(mockActions, times(1)).setSoftwareState(any());  // ensure no reason was set
        verify(mockActions, times(1)).publishEnableStatus(true);
        verify(mockContext, times(1)).getPLCEnabled();

        sm.disable(chan);
        verify(mockActions, times(1)).setSoftwareState(SoftwareState.DISABLED);
        verify(mockActions, times(2)).setSoftwareState(any());  // ensure no reason was set
        // Disabling reports the physical state as OTHER once per transition.
        verify(mockActions, times(1)).setPhysicalState(PhysicalState.OTHER);
        verify(mockActions, times(1)).publishEnableStatus(false);
        // must have been rebuilt empty after the transition
        Assertions.assertNull(sm.getEnabledState().getState(),
                "Enabled didn't forget its current state when exited.");

        // Cannot test transitions to Enabled as it delegates to Maint or Prod
        // and we can't instantiate such states to test for.
        // Try to go back to Enabled (well, Prod).
        // Every time we transition between Enabled and Disabled, new Enabled
        //  states are instantiated.  So we should not recall stuff set by
        //  methods such as resetSucceeded because those methods never get called!
        sm.enable(chan);
        // Enabling returns the software state to STILL.
        verify(mockActions, times(2)).setSoftwareState(SoftwareState.STILL);
        verify(mockActions, times(3)).setSoftwareState(any());  // ensure no reason was set

        // Disable again.
        sm.disable(chan);
        verify(mockActions, times(2)).setSoftwareState(SoftwareState.DISABLED);
        verify(mockActions, times(4)).setSoftwareState(any());  // ensure no reason was set
        verify(mockActions, times(2)).setPhysicalState(PhysicalState.OTHER);
        // true was published by init() and enable(); false was published by the two disable()
        // calls.
        verify(mockActions, times(2)).publishEnableStatus(true);
        verify(mockActions, times(2)).publishEnableStatus(false);
        Assertions.assertNull(sm.getEnabledState().getState(),
                "Enabled didn't forget its current state when exited.");

        // Cannot test other stuff, delegation is not supported.
        verifyNoMoreInteractions(mockActions);
        // Any call not verified above, on either mock, fails the test. A new side effect in these
        // transitions therefore needs a matching verify.
        verifyNoMoreInteractions(mockContext);
    }
}
