// Stand-in for the motor-platform status-bus request ClearAxisFaults, outside code the shutter code reads.
package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * A request to clear the faults of one axis.
 */
public class ClearAxisFaults implements Serializable {

    private final String axisName;

    public ClearAxisFaults(final String axisName) {
        this.axisName = axisName;
    }

    public String getAxisName() {
        return axisName;
    }

    @Override
    public String toString() {
        return "ClearAxisFaults{axisName=" + axisName + '}';
    }
}
