package org.galvirio.ccs.subsystems.shutter.status;

/**
 * The keys the shutter's status is published under.
 */
public enum StatusKey {
    MOVE_BLADE_SET, MOVEMENT, READY, UNSAFE_MOVE, TAKE_EXPOSURE, OPEN_SHUTTER, CLOSE_SHUTTER;

    public String getKey() {
        return name();
    }
}
