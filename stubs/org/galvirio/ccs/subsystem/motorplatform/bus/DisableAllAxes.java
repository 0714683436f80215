// Stand-in for the motor-platform status-bus request DisableAllAxes, outside code the shutter code reads.
package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * A request to disable all axes.
 */
public class DisableAllAxes implements Serializable {

    @Override
    public String toString() {
        return "DisableAllAxes{}";
    }
}
