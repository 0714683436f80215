package org.galvirio.ccs.subsystems.shutter.common;

import java.io.Serializable;

/**
 * A Hall sensor transition seen during a move, placed at the position its calibration gives.
 */
public class HallTransition implements Serializable {

    private final long time;
    private final int sensor;
    private final boolean open;
    private final boolean reverse;
    private final double position;
    private final double relPosition;

    /**
     * @param time the transition time in microseconds.
     * @param sensor the sensor number.
     * @param open whether the sensor opened (else it closed).
     * @param reverse whether the move was in the reverse direction.
     * @param position the calibrated position in mm.
     * @param relPosition the calibrated relative position.
     */
    public HallTransition(final long time, final int sensor, final boolean open, final boolean reverse,
                          final double position, final double relPosition) {
        this.time = time;
        this.sensor = sensor;
        this.open = open;
        this.reverse = reverse;
        this.position = position;
        this.relPosition = relPosition;
    }

    public long getTransitionTime() {
        return time;
    }

    public int getSensorId() {
        return sensor;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isReverse() {
        return reverse;
    }

    public double getPosition() {
        return position;
    }

    public double getRelPosition() {
        return relPosition;
    }
}
