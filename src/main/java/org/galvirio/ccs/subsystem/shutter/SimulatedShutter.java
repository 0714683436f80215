package org.galvirio.ccs.subsystem.shutter;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisAbsolute;
import org.galvirio.ccs.subsystem.shutter.common.Axis;
import org.galvirio.ccs.subsystem.shutter.common.EncoderSample;
import org.galvirio.ccs.subsystem.shutter.common.HallTransition;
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
import org.galvirio.ccs.subsystem.shutter.sim.CubicSCurve;
import org.galvirio.ccs.subsystem.shutter.sim.MotionProfile;
import org.galvirio.ccs.subsystem.shutter.status.MotionDone;
import org.galvirio.ccs.subsystem.shutter.status.PtpDeviceState;
import org.galvirio.ccs.utilities.scheduler.Scheduler;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * Simulate shutter controller hardware. Messages sent to the controller are
 * acknowledged and interpreted, and simulated motion and status messages are
 * sent back.
 */
public final class SimulatedShutter {

    private static final Logger LOG = Logger.getLogger(SimulatedShutter.class.getName());
    private final Scheduler scheduler;
    private final BlockingQueue<SimMessage> outQueue;
    private final BlockingQueue<MsgToPLC> inQueue;
    private final PLCVariableDictionary dictionary;

    /**
     * Construct a shutter controller simulator.
     *
     * @param scheduler {@link Scheduler} to use.
     * @param outQueue the queue to which outgoing
     * {@link org.galvirio.ccs.subsystem.shutter.SimMessage messages} should be
     * enqueued.
     * @param dictionary the {@link PLCVariableDictionary} defining the PLC
     * variables used for communication.
     */
    SimulatedShutter(final Scheduler scheduler,
                     final BlockingQueue<SimMessage> outQueue,
                     final PLCVariableDictionary dictionary) {
        this.scheduler = scheduler;
        // Bounded at 1000 pending messages; accept() drops and logs any message offered while the
        // queue is full.
        this.inQueue = new ArrayBlockingQueue<>(1000);
        this.outQueue = outQueue;
        this.dictionary = dictionary;
        this.sdinfo = new EnumMap<>(ShutterSide.class);
        // Safety checking starts on and is flipped by each ToggleSafetyCheck.
        safetyOn = true;
    }

    /**
     * Start the simulator.
     *
     */
    void start() {
        LOG.info("Starting controller simulation.");
        // taskBody loops until interrupted, so a single run serves every incoming message.
        scheduler.scheduleWithFixedDelay(this::taskBody, 0, 10, TimeUnit.MILLISECONDS);
    }

    /**
     * Accept a message from the shutter software for simulation.
     *
     * @param msg the incoming message.
     */
    void accept(final MsgToPLC msg) {
        LOG.info(String.format("Accepting message %s.", msg.getClass().getSimpleName()));
        if (!inQueue.offer(msg)) {
            LOG.warning("Input queue is full.");
        }
    }

    //----
    // Simulation task body.
    //----
    /**
     * Body of the main simulation task. Continuously takes the next message from
     * the input queue, acknowledges it and then interprets it.
     */
    private void taskBody() {
        // sdinfo must be filled before the first sendStatus() or message, since both look up every
        // side in it.
        setInitialPositions();
        sendStatus();
        LOG.info("In event loop for simulated shutter.");
        try {
            while (true) {
                final MsgToPLC msg = inQueue.take();
                PLCVariableDictionary.InVariable var = dictionary.getInVariable(msg.getClass());
                // Messages with no dictionary entry are neither acknowledged nor interpreted.
                if (var == null) {
                    LOG.warning(String.format("Incoming message %s not in dictionary.", msg.getClass().getName()));
                    continue;
                }
                // The acknowledgement goes out before interpretation, so it always precedes the
                // motion-done and status messages the message triggers.
                sendMessage(var.ackName, msg);
                interpretMessage(msg);
            }
        } catch (InterruptedException exc) {
            LOG.info("Normal termination of shutter controller simulation.");
        }
    }

