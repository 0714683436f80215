package org.galvirio.ccs.subsystems.shutter.status;

import java.io.Serializable;

/**
 * Published when a move is refused because it would bring the blade sets too close.
 */
public record UnsafeMoveStatus() implements Serializable {
}
