/*
 * Checks that Tools converts CCSTimeStamp values and Durations to 64-bit nanosecond counts and
 * back with no loss. The first case shows the count's zero point: 1.5 s after 2000-01-01T00:00:00
 * in TAI gives 1,500,000,000.
 */
package org.galvirio.ccs.subsystem.shutter.plc;

import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

public class ToolsTest {

    @Test
    public void testDcTimeBothWays() {
        CCSTimeStamp t = CCSTimeStamp.fromTAI(Instant.parse("2000-01-01T00:00:01.5Z"), 37);
        Assertions.assertEquals(1_500_000_000L, Tools.toDcTime64(t));
        Assertions.assertEquals(t.getTAIInstant(), Tools.fromDcTime64(1_500_000_000L, 37).getTAIInstant());

        // Past Long.MAX_VALUE nanoseconds: the count is only right read as unsigned.
        CCSTimeStamp far = CCSTimeStamp.fromTAI(Instant.parse("2400-03-01T12:00:00.000000123Z"), 37);
        long dc = Tools.toDcTime64(far);
        // About 400 years of nanoseconds is more than Long.MAX_VALUE, which covers about 292
        // years, so the signed value is negative.
        Assertions.assertTrue(dc < 0);
        Assertions.assertEquals(far.getTAIInstant(), Tools.fromDcTime64(dc, 37).getTAIInstant());
        Assertions.assertEquals(far.getUTCInstant(), Tools.fromDcTime64(dc, 37).getUTCInstant());

        // Durations use plain nanoseconds: 2500 ms gives 2,500,000,000.
        Assertions.assertEquals(2_500_000_000L, Tools.toDcDuration(Duration.ofMillis(2500)));
        Assertions.assertEquals(Duration.ofMillis(2500), Tools.fromDcDuration(2_500_000_000L));
    }
}
