package org.galvirio.ccs.subsystem.shutter.common;

/**
 * The physical state of the shutter, as displayed.
 */
public enum PhysicalState {
    OPENED, CLOSED, OTHER
}
