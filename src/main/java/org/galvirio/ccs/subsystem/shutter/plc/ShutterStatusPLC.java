package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.subsystem.shutter.common.Axis;
import org.galvirio.ccs.subsystem.shutter.common.ShutterSide;

/**
 * Status information received from the PLC.
 */
public class ShutterStatusPLC extends MsgToCCS {

    private final int motionProfile;
    private final boolean isCalibrated;
    private final int smState;
    private final Map<ShutterSide, AxisStatusPLC> axstatus;
    private final boolean isSafetyOn;
    private final List<Integer> temperature;
    private final long when;
    private final int ptpState;
    private final int leapSeconds;
    private final boolean leapIsValid;

    /**
     * Status information received from the PLC.
     *
     * @param sequence    a sequence number used to sort out-of-order messages.
     * @param motionProfile    the motion profile being followed.
     * @param isCalibrated    whether the axes have been calibrated.
     * @param smState    the PLC's internal state.
     * @param axstatus    the states of the axes.
     * @param isSafetyOn    whether the safety interlocks are in place.
     * @param temperature    the statuses of the temperature sensors.
     * @param when    the time the axis states were sampled, as 64-bit DC2
     * time.
     * @param ptpState    the state of the PTP connection: 0=OFF, 1=SLAVE,
     * 2=MASTER.
     * @param leapSeconds    the number of leap seconds
     * @param leapIsValid    whether, since then, leap seconds will have been
     * detected and handled correctly.
     */
    public ShutterStatusPLC(final int sequence, final int motionProfile, final boolean isCalibrated, final int smState, final Map<ShutterSide, AxisStatusPLC> axstatus, final boolean isSafetyOn, final List<Integer> temperature, final long when, final int ptpState, final int leapSeconds, final boolean leapIsValid) {
        super(sequence);
        this.motionProfile = motionProfile;
        this.isCalibrated = isCalibrated;
        this.smState = smState;
        // The map and the temperature list are stored as passed in, without copying, so the caller
        // must not change them afterwards.
        this.axstatus = axstatus;
        this.isSafetyOn = isSafetyOn;
        this.temperature = temperature;
        this.when = when;
        this.ptpState = ptpState;
        this.leapSeconds = leapSeconds;
        this.leapIsValid = leapIsValid;
    }

    /**
     * Constructor accepting the raw buffer that the message is derived from.
     *
     * @param data the raw data.
     */
    public ShutterStatusPLC(final ByteBuffer data) {
        // The base class reads from the buffer first. Every read below moves the buffer position
        // on, so the order of reads must match encode() field for field.
        super(data);
        motionProfile = data.getInt();
        // Booleans take one byte on the wire, and any nonzero byte reads as true.
        isCalibrated = Tools.getBoolean(data);
        smState = data.getInt();
        // AXIS0 is decoded before AXIS1. encode() writes the axes in Axis.values() order, so a
        // round trip only works if that order also begins AXIS0, AXIS1.
        Map<ShutterSide, AxisStatusPLC> axes = new EnumMap<>(ShutterSide.class);
        axes.put(ShutterSide.fromAxis(Axis.AXIS0), decodeAxisStatus(data));
        axes.put(ShutterSide.fromAxis(Axis.AXIS1), decodeAxisStatus(data));
        axstatus = axes;
        isSafetyOn = Tools.getBoolean(data);
        // The wire format always holds exactly three temperatures. encode() writes every entry in
        // the list, so a list of any other length passed to the first constructor would not decode
        // back correctly.
        List<Integer> temp = new ArrayList<>(3);
        temp.add(data.getInt());
        temp.add(data.getInt());
        temp.add(data.getInt());
        temperature = temp;
        // This is read as a signed long but holds an unsigned 64-bit DC2 time. Values past
        // Long.MAX_VALUE come out negative, so use unsigned operations on them, as
        // Tools.fromDcTime64 does.
        when = data.getLong();
        ptpState = data.getInt();
        leapSeconds = data.getInt();
        leapIsValid = Tools.getBoolean(data);
    }

    /**
     * Each axis takes 41 bytes: three 8-byte doubles (24), five 1-byte booleans (5), a 4-byte int
     * (4) and a final double (8).
     */
    private static AxisStatusPLC decodeAxisStatus(final ByteBuffer data) {
        double actPos = data.getDouble();
        double actVel = data.getDouble();
        double setAcc = data.getDouble();
        boolean enabled = Tools.getBoolean(data);
        boolean brakeEngaged = Tools.getBoolean(data);
        boolean lowLimit = Tools.getBoolean(data);
        boolean highLimit = Tools.getBoolean(data);
        boolean isHomed = Tools.getBoolean(data);
        int errorID = data.getInt();
        double ctrlTemp = data.getDouble();
        return new AxisStatusPLC(actPos, actVel, setAcc, enabled, brakeEngaged, lowLimit, highLimit, isHomed, errorID, ctrlTemp);
    }

