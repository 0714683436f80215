/*
 * Wraps a status-bus MotionDone for the PLC link, using one fixed field order: sequence, PTP
 * state, leap seconds and their validity, side, positions, start time and durations, then counted
 * lists of Hall transitions and encoder samples. The decoding constructor feeds each field into a
 * MotionDone.Builder and builds only once, at the end. Encode writes the same fields from the
 * built motion in the same order, so a change on one side must be matched on the other.
 */
package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;

import org.galvirio.ccs.subsystem.shutter.common.EncoderSample;
import org.galvirio.ccs.subsystem.shutter.common.HallTransition;
import org.galvirio.ccs.subsystem.shutter.common.ShutterSide;
import org.galvirio.ccs.subsystem.shutter.status.MotionDone;
import org.galvirio.ccs.subsystem.shutter.status.PtpDeviceState;

/**
 * The PLC has finished a motion. The leap-second fields go first on the wire, since the times
 * after them are decoded with them.
 */
public class MotionDonePLC extends MsgToCCS {

    private final MotionDone motion;

    public MotionDonePLC(final int sequence, final MotionDone motion) {
        super(sequence);
        this.motion = motion;
    }

    public MotionDonePLC(final ByteBuffer data) {
        super(data);
        // The PTP state and leap count are read into locals before the builder chain because every
        // time decoded below needs the leap value.
        final PtpDeviceState ptp = PtpDeviceState.fromStateNumber(data.getInt());
        final int leap = data.getInt();
        // The chain's calls run in the order written, so each ByteBuffer read takes the next field
        // on the wire.
        final MotionDone.Builder b = new MotionDone.Builder()
                .ptpState(ptp)
                .leapSeconds(leap)
                .leapIsValid(Tools.getBoolean(data))
                .side(ShutterSide.values()[data.getInt()])
                .startPosition(data.getDouble())
                .targetPosition(data.getDouble())
                .startTime(Tools.fromDcTime64(data.getLong(), leap))
                .endPosition(data.getDouble())
                .targetDuration(Tools.fromDcDuration(data.getLong()))
                .actualDuration(Tools.fromDcDuration(data.getLong()));
        // Each list is prefixed by its count, and a zero or negative count adds nothing. Arguments
        // are evaluated left to right, so time, sensor id, position and flag are read in the order
        // encode writes them.
        for (int n = data.getInt(); n > 0; --n) {
            b.addHallTransition(new HallTransition(Tools.fromDcTime64(data.getLong(), leap),
                    data.getInt(), data.getDouble(), Tools.getBoolean(data)));
        }
        for (int n = data.getInt(); n > 0; --n) {
            b.addEncoderSample(new EncoderSample(Tools.fromDcTime64(data.getLong(), leap), data.getDouble()));
        }
        motion = b.build();
    }

    /**
     * The motion as published on the status bus.
     *
     * @return the motion.
     */
    public MotionDone getStatusBusMessage() {
        return motion;
    }

    @Override
    public void encode(final ByteBuffer data) {
        super.encode(data);
        data.putInt(PtpDeviceState.toStateNumber(motion.getPtpState()));
        data.putInt(motion.getLeapSeconds());
        Tools.putBoolean(data, motion.isLeapValid());
        data.putInt(motion.getSide().ordinal());
        data.putDouble(motion.getStartPosition());
        data.putDouble(motion.getTargetPosition());
        data.putLong(Tools.toDcTime64(motion.getStartTime()));
        data.putDouble(motion.getEndPosition());
        data.putLong(Tools.toDcDuration(motion.getTargetDuration()));
        data.putLong(Tools.toDcDuration(motion.getActualDuration()));
        // Each count is written before its items so that the decoder knows how many entries to
        // read.
        data.putInt(motion.getHallTransitions().size());
        for (HallTransition h : motion.getHallTransitions()) {
            data.putLong(Tools.toDcTime64(h.getTime()));
            data.putInt(h.getSensorId());
            data.putDouble(h.getPosition());
            Tools.putBoolean(data, h.isOn());
        }
        data.putInt(motion.getEncoderSamples().size());
        for (EncoderSample e : motion.getEncoderSamples()) {
            data.putLong(Tools.toDcTime64(e.getTime()));
            data.putDouble(e.getPosition());
        }
    }

    @Override
    public String toString() {
        return "MotionDonePLC{" + super.toString() + ", motion=" + motion + '}';
    }
}
