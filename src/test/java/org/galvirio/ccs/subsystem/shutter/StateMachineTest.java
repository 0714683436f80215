/*
 * Tests StateMachine alone by putting a Mockito mock of Actions into its private actions field
 * before start, so each transition shows up as calls on the mock and each guard is steered by
 * stubbed answers. Every event is sent through a SynchronousChannel, and send checks whether the
 * reply accepted it. Calls on the mock may come after the reply, so verifications wait with a
 * timeout. startInSync brings each test to STILL by way of SYNC_ERROR, resync and plcIsEnabled,
 * and then checks that a second resync is refused.
 */
package org.galvirio.ccs.subsystem.shutter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.EnumSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisAbsolute;
import org.galvirio.ccs.subsystem.shutter.common.PLCError;
import org.galvirio.ccs.subsystem.shutter.common.PhysicalState;
import org.galvirio.ccs.subsystem.shutter.common.ShutterSide;
import org.galvirio.ccs.subsystem.shutter.common.SoftwareState;
import org.galvirio.ccs.subsystem.shutter.plc.CloseShutter;
import org.galvirio.ccs.subsystem.shutter.plc.Error;
import org.galvirio.ccs.subsystem.shutter.plc.GoToProd;
import org.galvirio.ccs.subsystem.shutter.plc.MotionDonePLC;
import org.galvirio.ccs.subsystem.shutter.plc.MoveAxisAbsolutePLC;
import org.galvirio.ccs.subsystem.shutter.plc.TakeExposure;
import org.galvirio.ccs.subsystem.shutter.statemachine.Actions;
import org.galvirio.ccs.subsystem.shutter.statemachine.Channel;
import org.galvirio.ccs.subsystem.shutter.statemachine.EventReply;
import org.galvirio.ccs.subsystem.shutter.statemachine.SynchronousChannel;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class StateMachineTest {

    /**
     * Lets both method references such as sm::gotoProd and lambdas that add arguments go through
     * the single send helper.
     */
    private interface Event {

        void send(Channel<EventReply> chan) throws InterruptedException;
    }

    private final Actions act = mock(Actions.class);
    private final StateMachine sm = new StateMachine();
    /**
     * One mock motion is reused for every motionDone, so the sendProfile count builds up over a
     * test.
     */
    private final MotionDonePLC motion = mock(MotionDonePLC.class);

    private String send(final Event ev, final boolean accepted) throws Exception {
        final SynchronousChannel<EventReply> chan = new SynchronousChannel<>();
        ev.send(chan);
        final EventReply reply = chan.read();
        // The reply is checked with a zero wait, and its message is shown if acceptance differs.
        Assertions.assertEquals(accepted, reply.wasAccepted(Duration.ZERO), reply.getMessage());
        return reply.getMessage();
    }

    private void verifyState(final SoftwareState state, final int times) {
        // times counts every call with this state since start, so tests pass running totals:
        // CLOSED is 1 after the first gotoProd and 3 after the second exposure cycle.
        verify(act, timeout(1000).times(times)).setSoftwareState(state);
    }

    @BeforeEach
    public void startInSync() throws Exception {
        // The mock has to be in place before start, because the calls from startup are verified on
        // it.
        final Field field = StateMachine.class.getDeclaredField("actions");
        field.setAccessible(true);
        field.set(sm, act);
        // Every axis reports enabled unless a test restubs it.
        when(act.axisIsEnabled(any())).thenReturn(true);
        sm.start();
        verifyState(SoftwareState.SYNC_ERROR, 1);
        verify(act, timeout(1000)).makeFullContact();
        send(sm::resync, true);
        send(sm::plcIsEnabled, true);
        verify(act, timeout(1000)).enableWatchdog();
        verifyState(SoftwareState.STILL, 1);
        verify(act).cancelSyncTimer();
        // Once in STILL, a further resync is refused.
        send(sm::resync, false);
    }

    @AfterEach
    public void stop() {
        sm.shutdown();
    }

    private void gotoProd(final int times) throws Exception {
        send(sm::gotoProd, true);
        verifyState(SoftwareState.CLOSED, times);
        // The GoToProd relay count is cumulative in the same way as the state count.
        verify(act, times(times)).relay(any(GoToProd.class));
    }

    @Test
    public void testExposures() throws Exception {
        // Consecutive answers: the first call gets the message and later ones get null. The
        // refused takeExposure before prod must not use up the message, for gotoProd to receive
        // it.
        when(act.shutterIsReady()).thenReturn("The axes are not calibrated.", (String) null);
        send(c -> sm.takeExposure(c, Duration.ofSeconds(1)), false);
        Assertions.assertEquals("The axes are not calibrated.", send(sm::gotoProd, false));
        gotoProd(1);

        // A null exposure time is refused, with a message that names null.
        Assertions.assertTrue(send(c -> sm.takeExposure(c, null), false).contains("null"));
        // true and then false, so only the next exposure is found invalid and later checks pass.
        when(act.isBadExposureTime(any())).thenReturn(true, false);
        Assertions.assertTrue(send(c -> sm.takeExposure(c, Duration.ofSeconds(-1)), false).contains("invalid"));
        // The PLUSX brake is engaged for one check only, and the attempt after it clears this
        // guard.
        when(act.brakeIsEngaged(ShutterSide.PLUSX)).thenReturn(true, false);
        Assertions.assertTrue(send(c -> sm.takeExposure(c, Duration.ofSeconds(1)), false).contains("brake"));

        // With every guard now passing, the exposure is accepted and relayed.
        send(c -> sm.takeExposure(c, Duration.ofSeconds(1)), true);
        verify(act, timeout(1000)).relay(any(TakeExposure.class));
        verifyState(SoftwareState.OPENING, 1);
        // The first motion ends the opening and the second ends the closing; CLOSED reaches 2,
        // counting gotoProd.
        send(c -> sm.motionDone(c, motion), true);
        verifyState(SoftwareState.OPENED, 1);
        send(c -> sm.motionDone(c, motion), true);
        verifyState(SoftwareState.CLOSED, 2);

        // From CLOSED, openShutter needs only one motion to reach OPENED, and the physical state
        // is set to OPENED a second time.
        send(sm::openShutter, true);
        send(c -> sm.motionDone(c, motion), true);
        verifyState(SoftwareState.OPENED, 2);
        verify(act, timeout(1000).times(2)).setPhysicalState(PhysicalState.OPENED);
        send(sm::closeShutter, true);
        verify(act, timeout(1000)).relay(any(CloseShutter.class));
        verifyState(SoftwareState.CLOSING, 1);
        send(c -> sm.motionDone(c, motion), true);
        verifyState(SoftwareState.CLOSED, 3);
        // Each of the four motions has had its profile sent.
        verify(act, timeout(1000).times(4)).sendProfile(motion);
    }

    @Test
    public void testMaintenance() throws Exception {
        // Centering runs in two phases, each started after a motion, and CENTERING is set once per
        // phase.
        send(sm::gotoCenter, true);
        verify(act, timeout(1000)).startFirstCentering();
        send(c -> sm.motionDone(c, motion), true);
        verify(act, timeout(1000)).startSecondCentering();
        verifyState(SoftwareState.CENTERING, 2);
        // A gotoCenter is refused while centering is under way.
        send(sm::gotoCenter, false);
        send(c -> sm.motionDone(c, motion), true);
        verifyState(SoftwareState.STILL, 2);

        send(c -> sm.moveAxisAbsolute(c, new MoveAxisAbsolute("-X", 300., 50.)), true);
        verify(act, timeout(1000)).relay(any(MoveAxisAbsolutePLC.class));
        // Restubs only MINUSX, and the refusal names the axis as the command gave it, "-X".
        when(act.axisIsEnabled(ShutterSide.MINUSX)).thenReturn(false);
        Assertions.assertEquals("The axis -X is not enabled.",
                send(c -> sm.moveAxisAbsolute(c, new MoveAxisAbsolute("-X", 300., 50.)), false));
    }

    @Test
    public void testResetErrorAndContactLost() throws Exception {
        gotoProd(1);
        // Reset from CLOSED resets the PLC, marks the physical state OTHER and goes back to STILL.
        send(sm::reset, true);
        verify(act, timeout(1000)).resetPLC();
        verify(act, timeout(1000)).setPhysicalState(PhysicalState.OTHER);
        verifyState(SoftwareState.STILL, 2);

        gotoProd(2);
        final Error err = new Error(0, EnumSet.of(PLCError.HOME_LIMIT));
        // A PLC error in CLOSED is accepted, raises an alert that carries it and goes back to
        // STILL.
        send(c -> sm.error(c, err), true);
        verify(act, timeout(1000)).raisePLCAlert(err);
        verify(act, timeout(1000).times(2)).setPhysicalState(PhysicalState.OTHER);
        verifyState(SoftwareState.STILL, 3);

        // Losing contact raises a sync alert, ends contact, turns the watchdog off and goes to
        // SYNC_ERROR.
        send(c -> sm.contactLost(c, "Lost."), true);
        verify(act, timeout(1000)).raiseSyncAlert("Lost.");
        verify(act, timeout(1000)).terminateContact();
        verify(act, timeout(1000)).disableWatchdog();
        verifyState(SoftwareState.SYNC_ERROR, 2);
        // gotoProd is refused in SYNC_ERROR, while plcIsEnabled alone brings back STILL without a
        // resync.
        send(sm::gotoProd, false);
        send(sm::plcIsEnabled, true);
        verifyState(SoftwareState.STILL, 4);
        verify(act, never()).raiseStopCmdAlert();
    }
}