    //----
    // General utilities
    //----
    /**
     * Encode a message and send it with the given variable name.
     *
     * @param varName the name of the PLC variable.
     * @param msg the message to send.
     */
    private void sendMessage(final String varName, final PLCMsg msg) {
        LOG.info(String.format("Sending message %s.", msg.getClass().getSimpleName()));
        // The encoded message must fit in this 10 KiB buffer.
        ByteBuffer data = ByteBuffer.allocate(10 * 1024);
        msg.encode(data);
        // Limiting to the written position and rewinding leaves exactly the encoded bytes,
        // readable from index zero.
        data.limit(data.position());
        data.rewind();
        final SimMessage reply = new SimMessage(varName, data);
        // When the output queue is full the reply is dropped, not retried.
        if (!outQueue.offer(reply)) {
            LOG.warning("Output queue is full.");
        }
    }

    private int openCount = 0;

    /**
     * Interpret a message sent by the shutter software.
     *
     * @param eventMsg the message to interpret.
     */
    private void interpretMessage(final MsgToPLC eventMsg) {
        if (eventMsg instanceof OpenShutter) {
            // The more extended side retracts to home and the other side is remembered for
            // CloseShutter. With the initial positions, PLUSX has extent 1 and MINUSX 0, so PLUSX
            // moves to 0 and MINUSX becomes the closing side.
            final ShutterSide side = leastExtended().opposite();
            simulateMotion(side, sdinfo.get(side).homePos);
            closingSide = side.opposite();
        } else if (eventMsg instanceof CloseShutter) {
            // The side remembered by an earlier OpenShutter; it is cleared below, so each
            // OpenShutter pairs with one CloseShutter. With none remembered the more extended side
            // closes, which does not move if the shutter is already closed.
            final ShutterSide side = closingSide != null ? closingSide : leastExtended().opposite();
            simulateMotion(side, sdinfo.get(side).deployedPos);
            closingSide = null;
        } else if (eventMsg instanceof TakeExposure) {
            // Open then close in one message: the blades swap roles and closingSide is left
            // unchanged.
            final ShutterSide side = leastExtended().opposite();
            simulateMotion(side, sdinfo.get(side).homePos);
            simulateMotion(side.opposite(), sdinfo.get(side.opposite()).deployedPos);
        } else if (eventMsg instanceof MoveAxisAbsolutePLC) {
            // Move absolute message (used for maintenance purposes).
            MoveAxisAbsolute abs = ((MoveAxisAbsolutePLC) eventMsg).getStatusBusMessage();
            ShutterSide side = ShutterSide.fromAxis(Axis.fromName(abs.getAxisName()));
            simulateMotion(side, abs.getPosition());
            // A manual move cancels any pending closing side.
            closingSide = null;
        } else if (eventMsg instanceof GoToProd) {
            // Go to the production configuration.
            setInitialPositions();
            sendStatus();
        } else if (eventMsg instanceof ChangeBrakeState) {
            // Change the brake state.
            simulateChangeBrakeState((ChangeBrakeState) eventMsg);
        } else if (eventMsg instanceof HomeAxisPLC) {
            // Home the specified stage.
            simulateHomeAxis((HomeAxisPLC) eventMsg);
        } else if (eventMsg instanceof ToggleSafetyCheck) {
            // Toggle the safety state.
            safetyOn = !safetyOn;
            sendStatus();
        }
    }

    /**
     * Change the brake state of the requested axis.
     *
     * @param msg the simulated message to apply.
     */
    private void simulateChangeBrakeState(final ChangeBrakeState msg) {
        // Any axis not on the plus-X side is treated as MINUSX.
        final ShutterSide side = msg.getAxis().isPlusXSide() ? ShutterSide.PLUSX : ShutterSide.MINUSX;
        // Every state other than ENGAGED counts as released.
        final boolean brakeEngaged = msg.getState() == ChangeBrakeState.State.ENGAGED;
        // The brake state is only reported in status; simulateMotion() moves a side whatever its
        // brake state.
        sdinfo.get(side).brakeEngaged = brakeEngaged;
        sendStatus();
    }

