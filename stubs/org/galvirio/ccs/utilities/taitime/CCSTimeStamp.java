// Stand-in for the framework's time stamp, the host the shutter code runs in: TAI leads UTC by 37 s now.
package org.galvirio.ccs.utilities.taitime;

import java.io.Serializable;
import java.time.Instant;

/**
 * An instant held on both the TAI and the UTC time scales.
 */
public class CCSTimeStamp implements Serializable {

    private static final int TAI_UTC_NOW = 37;

    private final Instant tai;
    private final Instant utc;

    private CCSTimeStamp(final Instant tai, final int leapSeconds) {
        this.tai = tai;
        this.utc = tai.minusSeconds(leapSeconds);
    }

    public static CCSTimeStamp currentTime() {
        return new CCSTimeStamp(Instant.now().plusSeconds(TAI_UTC_NOW), TAI_UTC_NOW);
    }

    /**
     * @param tai the instant on the TAI scale.
     * @param leapSeconds TAI - UTC at that instant, in seconds.
     * @return the time stamp.
     */
    public static CCSTimeStamp fromTAI(final Instant tai, final int leapSeconds) {
        return new CCSTimeStamp(tai, leapSeconds);
    }

    public Instant getTAIInstant() {
        return tai;
    }

    public Instant getUTCInstant() {
        return utc;
    }

    @Override
    public String toString() {
        return utc.toString();
    }
}
