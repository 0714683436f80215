package org.galvirio.ccs.subsystem.shutter.sim;

/**
 * A cubic S-curve: starts and ends at rest, fastest halfway.
 */
public class CubicSCurve implements MotionProfile {

    private final double distance;
    private final double duration;

    /**
     * @param distance the total distance moved, signed.
     * @param duration the time taken, in seconds.
     */
    public CubicSCurve(final double distance, final double duration) {
        this.distance = distance;
        this.duration = duration;
    }

    /**
     * Times before the start give 0, after the end the full distance.
     */
    @Override
    public double distance(final double t) {
        final double u = Math.min(1., Math.max(0., t / duration));
        return distance * u * u * (3. - 2. * u);
    }
}
