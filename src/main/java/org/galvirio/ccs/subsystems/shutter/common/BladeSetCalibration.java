package org.galvirio.ccs.subsystems.shutter.common;

import java.util.List;

/**
 * The positions of the Hall sensor transitions of a blade set, as a calibration found them.
 */
public class BladeSetCalibration {

    /**
     * One transition: the sensor, its count among that sensor's transitions, the position in mm,
     * whether the sensor opened, and whether the blade set was moving in reverse.
     */
    public static class Item {

        private final int sensor;
        private final int index;
        private final double position;
        private final boolean open;
        private final boolean reverse;

        public Item(final int sensor, final int index, final double position, final boolean open,
                    final boolean reverse) {
            this.sensor = sensor;
            this.index = index;
            this.position = position;
            this.open = open;
            this.reverse = reverse;
        }

        public int getSensor() {
            return sensor;
        }

        public int getIndex() {
            return index;
        }

        public double getPosition() {
            return position;
        }

        public boolean isOpen() {
            return open;
        }

        public boolean isReverse() {
            return reverse;
        }
    }

    private final int status;
    private final List<Item> data;

    /**
     * @param status the calibration's move status, 0 when it succeeded.
     * @param data the transitions in the order found.
     */
    public BladeSetCalibration(final int status, final List<Item> data) {
        this.status = status;
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public List<Item> getData() {
        return data;
    }
}
