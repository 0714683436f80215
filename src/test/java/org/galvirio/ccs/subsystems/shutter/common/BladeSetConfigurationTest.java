package org.galvirio.ccs.subsystems.shutter.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BladeSetConfigurationTest {

    private final BladeSetConfiguration config = new BladeSetConfiguration(1);

    @Test
    void conversions() {
        assertEquals(12.34, config.position(1234), 1e-12);
        assertEquals(150.0, config.position(0.2), 1e-12);
        assertEquals(0.5, config.relPosition(37500), 1e-12);
        assertEquals(0.1, config.relPosition(75.0), 1e-12);
        assertEquals(-251, config.motorDistance(-2.506));
        assertEquals(0.3, config.relPosition(config.position(0.3)), 1e-12);
    }

    @Test
    void calibrationFileRoundTrip(@TempDir final Path dir) {
        final String file = dir.resolve("cal.dat").toString();
        config.writeCalibration(new BladeSetCalibration(8, List.of(
                new BladeSetCalibration.Item(2, 0, 101.125, true, false),
                new BladeSetCalibration.Item(4, 1, -3.5, false, true))), file);
        config.readCalibration(file);
        final BladeSetCalibration cal = config.getCalibration();
        assertEquals(8, cal.getStatus());
        final BladeSetCalibration.Item item = cal.getData().get(1);
        assertEquals(List.of(4, 1, -3.5, false, true),
                List.of(item.getSensor(), item.getIndex(), item.getPosition(), item.isOpen(), item.isReverse()));
        assertEquals(101.125, cal.getData().get(0).getPosition());
        config.readCalibration(dir.resolve("absent.dat").toString());
        assertTrue(config.getCalibration().getData().isEmpty());
    }
}