    /**
     * Put the data in this message into a buffer, in big-endian byte order,
     * ready for transmission to the PLC.
     *
     * @param data the buffer to store the encoded data.
     */
    @Override
    public void encode(final ByteBuffer data) {
        // The byte order is whatever the buffer is set to, and a freshly allocated ByteBuffer is
        // big-endian. After the base header this writes 121 bytes: 4+1+4, then 2*41 for the axes,
        // then 1 + 3*4 + 8 + 4 + 4 + 1.
        super.encode(data);
        data.putInt(getMotionProfile());
        Tools.putBoolean(data, isCalibrated());
        data.putInt(getSmState());
        // The axes must go out in the same order the buffer constructor reads them.
        for (Axis ax : Axis.values()) {
            encodeAxisStatus(data, getAxisStatus(ShutterSide.fromAxis(ax)));
        }
        Tools.putBoolean(data, isSafetyOn());
        // No count is written ahead of the temperatures, so the reader relies on there being
        // exactly three.
        getTemperature().forEach(data::putInt);
        data.putLong(getRawCreationTime());
        data.putInt(getPtpState());
        data.putInt(getLeapSeconds());
        Tools.putBoolean(data, isLeapValid());
    }

    private static void encodeAxisStatus(final ByteBuffer data, final AxisStatusPLC status) {
        data.putDouble(status.getActPos());
        data.putDouble(status.getActVel());
        data.putDouble(status.getSetAcc());
        Tools.putBoolean(data, status.isEnabled());
        Tools.putBoolean(data, status.isBrakeEngaged());
        Tools.putBoolean(data, status.atLowLimit());
        Tools.putBoolean(data, status.atHighLimit());
        Tools.putBoolean(data, status.isHomed());
        data.putInt(status.getErrorID());
        data.putDouble(status.getCtrlTemp());
    }

    /**
     * The motion profile being followed.
     *
     * @return the motion profile being followed.
     */
    public int getMotionProfile() {
        return motionProfile;
    }

    /**
     * Whether the axes have been calibrated.
     *
     * @return true if the axes have been calibrated.
     */
    public boolean isCalibrated() {
        return isCalibrated;
    }

    /**
     * The PLC's internal state.
     *
     * @return the PLC's internal state.
     */
    public int getSmState() {
        return smState;
    }

    /**
     * Status information for one axis.
     *
     * @param ax the axis of interest.
     * @return status information for this axis.
     */
    public AxisStatusPLC getAxisStatus(final ShutterSide ax) {
        // This returns null for a side that is absent from the map, for example one the caller of
        // the first constructor left out.
        return axstatus.get(ax);
    }

    /**
     * Whether safety interlocks are in place.
     *
     * @return true if safety interlocks are in place.
     */
    public boolean isSafetyOn() {
        return isSafetyOn;
    }

    /**
     * Temperatures reported by the sensors.
     *
     * @return temperatures reported by the sensors.
     */
    public List<Integer> getTemperature() {
        // This returns a copy, so callers cannot change the list held by this message.
        return new ArrayList<>(temperature);
    }

    /**
     * The time at which these statuses were valid, as a 64-bit DC2 time,
     * according to the PLC's clock.
     * <p>
     * This time stamp is compatible with that used in the FITS DCT extension.
     *
     * @return the time that the statuses are valid for.
     */
    public long getRawCreationTime() {
        return when;
    }

    /**
     * Get the state of the PTP time synchronization.
     *
     * @return the state of the PTP time synchronization: 0=OFF, 1=SLAVE,
     * 2=MASTER.
     */
    public int getPtpState() {
        return ptpState;
    }

    /**
     * Get the number of leap seconds.
     *
     * @return the number of leap seconds.
     */
    public int getLeapSeconds() {
        return leapSeconds;
    }

