package org.galvirio.ccs.subsystems.shutter.status;

import java.io.Serializable;

/**
 * Published when an exposure starts: the blade set that opens first, the move time and the
 * exposure time (s).
 */
public record TakeExposureStatus(int firstIndex, double moveTime, double exposureTime)
        implements Serializable {
}
