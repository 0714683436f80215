package org.galvirio.ccs.subsystem.shutter.sim;

/**
 * The distance moved as a function of time since the start of a motion.
 */
public interface MotionProfile {

    /**
     * @param t the time since the start, in seconds.
     * @return the distance moved by then.
     */
    double distance(double t);
}
