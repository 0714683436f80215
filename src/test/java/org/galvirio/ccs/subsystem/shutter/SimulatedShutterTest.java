/*
 * Feeds PLC commands straight into SimulatedShutter and reads its replies from the shared queue in
 * the order they arrive, decoding each one by the class that PLCVariableDictionary gives for its
 * variable name. Each command first gives an ack that echoes it, checked by send, and then any
 * MotionDonePLC and ShutterStatusPLC replies, checked by motion and status. Positions carry over
 * from step to step of the one test, so the order of sends matters. At the end the queue must be
 * empty, which proves that no unexpected reply was sent.
 */
package org.galvirio.ccs.subsystem.shutter;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.galvirio.ccs.subsystem.motorplatform.bus.HomeAxis;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisAbsolute;
import org.galvirio.ccs.subsystem.shutter.common.Axis;
import org.galvirio.ccs.subsystem.shutter.common.EncoderSample;
import org.galvirio.ccs.subsystem.shutter.common.ShutterSide;
import org.galvirio.ccs.subsystem.shutter.plc.ChangeBrakeState;
import org.galvirio.ccs.subsystem.shutter.plc.CloseShutter;
import org.galvirio.ccs.subsystem.shutter.plc.GoToProd;
import org.galvirio.ccs.subsystem.shutter.plc.HomeAxisPLC;
import org.galvirio.ccs.subsystem.shutter.plc.MotionDonePLC;
import org.galvirio.ccs.subsystem.shutter.plc.MoveAxisAbsolutePLC;
import org.galvirio.ccs.subsystem.shutter.plc.MsgToPLC;
import org.galvirio.ccs.subsystem.shutter.plc.OpenShutter;
import org.galvirio.ccs.subsystem.shutter.plc.PLCMsg;
import org.galvirio.ccs.subsystem.shutter.plc.ShutterStatusPLC;
import org.galvirio.ccs.subsystem.shutter.plc.TakeExposure;
import org.galvirio.ccs.subsystem.shutter.plc.ToggleSafetyCheck;
import org.galvirio.ccs.subsystem.shutter.status.MotionDone;
import org.galvirio.ccs.utilities.scheduler.Scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static org.galvirio.ccs.subsystem.shutter.common.ShutterSide.MINUSX;
import static org.galvirio.ccs.subsystem.shutter.common.ShutterSide.PLUSX;

public class SimulatedShutterTest {

    /**
     * The same dictionary is given to the simulator and used for decoding, so the variable names
     * agree.
     */
    private final PLCVariableDictionary dict = new PLCVariableDictionary();
    private final BlockingQueue<SimMessage> queue = new LinkedBlockingQueue<>();
    private final Scheduler sched = new Scheduler("sim", 1);
    /**
     * The simulator writes its replies into queue, which the test then polls.
     */
    private final SimulatedShutter sim = new SimulatedShutter(sched, queue, dict);

    @AfterEach
    public void stop() {
        // Stops the scheduler's tasks so that none outlives the test.
        sched.shutdownNow();
    }

    @Test
    public void testReplies() throws Exception {
        sim.start();
        // PLUSX starts deployed at 750 mm, MINUSX at home at 750 mm.
        status(750, 750, false, true);
        // Opening moves PLUSX from 750 to 0, and MINUSX stays at 750.
        send(new OpenShutter());
        motion(PLUSX, 750, 0);
        status(0, 750, false, true);
        // Closing from the open state moves MINUSX from 750 to 0.
        send(new CloseShutter());
        motion(MINUSX, 750, 0);
        status(0, 0, false, true);
        // Open then close: MINUSX retracts, PLUSX deploys.
        send(new TakeExposure(Duration.ofSeconds(1)));
        motion(MINUSX, 0, 750);
        status(0, 750, false, true);
        motion(PLUSX, 0, 750);
        status(750, 750, false, true);
        // "+X" selects PLUSX, which moves from 750 to the absolute position 100.
        send(new MoveAxisAbsolutePLC(new MoveAxisAbsolute("+X", 100, 10)));
        motion(PLUSX, 750, 100);
        status(100, 750, false, true);
        // The brake of AXIS1 shows up on MINUSX in the status, and no motion is reported.
        send(new ChangeBrakeState(Axis.AXIS1, ChangeBrakeState.State.ENGAGED));
        status(100, 750, true, true);
        // Homing reports a dummy motion at 0 and no status.
        send(new HomeAxisPLC(new HomeAxis("-X")));
        // Homing gives only this motion after the ack, so the next message read is the ack of
        // ToggleSafetyCheck.
        MotionDone home = next(MotionDonePLC.class).getStatusBusMessage();
        assertEquals(MINUSX, home.getSide());
        assertEquals(0., home.getEndPosition());
        assertTrue(home.isDummy());
        send(new ToggleSafetyCheck());
        status(100, 750, true, false);
        // Production resets positions and brakes, not the safety flag.
        send(new GoToProd());
        status(750, 750, false, false);
        // A close with no open before it, as at startup: the closed side stays where it is.
        send(new CloseShutter());
        // The closing side reports a motion that ends at 750, where it already is.
        final MotionDone close = next(MotionDonePLC.class).getStatusBusMessage();
        assertEquals(PLUSX, close.getSide());
        assertEquals(750., close.getEndPosition());
        status(750, 750, false, false);
        // Nothing is left unread, so no step produced more replies than were checked.
        assertTrue(queue.isEmpty());
    }