    //---
    // Utility functions for the simulated shutter
    //---
    /**
     * The current position and brake state of a side, in mm, together with its
     * home and deployed positions.
     */
    private static final class SideInfo {

        double position;
        boolean brakeEngaged;
        final double homePos;
        final double deployedPos;
        final double fullStroke;
        final double direction;

        SideInfo(final double position, final boolean brakeEngaged, final double homePos, final double deployedPos) {
            this.position = position;
            this.brakeEngaged = brakeEngaged;
            this.homePos = homePos;
            this.deployedPos = deployedPos;
            // PLUSX (home 0, deployed 750) gets direction +1 and stroke 750; MINUSX (home 750,
            // deployed 0) gets -1 and 750. homePos must differ from deployedPos, or extent()
            // divides by zero.
            final double s = deployedPos - homePos;
            direction = Math.signum(s);
            fullStroke = Math.abs(s);
        }

        /**
         * The 1% tolerance is 7.5 mm on a 750 mm stroke.
         */
        boolean isExtended() {
            return extent() > 0.99;
        }

        boolean isRetracted() {
            return extent() < 0.01;
        }

        /**
         * 0 at home and 1 when deployed, whatever the direction: MINUSX at 375 gives -1 * (375 -
         * 750) / 750 = 0.5.
         */
        double extent() {
            return direction * (position - homePos) / fullStroke;
        }

    };
    private final Map<ShutterSide, SideInfo> sdinfo;
    private ShutterSide closingSide;
    private boolean safetyOn;

    /**
     * Initialize the starting positions of the sides.
     */
    private void setInitialPositions() {
        // Positions in mm: PLUSX starts deployed (extent 1), MINUSX starts at home (extent 0),
        // both brakes released.
        sdinfo.put(ShutterSide.PLUSX, new SideInfo(750., false, 0, 750.));
        sdinfo.put(ShutterSide.MINUSX, new SideInfo(750., false, 750., 0));
        closingSide = null;
    }

    /**
     * Return the side with the smaller extent.
     *
     * @return the side with the smaller extent.
     */
    private ShutterSide leastExtended() {
        // On equal extents MINUSX is returned.
        if (sdinfo.get(ShutterSide.PLUSX).extent() < sdinfo.get(ShutterSide.MINUSX).extent()) {
            return ShutterSide.PLUSX;
        }
        return ShutterSide.MINUSX;
    }

    /**
     * Motion times to cycle through when simulating moves.
     */
    private final static long[] MOTION_TIME = {730, 1000, 2000};
    private int timeCycle = 0;

