package org.galvirio.ccs.subsystems.shutter.status;

import java.io.Serializable;

/**
 * Published when the shutter starts to close: the blade set that moves first and the move time (s).
 */
public record CloseShutterStatus(int firstIndex, double moveTime) implements Serializable {
}