    /**
     * Whether, since then, leap seconds will have been detected and handled
     * correctly.
     *
     * @return true if leap seconds will be detected and handled correctly.
     */
    public boolean isLeapValid() {
        return leapIsValid;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ShutterStatusPLC{");
        sb.append(super.toString());
        sb.append(", motionProfile=").append(motionProfile);
        sb.append(", isCalibrated=").append(isCalibrated);
        sb.append(", smState=").append(smState);
        sb.append(", axstatus=").append(axstatus);
        sb.append(", isSafetyOn=").append(isSafetyOn);
        sb.append(", temperature=").append(temperature);
        // The time is printed in hex because it is a raw unsigned nanosecond count, and printing
        // it as decimal would show a negative number once the top bit is set.
        sb.append(", when=0x").append(Long.toHexString(when));
        sb.append(", ptpState=").append(ptpState);
        sb.append(", leapSeconds=").append(leapSeconds);
        sb.append(", leapIsValid=").append(leapIsValid);
        sb.append('}');
        return sb.toString();
    }

    /**
     * A collection of data items from the PLC that relate to the present state
     * of an axis.
     */
    public static final class AxisStatusPLC {

        private final double actPos;
        private final double actVel;
        private final double setAcc;
        private final boolean enabled;
        private final boolean brakeEngaged;
        private final boolean lowLimit;
        private final boolean highLimit;
        private final boolean isHomed;
        /**
         * One number covering both the axis and the PLC error codes.
         */
        private final int errorID;
        private final double ctrlTemp;

        /**
         * A collection of data items from the PLC that relate to the present
         * state of an axis.
         *
         * @param actPos the actual position of the axis, in the same units as
         * the profile points.
         * @param actVel the actual velocity of the axis, in the same units as
         * the profile points.
         * @param setAcc the set acceleration of the axis, in the same units as
         * the profile points.
         * @param enabled whether the axis is enabled.
         * @param brakeEngaged whether the axis brake is engaged.
         * @param lowLimit whether the axis is at the lower limit.
         * @param highLimit whether the axis is at the upper limit.
         * @param isHomed whether the axis is homed.
         * @param errorID the highest error code received from the axis (added
         * to the higest error code received from the PLC).
         * @param ctrlTemp the temperature of the controller itself.
         */
        public AxisStatusPLC(final double actPos, final double actVel, final double setAcc, final boolean enabled, final boolean brakeEngaged, final boolean lowLimit, final boolean highLimit, final boolean isHomed, final int errorID, final double ctrlTemp) {
            this.actPos = actPos;
            this.actVel = actVel;
            this.setAcc = setAcc;
            this.enabled = enabled;
            this.brakeEngaged = brakeEngaged;
            this.lowLimit = lowLimit;
            this.highLimit = highLimit;
            this.isHomed = isHomed;
            this.errorID = errorID;
            this.ctrlTemp = ctrlTemp;
        }

        @Override
        public String toString() {
            return "AxisStatusPLC{"
                    + "actPos=" + actPos
                    + ", actVel=" + actVel
                    + ", setAcc=" + setAcc
                    + ", enabled=" + enabled
                    + ", brakeEngaged=" + brakeEngaged
                    + ", lowLimit=" + lowLimit
                    + ", highLimit=" + highLimit
                    + ", isHomed=" + isHomed
                    + ", errorID=" + errorID
                    + ", ctrlTemp=" + ctrlTemp
                    + '}';
        }

        /**
         * The actual position of the axis, in the same units as the profile
         * points.
         *
         * @return the actual position of this axis.
         */
        public double getActPos() {
            return actPos;
        }

        /**
         * The actual velocity of the axis, in the same units as the profile
         * points.
         *
         * @return the actual velocity of this axis.
         */
        public double getActVel() {
            return actVel;
        }

        /**
         * The set acceleration of the axis, in the same units as the profile
         * points.
         *
         * @return the set acceleration of this axis.
         */
        public double getSetAcc() {
            return setAcc;
        }

        /**
         * Whether the axis is enabled.
         *
         * @return true if the axis is enabled.
         */
        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Whether the brake is engaged.
         *
         * @return true if the brake is engaged.
         */
        public boolean isBrakeEngaged() {
            return brakeEngaged;
        }

        /**
         * Whether the axis is at the 'low' end of its physical range of
         * movement.
         *
         * @return true if the axis is at the 'low' end.
         */
        public boolean atLowLimit() {
            return lowLimit;
        }

        /**
         * Whether the axis is at the 'high' end of its physical range of
         * movement.
         *
         * @return true if the axis is at the 'high' end.
         */
        public boolean atHighLimit() {
            return highLimit;
        }

        /**
         * Whether the axis is homed.
         *
         * @return true if the axis is homed.
         */
        public boolean isHomed() {
            return isHomed;
        }

        /**
         * The highest error code received from both the axis and the PLC in one
         * number.
         *
         * @return the highest error code received from either the axis or the
         * PLC.
         */
        public int getErrorID() {
            return errorID;
        }

        /**
         * The temperature of the controller driving this axis.
         *
         * @return the temperature of the controller driving this axis.
         */
        public double getCtrlTemp() {
            return ctrlTemp;
        }

    }
}