    /** Hand a message to the simulator and check that its ack comes back first, echoing it. */
    private void send(final MsgToPLC msg) throws Exception {
        // poll then waits up to 5 s for the ack, which must be the first message after the
        // command.
        sim.accept(msg);
        final SimMessage ack = poll();
        final PLCVariableDictionary.InVariable var = dict.getInVariable(msg.getClass());
        // The ack uses the ack name of the command's input variable, not an output variable.
        assertEquals(var.ackName, ack.getVarName());
        // The ack's bytes, decoded by the command's own class, must print the same as the command.
        assertEquals(msg.toString(), decode(msg.getClass(), ack).toString());
    }

    /**
     * Takes the next reply and requires it to be of the expected class; a name the dictionary
     * doesn't know gives a null variable and fails.
     */
    private <T extends PLCMsg> T next(final Class<T> expected) throws Exception {
        final SimMessage msg = poll();
        final PLCVariableDictionary.OutVariable var = dict.getOutVariable(msg.getVarName());
        assertNotNull(var, msg.getVarName());
        assertEquals(expected, var.msgClass);
        return expected.cast(decode(var.msgClass, msg));
    }

    private void motion(final ShutterSide side, final double start, final double end) throws Exception {
        final MotionDone m = next(MotionDonePLC.class).getStatusBusMessage();
        assertEquals(side, m.getSide());
        assertEquals(start, m.getStartPosition());
        assertEquals(end, m.getEndPosition());
        // Every motion must carry 16 Hall transitions and 10 encoder samples.
        assertEquals(16, m.getHallTransitions().size());
        final List<EncoderSample> samples = m.getEncoderSamples();
        assertEquals(10, samples.size());
        // The samples run strictly from the start towards the end.
        double last = start;
        for (EncoderSample s : samples) {
            // Both products must share the sign of end - start, so each sample lies strictly
            // between the previous one and the end. From 750 to 0 a sample of 700 gives
            // (-50)(-750) > 0 and (-700)(-750) > 0. A move with equal start and end can never
            // pass, so the no-op close above is checked by hand.
            assertTrue((s.getPosition() - last) * (end - start) > 0 && (end - s.getPosition()) * (end - start) > 0,
                    samples.toString());
            last = s.getPosition();
        }
    }

    private void status(final double plusX, final double minusX, final boolean minusXBrake, final boolean safety)
            throws Exception {
        final ShutterStatusPLC st = next(ShutterStatusPLC.class);
        assertEquals(plusX, st.getAxisStatus(PLUSX).getActPos());
        assertEquals(minusX, st.getAxisStatus(MINUSX).getActPos());
        // The PLUSX brake is expected to be released in every status this test reads.
        assertEquals(false, st.getAxisStatus(PLUSX).isBrakeEngaged());
        assertEquals(minusXBrake, st.getAxisStatus(MINUSX).isBrakeEngaged());
        assertEquals(safety, st.isSafetyOn());
    }

    private SimMessage poll() throws InterruptedException {
        // A null after 5 s means the simulator sent nothing, which fails with a clear message.
        final SimMessage msg = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull(msg, "No reply from the simulator.");
        return msg;
    }

    private static PLCMsg decode(final Class<? extends PLCMsg> cls, final SimMessage msg) throws Exception {
        final ByteBuffer data = msg.getData();
        // Every message class needs a public constructor that takes a ByteBuffer.
        final PLCMsg decoded = cls.getConstructor(ByteBuffer.class).newInstance(data);
        // The decoder must consume every byte, so a length mismatch between encoding and decoding
        // is caught.
        assertTrue(!data.hasRemaining(), "Bytes left over by " + cls.getSimpleName());
        return decoded;
    }
}
