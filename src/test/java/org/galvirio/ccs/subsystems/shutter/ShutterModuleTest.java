/*
 * Runs ShutterModule over two BladeSetDrvr and records every key and value that it publishes,
 * through an overridden subsystem method. Each test then compares the ordered list of published
 * messages, and the positions from getBladeSetPositions, with expected values. The module is
 * created, initialised and started before each test; create is also used alone to check that
 * initModule refuses one blade set.
 */
package org.galvirio.ccs.subsystems.shutter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.subsystems.shutter.common.BladeSet;
import org.galvirio.ccs.subsystems.shutter.parker.BladeSetDrvr;
import org.galvirio.ccs.subsystems.shutter.status.BladePositionResult;
import org.galvirio.ccs.subsystems.shutter.status.CloseShutterStatus;
import org.galvirio.ccs.subsystems.shutter.status.MoveToPositionStatus;
import org.galvirio.ccs.subsystems.shutter.status.MovementHistoryStatus;
import org.galvirio.ccs.subsystems.shutter.status.OpenShutterStatus;
import org.galvirio.ccs.subsystems.shutter.status.ReadyForActionStatus;
import org.galvirio.ccs.subsystems.shutter.status.TakeExposureStatus;
import org.galvirio.ccs.subsystems.shutter.status.UnsafeMoveStatus;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the ShutterModule's commands on two BladeSetDrvr on the device stand-ins, recording what
 * it publishes.
 */
class ShutterModuleTest {

    /**
     * Records compare by value, so this instance equals any ready status the module publishes.
     */
    private static final ReadyForActionStatus READY = new ReadyForActionStatus(true);

    /**
     * Parallel lists: the value at index n was published under the key at index n.
     */
    private final List<String> keys = new ArrayList<>();
    private final List<Serializable> values = new ArrayList<>();
    private ShutterModule module;

    private ShutterModule create(final List<BladeSet> sets) {
        final ShutterModule created = new ShutterModule("shutter", sets);
        // An anonymous Subsystem whose publish method only records, so nothing reaches a real
        // status bus.
        created.setSubsystem(new Subsystem("test") {
            @Override
            public void publishSubsystemDataOnStatusBus(final KeyValueData data) {
                keys.add(data.getKey());
                values.add(data.getValue());
            }
        });
        created.initModule();
        return created;
    }

    @BeforeEach
    void start() {
        module = create(List.of(new BladeSetDrvr(0), new BladeSetDrvr(1)));
        module.start();
    }

    private void clear() {
        keys.clear();
        values.clear();
    }

    private void assertMovement(final int n, final boolean first, final boolean last, final double end) {
        // The cast fails if the value at n is not a movement status.
        final MovementHistoryStatus status = (MovementHistoryStatus) values.get(n);
        assertEquals(List.of(first, last), List.of(status.first(), status.last()));
        assertEquals(end, status.history().getEndPosition(), 1e-9);
    }

    @Test
    void moveToPosition() {
        assertEquals(new BladePositionResult(0, 0), module.getBladeSetPositions());
        module.moveToPosition(0, 0.4);
        assertEquals(List.of("MOVE_BLADE_SET", "MOVEMENT", "READY"), keys);
        // Set 0 starts at 0 with target 0.4 and a move time of 1.
        assertEquals(new MoveToPositionStatus(0, 0, 0.4, 1), values.get(0));
        assertMovement(1, true, true, 0.4);
        assertEquals(READY, values.get(2));
        assertEquals(new BladePositionResult(0.4, 0), module.getBladeSetPositions());
    }

    @Test
    void takeExposureOpensTheFartherSetFirst() {
        // With set 1 at 0.4 and set 0 at 0, the exposure first moves set 1 to 0 and then set 0 to
        // 1, ending at (1, 0).
        module.moveToPosition(1, 0.4);
        clear();
        module.takeExposure(0.2);
        assertEquals(List.of("TAKE_EXPOSURE", "MOVEMENT", "MOVEMENT", "READY"), keys);
        assertEquals(new TakeExposureStatus(1, 1, 0.2), values.get(0));
        assertMovement(1, true, false, 0);
        assertMovement(2, false, true, 1);
        assertEquals(READY, values.get(3));
        assertEquals(new BladePositionResult(1, 0), module.getBladeSetPositions());
    }

    @Test
    void closeThenOpenShutter() {
        // From (0, 0), the close moves twice and ends with set 1 at 1.
        module.closeShutter();
        assertEquals(List.of("CLOSE_SHUTTER", "MOVEMENT", "MOVEMENT", "READY"), keys);
        assertEquals(new CloseShutterStatus(0, 1), values.get(0));
        assertMovement(2, false, true, 1);
        assertEquals(new BladePositionResult(0, 1), module.getBladeSetPositions());
        clear();
        // From (0, 1), the open brings set 1 back to 0.
        module.openShutter();
        assertEquals(List.of("OPEN_SHUTTER", "MOVEMENT", "MOVEMENT", "READY"), keys);
        assertEquals(new OpenShutterStatus(0, 1), values.get(0));
        assertMovement(2, false, true, 0);
        assertEquals(new BladePositionResult(0, 0), module.getBladeSetPositions());
    }

    @Test
    void calibrateIsReadyAtOnce() {
        // Calibration publishes only a ready status and no movement.
        module.calibrate();
        assertEquals(List.of(READY), values);
    }

    @Test
    void unsafeMoveAtTheApproachLimit() {
        // With set 0 at 0.5, moving set 1 to 0.4991 is refused and leaves it at 0, while 0.4989 is
        // allowed, so the limit lies between these two targets.
        module.moveToPosition(0, 0.5);
        clear();
        module.moveToPosition(1, 0.4991);
        assertEquals(List.of("UNSAFE_MOVE", "READY"), keys);
        assertEquals(new UnsafeMoveStatus(), values.get(0));
        assertEquals(0, module.getBladeSetPositions().getPos1());
        clear();
        module.moveToPosition(1, 0.4989);
        assertEquals(List.of("MOVE_BLADE_SET", "MOVEMENT", "READY"), keys);
        // The reached position is checked only to 1e-4.
        assertEquals(0.4989, module.getBladeSetPositions().getPos1(), 1e-4);
    }

    @Test
    void initModuleRefusesOneBladeSet() {
        // A module with one blade set fails in initModule with this exact message.
        final RuntimeException e = assertThrows(RuntimeException.class,
                () -> create(List.of(new BladeSetDrvr(0))));
        assertEquals("[ShutterModule] The Shutter Module requires two bladeSets when built", e.getMessage());
    }
}
