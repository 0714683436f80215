package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.Instant;

import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * Useful tools for communicating with the PLC. Also re-exposes some useful
 * tools from the {@code utilities.taitime} package.
 */
public class Tools {

    /**
     * Utility to extract a boolean value from the data buffer.
     *
     * @param data the buffer containing the data.
     * @return the boolean value in the buffer.
     */
    public static boolean getBoolean(final ByteBuffer data) {
        // Any nonzero byte counts as true, while putBoolean only ever writes 0 or 1.
        return 0 != data.get();
    }

    /**
     * Utility to add a boolean value to the data buffer.
     *
     * @param data the buffer to receive the data.
     * @param b the boolean value to add to the buffer.
     */
    public static void putBoolean(final ByteBuffer data, final boolean b) {
        data.put(b ? (byte) 1 : (byte) 0);
    }

    /**
     * Number of seconds between the Unix epoch and 2000-01-01T00:00:00.000
     * UTC.
     */
    public static long UTC_SECONDS_YEAR_2000 = 946684800;

    /**
     * Construct a new {@link CCSTimeStamp} from a TAI time stamp, in the format
     * used by DC2 controllers, and a TAI-DAI difference.
     *
     * @param dctime64 the time stamp, in nanoseconds, since
     * 2000-01-01T00:00:00.000 UTC, as an unsigned 64-bit integer.
     * @param tai_dai the difference between TAI and DAI time scales (with the
     * DAI scale running as fast as TAI), in TAI seconds.
     * @return a {@code CCSTimeStamp} representing that date.
     */
    public static CCSTimeStamp fromDcTime64(final long dctime64, final int tai_dai) {
        // Division must be unsigned because the count is unsigned. A value past Long.MAX_VALUE is
        // negative as a signed long, and signed division would give negative seconds.
        long seconds = Long.divideUnsigned(dctime64, 1_000_000_000L);
        // This is the remainder after the unsigned division, always in 0..999,999,999. For
        // example, 1_500_000_000 gives seconds = 1 and nanos = 500_000_000.
        long nanos   = dctime64 - (1_000_000_000L * seconds);
        // This moves the count from the 2000 epoch to the Unix epoch by adding 946684800 seconds.
        Instant inst = Instant.ofEpochSecond(seconds, nanos).plusSeconds(UTC_SECONDS_YEAR_2000);
        return CCSTimeStamp.fromTAI(inst, tai_dai);
    }

    /**
     * Construct a new TAI time stamp in the format used by DC2 controllers from
     * a {@link CCSTimeStamp}.
     * <p>
     * This format represents the number of nanoseconds since 2000-01-01T00:00:00.000
     * UTC.
     *
     * @param ccsTime a {@code CCSTimeStamp} representing the date and time of
     * interest.
     * @return the time stamp, in nanoseconds, since 2000-01-01T00:00:00.000 UTC,
     * as an unsigned 64-bit integer.
     */
    public static long toDcTime64(final CCSTimeStamp ccsTime) {
        Instant tai = ccsTime.getTAIInstant();
        long seconds = tai.minusSeconds(UTC_SECONDS_YEAR_2000).getEpochSecond();
        long nanos = tai.getNano();
        // For example, 1 second and 500_000_000 nanos after the 2000 epoch gives 1_500_000_000.
        // The multiply wraps for times too far from the epoch.
        return (1_000_000_000L * seconds) + nanos;
    }

    /**
     * Construct a new {@link Duration} from a time interval in the format used
     * by DC2 controllers.
     * <p>
     * DC2 controllers use long values to represent periods of time.
     *
     * @param dcNanos the time interval in nanoseconds.
     * @return a {@code Duration} representing this period of time.
     */
    public static Duration fromDcDuration(final long dcNanos) {
        return Duration.ofNanos(dcNanos);
    }

    /**
     * Turn a time interval into a format used by DC2 controllers.
     * <p>
     * DC2 controllers use long values to represent periods of time.
     *
     * @param interval the interval to convert.
     * @return a representation of this interval that suits a DC2 controller.
     * @throws ArithmeticException if the interval is too big to represent as
     * a 64-bit number of nanoseconds.
     */
    public static long toDcDuration(final Duration interval) {
        // Duration.toNanos throws once the interval passes about 292 years.
        return interval.toNanos();
    }

    // Quick sanity check of the time stamp conversions.
    public static void main(final String[] args) {
        CCSTimeStamp now = CCSTimeStamp.currentTime();
        // This is the whole-second TAI-UTC offset at this moment, truncated toward zero. Passing
        // it back lets the round trip be checked.
        int tdai = (int) Duration.between(now.getUTCInstant(), now.getTAIInstant()).getSeconds();
        System.out.println("TDAI (seconds): " + Integer.toString(tdai));
        long dcNow = toDcTime64(now);
        CCSTimeStamp now2 = fromDcTime64(dcNow, tdai);
        System.out.println("Original CCS timestamp: " + now.toString());
        System.out.println("Converted to T_DCTIME64: 0x" + Long.toHexString(dcNow));
        System.out.println("Converted back to CCS timestamp: " + now2.toString());
    }

}
