// Stand-in for the motor-platform status-bus request MoveAxisRelative, outside code the shutter code reads.
package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;
import java.time.Duration;

/**
 * A request to move one axis by a distance in a given time.
 */
public class MoveAxisRelative implements Serializable {

    private final String axisName;
    private final double distance;
    private final Duration time;

    public MoveAxisRelative(final String axisName, final double distance, final Duration time) {
        this.axisName = axisName;
        this.distance = distance;
        this.time = time;
    }

    public String getAxisName() {
        return axisName;
    }

    public double getDistance() {
        return distance;
    }

    public Duration getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "MoveAxisRelative{axisName=" + axisName + ", distance=" + distance + ", time=" + time + '}';
    }
}
