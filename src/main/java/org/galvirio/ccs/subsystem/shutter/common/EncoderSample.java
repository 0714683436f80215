package org.galvirio.ccs.subsystem.shutter.common;

import java.io.Serializable;

import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * An encoder reading taken during a motion.
 */
public class EncoderSample implements Serializable {

    private final CCSTimeStamp time;
    private final double position;

    /**
     * @param time when the sample was taken.
     * @param position the position read, in mm.
     */
    public EncoderSample(final CCSTimeStamp time, final double position) {
        this.time = time;
        this.position = position;
    }

    public CCSTimeStamp getTime() {
        return time;
    }

    public double getPosition() {
        return position;
    }

    @Override
    public String toString() {
        return "EncoderSample{time=" + time + ", position=" + position + '}';
    }
}
