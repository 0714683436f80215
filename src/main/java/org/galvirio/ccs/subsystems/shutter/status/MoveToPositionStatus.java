package org.galvirio.ccs.subsystems.shutter.status;

import java.io.Serializable;

/**
 * Published before one blade set moves: its relative start position, its index, its target and
 * the move time (s).
 */
public record MoveToPositionStatus(double startPosition, int index, double targetPosition, double moveTime)
        implements Serializable {
}
