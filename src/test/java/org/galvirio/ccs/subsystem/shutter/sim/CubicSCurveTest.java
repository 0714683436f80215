package org.galvirio.ccs.subsystem.shutter.sim;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class CubicSCurveTest {

    @Test
    public void testProfile() {
        final CubicSCurve s = new CubicSCurve(-750., 0.73);
        Assertions.assertEquals(0., s.distance(-1.), 1e-9);
        Assertions.assertEquals(0., s.distance(0.), 1e-9);
        Assertions.assertEquals(-375., s.distance(0.365), 1e-9);
        Assertions.assertEquals(-750., s.distance(0.73), 1e-9);
        Assertions.assertEquals(-750., s.distance(5.), 1e-9);
        // Starts and ends at rest, and never turns back.
        Assertions.assertEquals(0., s.distance(1e-6) / 1e-6, 1e-2);
        Assertions.assertEquals(0., (s.distance(0.73) - s.distance(0.73 - 1e-6)) / 1e-6, 1e-2);
        for (int i = 0; i < 73; ++i) {
            Assertions.assertTrue(s.distance(i * 0.01 + 0.01) < s.distance(i * 0.01));
        }
    }
}
