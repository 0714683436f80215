// Stand-in for the motor-platform status-bus request ClearAllFaults, outside code the shutter code reads.
package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * A request to clear the faults of all axes.
 */
public class ClearAllFaults implements Serializable {

    @Override
    public String toString() {
        return "ClearAllFaults{}";
    }
}
