// Stand-in for the motor-platform status-bus request HomeAxis, outside code the shutter code reads.
package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * A request to home one axis.
 */
public class HomeAxis implements Serializable {

    private final String axisName;

    public HomeAxis(final String axisName) {
        this.axisName = axisName;
    }

    public String getAxisName() {
        return axisName;
    }

    @Override
    public String toString() {
        return "HomeAxis{axisName=" + axisName + '}';
    }
}
