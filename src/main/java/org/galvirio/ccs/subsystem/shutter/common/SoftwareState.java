package org.galvirio.ccs.subsystem.shutter.common;

/**
 * The state of the shutter software, as displayed.
 */
public enum SoftwareState {
    SYNC_ERROR, DISABLED, STILL, CENTERING, CLOSED, OPENING, OPENED, CLOSING
}