    /**
     * Simulate the motion of a side to a specified absolute position, sending
     * a motion-done message and then the new status to the shutter software.
     *
     * @param side the {@link ShutterSide} to position.
     * @param targetPos the target position.
     */
    private void simulateMotion(final ShutterSide side, final double targetPos) {
        final double startPos = sdinfo.get(side).position;
        // Durations cycle through 730, 1000 and 2000 ms on successive moves.
        final Duration dur = Duration.ofMillis(MOTION_TIME[timeCycle++ % MOTION_TIME.length]);
        final CCSTimeStamp startTime = CCSTimeStamp.currentTime();
        // Whole seconds by which TAI leads UTC, passed on as the leap-second count.
        final int dtai = (int) Duration.between(startTime.getUTCInstant(), startTime.getTAIInstant()).getSeconds();
        final MotionDone.Builder motionBuilder = new MotionDone.Builder()
                .side(side).startPosition(startPos).targetPosition(targetPos)
                .startTime(startTime).endPosition(targetPos)
                .targetDuration(dur).actualDuration(dur)
                .hallTransitions(new ArrayList<>())
                .encoderSamples(new ArrayList<>());
        // The profile takes the signed displacement and the duration in seconds (730 ms gives
        // 0.73); its distance() is relative to startPos.
        final MotionProfile profile = new CubicSCurve(targetPos - startPos, 0.001 * dur.toMillis());
        // These lists replace the empty ones given to the builder above.
        motionBuilder.hallTransitions(makeHallTransitions(startTime, dtai, startPos, dur, profile));
        motionBuilder.encoderSamples(makeEncoderSamples(startTime, dtai, startPos, dur, profile));
        motionBuilder.ptpState(PtpDeviceState.SLAVE).leapSeconds(dtai).leapIsValid(true);
        // Motion is instantaneous here: the side is at its target before the motion-done message
        // is sent.
        sdinfo.get(side).position = targetPos;
        final MotionDonePLC plcMotion = new MotionDonePLC(0, motionBuilder.build());
        final PLCVariableDictionary.OutVariable var = dictionary.getOutVariable(plcMotion.getClass());
        if (var == null) {
            LOG.warning(String.format("Outgoing message %s not in dictionary.", plcMotion.getClass().getName()));
        } else {
            sendMessage(var.varName, plcMotion);
        }
        // Status follows motion-done so it reports the new position.
        sendStatus();
    }

    /**
     * Simulate the encoder samples that would be developed by moving to a
     * specified absolute position.
     *
     * @param t0Stamp starting time.
     * @param dtai the number of leap seconds between TAI and UTC at
     * <code>t0Stamp</code>.
     * @param startPos starting absolute position.
     * @param moveTime the time duration for the move.
     * @param profile the movement profile (in units of mm).
     * @return a List containing 10 encoder samples.
     */
    private List<EncoderSample> makeEncoderSamples(final CCSTimeStamp t0Stamp, final int dtai, final double startPos, final Duration moveTime, final MotionProfile profile) {
        final int NUM_SAMPLES = 10;
        final Instant t0 = t0Stamp.getTAIInstant();
        // Dividing by 11 keeps all samples strictly inside the move: for 1000 ms they fall about
        // 91 ms apart, from about 91 to 909 ms.
        final Duration dt = moveTime.dividedBy(NUM_SAMPLES + 1);
        Instant t = t0.plus(dt);
        final List<EncoderSample> samp = new ArrayList<>(NUM_SAMPLES);
        for (int i = 0; i < NUM_SAMPLES; ++i) {
            CCSTimeStamp stamp = CCSTimeStamp.fromTAI(t, dtai);
            // Elapsed time is truncated to whole milliseconds before conversion to seconds.
            double elapsed = 0.001 * Duration.between(t0, stamp.getTAIInstant()).toMillis();
            samp.add(new EncoderSample(stamp, startPos + profile.distance(elapsed)));
            t = t.plus(dt);
        }
        return samp;
    }

