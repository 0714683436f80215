package org.galvirio.ccs.subsystems.shutter.common;

import java.io.Serializable;

/**
 * A blade set position sampled during a move.
 */
public class BladePosition implements Serializable {

    private final long time;
    private final double position;
    private final double relPosition;

    /**
     * @param time the sample time in microseconds.
     * @param position the position in mm.
     * @param relPosition the relative position.
     */
    public BladePosition(final long time, final double position, final double relPosition) {
        this.time = time;
        this.position = position;
        this.relPosition = relPosition;
    }

    /**
     * A position with no sample time (time -1).
     */
    public BladePosition(final double position, final double relPosition) {
        this(-1, position, relPosition);
    }

    public long getTime() {
        return time;
    }

    public double getPosition() {
        return position;
    }

    public double getRelPosition() {
        return relPosition;
    }
}
