// Stand-in for the motor-platform status-bus request ChangeAxisEnable, outside code the shutter code reads.
package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * A request to enable or disable one axis.
 */
public class ChangeAxisEnable implements Serializable {

    private final String axisName;
    private final boolean enabled;

    public ChangeAxisEnable(final String axisName, final boolean enabled) {
        this.axisName = axisName;
        this.enabled = enabled;
    }

    public String getAxisName() {
        return axisName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return "ChangeAxisEnable{axisName=" + axisName + ", enabled=" + enabled + '}';
    }
}
