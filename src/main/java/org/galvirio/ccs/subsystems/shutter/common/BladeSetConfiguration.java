package org.galvirio.ccs.subsystems.shutter.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.galvirio.ccs.utilities.logging.Logger;

/**
 * The configuration of one blade set, read from the file bladeSetN.properties beside this class,
 * and its current Hall sensor calibration. Positions are in mm; encoder counts are 0 at home;
 * relative positions are 0 at open and 1 at closed.
 */
public class BladeSetConfiguration {

    private static final Logger log = Logger.getLogger("org.galvirio.ccs.subsystems.shutter");

    private final int index;
    private final Properties props = new Properties();
    private BladeSetCalibration calibration;

    /**
     * Read the configuration of a blade set, and load its calibration file.
     *
     * @param index the blade set index.
     */
    public BladeSetConfiguration(final int index) {
        this.index = index;
        final String name = "bladeSet" + index + ".properties";
        try (InputStream in = BladeSetConfiguration.class.getResourceAsStream(name)) {
            if (in == null) throw new IllegalArgumentException("No configuration for blade set " + index);
            props.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        readCalibration(index);
    }

    public int getIndex() {
        return index;
    }

    public int getNode() {
        return intParm("node");
    }

    public double getPpMm() {
        return parm("ppMm");
    }

    public double getHome() {
        return parm("home");
    }

    public double getOpen() {
        return parm("open");
    }

    public double getClosed() {
        return parm("closed");
    }

    public int getNumSamp() {
        return intParm("numSamp");
    }

    public double getMoveTime() {
        return parm("moveTime");
    }

    public int getDioAddr() {
        return intParm("dioAddr");
    }

    public int getDioLevel() {
        return intParm("dioLevel");
    }

    public int getDioConf() {
        return intParm("dioConf");
    }

    public int getDioHPort() {
        return intParm("dioHPort");
    }

    public int getDioOPort() {
        return intParm("dioOPort");
    }

    public int getDioOLine() {
        return intParm("dioOLine");
    }

    public int getDioIPort() {
        return intParm("dioIPort");
    }

    public int getDioILine() {
        return intParm("dioILine");
    }

    public int getAdAddr() {
        return intParm("adAddr");
    }

    public int getAdLevel() {
        return intParm("adLevel");
    }

    public int getAdTempChn() {
        return intParm("adTempChn");
    }

    public double posSoftLimit() {
        return parm("posSoftLimit");
    }

    public double negSoftLimit() {
        return parm("negSoftLimit");
    }

    /**
     * @return the encoder counts per mm, the controller's pulses per user unit.
     */
    public double ppu() {
        return getPpMm();
    }

    /**
     * @param counts an encoder position.
     * @return the position in mm.
     */
    public double position(final int counts) {
        return getHome() + counts / getPpMm();
    }

    /**
     * @param relPosition a relative position.
     * @return the position in mm.
     */
    public double position(final double relPosition) {
        return getOpen() + relPosition * (getClosed() - getOpen());
    }

    /**
     * @param counts an encoder position.
     * @return the relative position.
     */
    public double relPosition(final int counts) {
        return relPosition(position(counts));
    }

    /**
     * @param position a position in mm.
     * @return the relative position.
     */
    public double relPosition(final double position) {
        return (position - getOpen()) / (getClosed() - getOpen());
    }

    /**
     * @param distance a distance in mm.
     * @return the distance in encoder counts.
     */
    public int motorDistance(final double distance) {
        return (int) Math.round(distance * getPpMm());
    }

    /**
     * @return the current calibration, empty if none was read.
     */
    public BladeSetCalibration getCalibration() {
        return calibration;
    }

    /**
     * Make the calibration file of a blade set, Calib_N.dat in the working directory, the current
     * calibration.
     *
     * @param index the blade set index.
     */
    public void readCalibration(final int index) {
        readCalibration("Calib_" + index + ".dat");
    }

    /**
     * Make the calibration in a file the current one. A file that cannot be read gives an empty
     * calibration.
     *
     * @param file the file, as writeCalibration writes it.
     */
    public void readCalibration(final String file) {
        try {
            final List<String> lines = Files.readAllLines(Path.of(file));
            lines.removeIf(String::isBlank);
            final List<BladeSetCalibration.Item> items = new ArrayList<>();
            for (String line : lines.subList(1, lines.size())) {
                final String[] f = line.trim().split("\\s+");
                items.add(new BladeSetCalibration.Item(Integer.parseInt(f[0]), Integer.parseInt(f[1]),
                        Double.parseDouble(f[2]), f[3].equals("O"), f[4].equals("-")));
            }
            calibration = new BladeSetCalibration(Integer.parseInt(lines.get(0).trim()), items);
        } catch (IOException | RuntimeException e) {
            log.info("Calibration not read from " + file + " (" + e + "); it is empty");
            calibration = new BladeSetCalibration(0, List.of());
        }
    }

    /**
     * Write a calibration as plain text: the status on the first line, then a line for each item:
     * sensor, index, position (mm), O (open) or C (close), + (forward) or - (reverse).
     *
     * @param cal the calibration.
     * @param file the file to write.
     */
    public void writeCalibration(final BladeSetCalibration cal, final String file) {
        try (PrintStream out = new PrintStream(file)) {
            out.println(cal.getStatus());
            for (BladeSetCalibration.Item item : cal.getData()) {
                out.format("%s %s %s %s %s%n", item.getSensor(), item.getIndex(), item.getPosition(),
                           item.isOpen() ? "O" : "C", item.isReverse() ? "-" : "+");
            }
        } catch (IOException e) {
            log.info("Calibration not written to " + file + " (" + e + ")");
        }
    }

    private double parm(final String key) {
        return Double.parseDouble(props.getProperty(key));
    }

    private int intParm(final String key) {
        return Integer.decode(props.getProperty(key));
    }
}
