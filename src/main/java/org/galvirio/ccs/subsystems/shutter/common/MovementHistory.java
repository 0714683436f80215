/*
 * Holds the record of one blade set move as plain, unchanging fields set by a single constructor.
 * Unlike the record types built with copied lists, it keeps the two lists it is given, so whoever
 * builds it decides whether they can still change. toString shows only the list sizes.
 */
package org.galvirio.ccs.subsystems.shutter.common;

import java.io.Serializable;
import java.util.List;

/**
 * The record of one blade set move: its status, start and end, sampled positions and Hall
 * transitions. Times are in microseconds, positions relative.
 */
public class MovementHistory implements Serializable {

    private final int index;
    private final int status;
    private final long startTime;
    private final double startPosition;
    private final long endTime;
    private final double endPosition;
    private final List<BladePosition> positions;
    private final List<HallTransition> hallTransitions;

    public MovementHistory(final int index, final int status, final long startTime,
                           final double startPosition, final long endTime, final double endPosition,
                           final List<BladePosition> positions, final List<HallTransition> hallTransitions) {
        this.index = index;
        this.status = status;
        this.startTime = startTime;
        this.startPosition = startPosition;
        this.endTime = endTime;
        this.endPosition = endPosition;
        // The list references are stored as passed, not copied, so any later change the caller
        // makes to either list shows through the getters.
        this.positions = positions;
        this.hallTransitions = hallTransitions;
    }

    public int getStatus() {
        return status;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public double getEndPosition() {
        return endPosition;
    }

    public List<BladePosition> getPositions() {
        return positions;
    }

    public List<HallTransition> getHallTransitions() {
        return hallTransitions;
    }

    @Override
    public String toString() {
        // Prints only the sizes of the two lists, to keep the text short however many samples
        // there are. A null list throws NullPointerException here.
        return "MovementHistory[index=" + index + ", status=" + status + ", startTime=" + startTime
                + ", startPosition=" + startPosition + ", endTime=" + endTime + ", endPosition=" + endPosition
                + ", positions=" + positions.size() + ", hallTransitions=" + hallTransitions.size() + "]";
    }
}
