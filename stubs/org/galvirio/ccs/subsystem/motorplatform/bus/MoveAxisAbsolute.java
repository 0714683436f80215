// Stand-in for the motor-platform status-bus request MoveAxisAbsolute, outside code the shutter code reads.
package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;

/**
 * A request to move one axis to a position at a speed.
 */
public class MoveAxisAbsolute implements Serializable {

    private final String axisName;
    private final double position;
    private final double speed;

    public MoveAxisAbsolute(final String axisName, final double position, final double speed) {
        this.axisName = axisName;
        this.position = position;
        this.speed = speed;
    }

    public String getAxisName() {
        return axisName;
    }

    public double getPosition() {
        return position;
    }

    public double getSpeed() {
        return speed;
    }

    @Override
    public String toString() {
        return "MoveAxisAbsolute{axisName=" + axisName + ", position=" + position + ", speed=" + speed + '}';
    }
}
