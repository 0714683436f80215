/*
 * Holds an immutable record of one finished shutter-side motion, filled in through a reusable
 * Builder. build() passes the builder to the private constructor, which copies its current values.
 * The two lists are copied with List.copyOf, so later changes to the builder never reach an
 * instance that has already been built. A builder whose list setters and adders were never called
 * gives empty lists, and isDummy then returns true.
 */
package org.galvirio.ccs.subsystem.shutter.status;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.subsystem.shutter.common.EncoderSample;
import org.galvirio.ccs.subsystem.shutter.common.HallTransition;
import org.galvirio.ccs.subsystem.shutter.common.ShutterSide;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * What the PLC reports about one finished motion of a shutter side, for the status bus.
 */
public class MotionDone implements Serializable {

    private final ShutterSide side;
    private final double startPosition;
    private final double targetPosition;
    private final CCSTimeStamp startTime;
    private final double endPosition;
    private final Duration targetDuration;
    private final Duration actualDuration;
    /**
     * Both lists are unmodifiable copies and the getters hand them out directly, so any attempt to
     * change them throws UnsupportedOperationException.
     */
    private final List<HallTransition> hallTransitions;
    private final List<EncoderSample> encoderSamples;
    private final PtpDeviceState ptpState;
    private final int leapSeconds;
    private final boolean leapIsValid;

    /**
     * List.copyOf takes a snapshot of each list and throws NullPointerException if any element is
     * null. For example, if build() is called, then addHallTransition, then build() again, the
     * first instance keeps its transitions while the second has one more.
     */
    private MotionDone(final Builder b) {
        side = b.side;
        startPosition = b.startPosition;
        targetPosition = b.targetPosition;
        startTime = b.startTime;
        endPosition = b.endPosition;
        targetDuration = b.targetDuration;
        actualDuration = b.actualDuration;
        hallTransitions = List.copyOf(b.hallTransitions);
        encoderSamples = List.copyOf(b.encoderSamples);
        ptpState = b.ptpState;
        leapSeconds = b.leapSeconds;
        leapIsValid = b.leapIsValid;
    }

    public ShutterSide getSide() {
        return side;
    }

    public double getStartPosition() {
        return startPosition;
    }

    public double getTargetPosition() {
        return targetPosition;
    }

    public CCSTimeStamp getStartTime() {
        return startTime;
    }

    public double getEndPosition() {
        return endPosition;
    }

    public Duration getTargetDuration() {
        return targetDuration;
    }

    public Duration getActualDuration() {
        return actualDuration;
    }

    public List<HallTransition> getHallTransitions() {
        return hallTransitions;
    }

    public List<EncoderSample> getEncoderSamples() {
        return encoderSamples;
    }

    public PtpDeviceState getPtpState() {
        return ptpState;
    }

    public int getLeapSeconds() {
        return leapSeconds;
    }

    public boolean isLeapValid() {
        return leapIsValid;
    }

    /**
     * A dummy motion has neither Hall transitions nor encoder samples.
     *
     * @return true if both lists are empty.
     */
    public boolean isDummy() {
        // With no Hall transitions and no encoder samples added, this is true; a single encoder
        // sample is enough to make it false.
        return hallTransitions.isEmpty() && encoderSamples.isEmpty();
    }

    @Override
    public String toString() {
        // Each list element is printed through its own toString, so a motion with many samples
        // gives a long string.
        return "MotionDone{side=" + side
                + ", startPosition=" + startPosition
                + ", targetPosition=" + targetPosition
                + ", startTime=" + startTime
                + ", endPosition=" + endPosition
                + ", targetDuration=" + targetDuration
                + ", actualDuration=" + actualDuration
                + ", hallTransitions=" + hallTransitions
                + ", encoderSamples=" + encoderSamples
                + ", ptpState=" + ptpState
                + ", leapSeconds=" + leapSeconds
                + ", leapIsValid=" + leapIsValid
                + '}';
    }

    /**
     * Collects the fields of a {@code MotionDone}; may be reused after {@link #build()}.
     */
    public static class Builder {

        /**
         * Until their setters are called, side, startTime and both durations are null, the
         * positions are 0.0, leapSeconds is 0 and leapIsValid is false.
         */
        private ShutterSide side;
        private double startPosition;
        private double targetPosition;
        private CCSTimeStamp startTime;
        private double endPosition;
        private Duration targetDuration;
        private Duration actualDuration;
        /**
         * Both lists start empty and mutable, so the add methods work without a list ever being
         * set first.
         */
        private List<HallTransition> hallTransitions = new ArrayList<>();
        private List<EncoderSample> encoderSamples = new ArrayList<>();
        /**
         * Unless ptpState is called, every built motion reports OFF.
         */
        private PtpDeviceState ptpState = PtpDeviceState.OFF;
        private int leapSeconds;
        private boolean leapIsValid;

        public Builder side(final ShutterSide side) {
            this.side = side;
            return this;
        }

        public Builder startPosition(final double startPosition) {
            this.startPosition = startPosition;
            return this;
        }

        public Builder targetPosition(final double targetPosition) {
            this.targetPosition = targetPosition;
            return this;
        }

        public Builder startTime(final CCSTimeStamp startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder endPosition(final double endPosition) {
            this.endPosition = endPosition;
            return this;
        }

        public Builder targetDuration(final Duration targetDuration) {
            this.targetDuration = targetDuration;
            return this;
        }

        public Builder actualDuration(final Duration actualDuration) {
            this.actualDuration = actualDuration;
            return this;
        }

        public Builder hallTransitions(final List<HallTransition> hallTransitions) {
            // Copying into a new ArrayList keeps later changes to the caller's list from reaching
            // the builder, and keeps the add methods working even when the given list is
            // immutable. It also drops anything added earlier. A null argument throws
            // NullPointerException.
            this.hallTransitions = new ArrayList<>(hallTransitions);
            return this;
        }

        public Builder encoderSamples(final List<EncoderSample> encoderSamples) {
            this.encoderSamples = new ArrayList<>(encoderSamples);
            return this;
        }

        public Builder addHallTransition(final HallTransition transition) {
            // Appends to the current list, which build() does not clear, so additions keep piling
            // up across successive builds from the same builder.
            hallTransitions.add(transition);
            return this;
        }

        public Builder addEncoderSample(final EncoderSample sample) {
            encoderSamples.add(sample);
            return this;
        }

        public Builder ptpState(final PtpDeviceState ptpState) {
            this.ptpState = ptpState;
            return this;
        }

        public Builder leapSeconds(final int leapSeconds) {
            this.leapSeconds = leapSeconds;
            return this;
        }

        public Builder leapIsValid(final boolean leapIsValid) {
            this.leapIsValid = leapIsValid;
            return this;
        }

        /**
         * Each call makes a separate instance from the builder's current values and leaves the
         * builder as it was.
         */
        public MotionDone build() {
            return new MotionDone(this);
        }
    }
}
