// Stand-in for the motor-platform status-bus request EnableAllAxes, outside code the shutter code reads.
package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * A request to enable all axes.
 */
public class EnableAllAxes implements Serializable {

    @Override
    public String toString() {
        return "EnableAllAxes{}";
    }
}