    /**
     * Simulate the Hall sensor transitions that would be developed by moving to
     * a specified absolute position.
     *
     * @param t0Stamp starting time.
     * @param dtai the number of leap seconds between TAI and UTC at
     * <code>t0Stamp</code>.
     * @param startPos starting absolute position.
     * @param moveTime the time duration for the move.
     * @param profile the movement profile (in units of mm).
     * @return a List containing 16 transitions.
     */
    private List<HallTransition> makeHallTransitions(final CCSTimeStamp t0Stamp, final int dtai, final double startPos, final Duration moveTime, final MotionProfile profile) {
        final int NUM_SENSORS = 8;
        // Each sensor turns off one fiftieth of the move after it turns on, e.g. 20 ms for a 1000
        // ms move.
        final Duration hallWidth = moveTime.dividedBy(50);
        final Instant t0 = t0Stamp.getTAIInstant();
        // Eight sensors spaced a ninth of the move apart, each giving an on and an off transition,
        // 16 in all.
        final Duration dt = moveTime.dividedBy(NUM_SENSORS + 1);
        Instant t = t0.plus(dt);
        final List<HallTransition> hall = new ArrayList<>(NUM_SENSORS);
        CCSTimeStamp stamp;
        for (int i = 0; i < NUM_SENSORS; ++i) {
            stamp = CCSTimeStamp.fromTAI(t, dtai);
            double elapsed = 0.001 * Duration.between(t0, t).toMillis();
            // On transitions are shifted by (i + 1) * 1.1 mm, from 1.1 mm for sensor 0 to 8.8 mm
            // for sensor 7; off transitions have no shift.
            hall.add(new HallTransition(stamp, i, startPos + profile.distance(elapsed) + (i + 1) * 1.1, true));
            stamp = CCSTimeStamp.fromTAI(t.plus(hallWidth), dtai);
            elapsed = 0.001 * Duration.between(t0, stamp.getTAIInstant()).toMillis();
            hall.add(new HallTransition(stamp, i, startPos + profile.distance(elapsed), false));
            t = t.plus(dt);
        }
        return hall;
    }

    /**
     * Pack the current state of the shutter into a ShutterStatusPLC and send it.
     */
    private void sendStatus() {
        final Map<ShutterSide, ShutterStatusPLC.AxisStatusPLC> axes
                = new EnumMap<>(ShutterSide.class);
        // Every ShutterSide must have an entry in sdinfo.
        for (ShutterSide side : ShutterSide.values()) {
            ShutterStatusPLC.AxisStatusPLC axstat
                    = new ShutterStatusPLC.AxisStatusPLC(
                            sdinfo.get(side).position,
                            side == ShutterSide.PLUSX ? 1667. : -1234.,
                            0.,
                            true,
                            sdinfo.get(side).brakeEngaged,
                            false,
                            false,
                            true,
                            0,
                            side == ShutterSide.PLUSX ? 30. : -100.);
            axes.put(side, axstat);
        }
        // Apart from the axis positions and brakes, only safetyOn varies between status messages.
        final ShutterStatusPLC plcStatus = new ShutterStatusPLC(0, 0, true, 0, axes, safetyOn,
                                                                Arrays.asList(405, 420, 307),
                                                                37L, PtpDeviceState.toStateNumber(PtpDeviceState.SLAVE), 37, true);
        final PLCVariableDictionary.OutVariable var = dictionary.getOutVariable(plcStatus.getClass());
        if (var == null) {
            LOG.warning(String.format("Outgoing message %s not in dictionary.", plcStatus.getClass().getName()));
        } else {
            sendMessage(var.varName, plcStatus);
        }
    }

    /**
     * Simulate a homing operation.
     * 
     * @param msg a description of the requested operation.
     */
    private void simulateHomeAxis(final HomeAxisPLC msg) {
        final Axis ax = Axis.fromName(msg.getAxisName());
        // Homing reports zero positions over a fixed 1 s, leaves the side's stored position
        // unchanged and sends no status.
        MotionDone.Builder bld = new MotionDone.Builder()
                .actualDuration(Duration.ofSeconds(1))
                .encoderSamples(Collections.emptyList())
                .endPosition(0.)
                .hallTransitions(Collections.emptyList())
                .side(ax.isPlusXSide() ? ShutterSide.PLUSX : ShutterSide.MINUSX)
                .startPosition(0.)
                .startTime(CCSTimeStamp.currentTime())
                .targetDuration(Duration.ofSeconds(1))
                .targetPosition(0.);
        final MotionDone motion = bld.build();
        final MotionDonePLC mplc = new MotionDonePLC(0, motion);
        final PLCVariableDictionary.OutVariable var = dictionary.getOutVariable(mplc.getClass());
        if (var == null) {
            LOG.warning(String.format("Outgoing message %s not in dictionary.", mplc.getClass().getName()));
        } else {
            sendMessage(var.varName, mplc);
        }
    }

}
