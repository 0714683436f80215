package org.galvirio.ccs.subsystem.shutter.common;

import java.io.Serializable;

import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * A Hall sensor turning on or off during a motion.
 */
public class HallTransition implements Serializable {

    private final CCSTimeStamp time;
    private final int sensorId;
    private final double position;
    private final boolean on;

    /**
     * @param time when the transition happened.
     * @param sensorId the sensor that changed.
     * @param position the encoder position at the transition, in mm.
     * @param on whether the sensor turned on.
     */
    public HallTransition(final CCSTimeStamp time, final int sensorId, final double position, final boolean on) {
        this.time = time;
        this.sensorId = sensorId;
        this.position = position;
        this.on = on;
    }

    public CCSTimeStamp getTime() {
        return time;
    }

    public int getSensorId() {
        return sensorId;
    }

    public double getPosition() {
        return position;
    }

    public boolean isOn() {
        return on;
    }

    @Override
    public String toString() {
        return "HallTransition{time=" + time + ", sensorId=" + sensorId + ", position=" + position + ", on=" + on + '}';
    }
}
