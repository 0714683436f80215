package org.galvirio.ccs.subsystems.shutter.status;

import java.io.Serializable;

/**
 * Published when the shutter is ready for another command.
 */
public record ReadyForActionStatus(boolean ready) implements Serializable {
}
