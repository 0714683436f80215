package org.galvirio.ccs.subsystems.shutter.common;

/**
 * A set of shutter blades moved by one motor. Positions are relative: 0 is open, 1 is closed.
 */
public interface BladeSet {

    /**
     * Initialize the blade set and its hardware.
     */
    void init();

    /**
     * Move the blade set to a relative position.
     *
     * @param relPosition the target relative position.
     * @param time the duration of the move in seconds.
     * @return the movement history.
     */
    MovementHistory moveToPosition(double relPosition, double time);

    /**
     * @return the current relative position.
     */
    double getCurrentPosition();
}
