package org.galvirio.ccs.subsystem.shutter.common;

/**
 * Errors the PLC reports.
 */
public enum PLCError {
    AXIS_DISABLED, HOME_LIMIT
}
