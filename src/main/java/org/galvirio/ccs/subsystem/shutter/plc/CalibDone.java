package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.DoubleSupplier;

import org.galvirio.ccs.subsystem.shutter.common.ShutterSide;

/**
 * The results of a calibration: for each side, indexed in {@link ShutterSide} order, the home and
 * deployed positions and the positions of its Hall sensors.
 */
public class CalibDone extends MsgToCCS {

    /**
     * The number of Hall sensors on each side.
     */
    public static final int NUM_HALL_SENSORS = 8;

    private final double[] homePositions;
    private final double[] deployedPositions;
    private final double[][] hallPositions = new double[2][NUM_HALL_SENSORS];

    /**
     * @param sequence a sequence number used to sort out-of-order messages.
     * @param homePositions the home positions of PLUSX and MINUSX, in mm.
     * @param deployedPositions the deployed positions of PLUSX and MINUSX, in mm.
     * @param hallPositions gives the Hall sensor positions, in mm: all of PLUSX's, then MINUSX's.
     */
    public CalibDone(final int sequence, final double[] homePositions, final double[] deployedPositions,
                     final DoubleSupplier hallPositions) {
        super(sequence);
        this.homePositions = homePositions.clone();
        this.deployedPositions = deployedPositions.clone();
        fillHallPositions(hallPositions);
    }

    public CalibDone(final ByteBuffer data) {
        super(data);
        homePositions = new double[]{data.getDouble(), data.getDouble()};
        deployedPositions = new double[]{data.getDouble(), data.getDouble()};
        fillHallPositions(data::getDouble);
    }

    private void fillHallPositions(final DoubleSupplier source) {
        for (double[] side : hallPositions) {
            for (int i = 0; i < side.length; ++i) {
                side[i] = source.getAsDouble();
            }
        }
    }

    public double getHomePosition(final ShutterSide side) {
        return homePositions[side.ordinal()];
    }

    public double getDeployedPosition(final ShutterSide side) {
        return deployedPositions[side.ordinal()];
    }

    public double[] getHallPositions(final ShutterSide side) {
        return hallPositions[side.ordinal()].clone();
    }

    @Override
    public void encode(final ByteBuffer data) {
        super.encode(data);
        Arrays.stream(homePositions).forEach(data::putDouble);
        Arrays.stream(deployedPositions).forEach(data::putDouble);
        for (double[] side : hallPositions) {
            Arrays.stream(side).forEach(data::putDouble);
        }
    }

    @Override
    public String toString() {
        return "CalibDone{" + super.toString()
                + ", homePositions=" + Arrays.toString(homePositions)
                + ", deployedPositions=" + Arrays.toString(deployedPositions)
                + ", hallPositions=" + Arrays.deepToString(hallPositions) + '}';
    }
}
