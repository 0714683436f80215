package org.galvirio.ccs.subsystems.shutter.status;

import java.io.Serializable;

import org.galvirio.ccs.subsystems.shutter.common.MovementHistory;

/**
 * Published after a blade set moves: whether it is the first and the last motion of its command,
 * and its history.
 */
public record MovementHistoryStatus(boolean first, boolean last, MovementHistory history)
        implements Serializable {
}
