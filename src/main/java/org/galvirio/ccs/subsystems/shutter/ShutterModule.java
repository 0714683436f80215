/*
 * Drives a two-blade shutter from bus commands. Each command publishes a status describing the
 * planned motion, moves one or both blade sets through their BladeSet objects, publishes each
 * resulting MovementHistory and then a READY status. Single-blade moves run on the calling thread
 * after a clearance check against the other blade set. Two-blade moves are scheduled on one shared
 * single-thread executor, and the caller blocks on both futures. Positions are relative, and the
 * motion time, end tolerance and minimum approach are configurable. The blade list must hold
 * exactly two entries, because the code reaches a blade's partner as 1 - index.
 */
package org.galvirio.ccs.subsystems.shutter;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.galvirio.ccs.bus.data.KeyValueData;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.commons.annotations.ConfigurationParameter;
import org.galvirio.ccs.framework.Module;
import org.galvirio.ccs.subsystems.shutter.common.BladeSet;
import org.galvirio.ccs.subsystems.shutter.common.MovementHistory;
import org.galvirio.ccs.subsystems.shutter.status.BladePositionResult;
import org.galvirio.ccs.subsystems.shutter.status.CloseShutterStatus;
import org.galvirio.ccs.subsystems.shutter.status.MoveToPositionStatus;
import org.galvirio.ccs.subsystems.shutter.status.MovementHistoryStatus;
import org.galvirio.ccs.subsystems.shutter.status.OpenShutterStatus;
import org.galvirio.ccs.subsystems.shutter.status.ReadyForActionStatus;
import org.galvirio.ccs.subsystems.shutter.status.StatusKey;
import org.galvirio.ccs.subsystems.shutter.status.TakeExposureStatus;
import org.galvirio.ccs.subsystems.shutter.status.UnsafeMoveStatus;
import org.galvirio.ccs.utilities.logging.Logger;

public class ShutterModule extends Module {

    /**
     * These fields are read on the command thread and also inside tasks run by the executor
     * thread, so they are volatile to make configuration changes visible there.
     */
    @ConfigurationParameter(name = "bladeMovementTime",
            description = "The duration in seconds of any blade set motion")
    private volatile double bladeMovementTime;
    @ConfigurationParameter(name = "bladeSetEndTol",
            description = "Tolerance, as relative position, for deciding whether a "
            + "blade set is at its opened or closed position")
    private volatile double bladeSetEndTol;
    @ConfigurationParameter(name = "bladeSetApproachMin",
            description = "The minimum distance, as relative position, to keep"
                    + " between the blade set edges")
    private volatile double bladeSetApproachMin;
    /**
     * Index 0 and index 1 address the two entries, and each blade set is the other's partner.
     */
    private final List<BladeSet> bladeSets;

    private final Logger mylog = Logger.getLogger("org.galvirio.ccs.subsystem.shutter");

    public ShutterModule(final String name, final List<BladeSet> bladeSets) {
        super(name);
        this.bladeSets = bladeSets;

        // Nominal defaults; the values are configurable
        bladeMovementTime = 1.;
        bladeSetEndTol = 0.001;
        bladeSetApproachMin = 0.001;
    }

    public void initModule() {
        mylog.info("[ShutterModule] Initializing the Shutter module ");

        // This check is needed because every two-blade operation and the clearance check reach the
        // partner as 1 - index, which works only with exactly indexes 0 and 1.
        if (bladeSets.size() != 2) {
            logFatalMessageAndThrowException("[ShutterModule] The Shutter Module"
                    + " requires two bladeSets when built");
        }
    }

    public void start() {
        getBladeSet(0).init();
        getBladeSet(1).init();
    }

    /**
     * A service used for all asynchronous movement operations.
     */
    private final static ScheduledExecutorService exec =
            Executors.newSingleThreadScheduledExecutor();

    @Override
    public void shutdownNow() {
        super.shutdownNow();
        // The executor is static, so shutting it down here stops scheduling for every
        // ShutterModule instance in the JVM; shutdown lets tasks already queued finish rather than
        // interrupting them.
        exec.shutdown();
    }

    public final BladeSet getBladeSet(final int index) {
        return bladeSets.get(index);
    }

    public double getBladeMovementTime() {
        return bladeMovementTime;
    }

    public double getBladeSetEndTol() {
        return bladeSetEndTol;
    }

    public double getBladeSetApproachMin() {
        return bladeSetApproachMin;
    }

    /**
     * Returns the current relative position of both blade sets.
     *
     * @return the current relative positions of the blade sets
     */
    @Command(type = Command.CommandType.ACTION, level = 0,
            description = "Gets the current relative positions of both blade sets")
    public BladePositionResult getBladeSetPositions() {
        return new BladePositionResult(getBladeSet(0).getCurrentPosition(),
                                       getBladeSet(1).getCurrentPosition());
    }

    /**
     * Move a single blade set to a given target.
     *
     * @param index The index of the blade set to move.
     * @param targetPosition The desired relative position of the blade set.
     */
    @Command(type = Command.CommandType.ACTION, level = 1,
            description = "Moves one of the blade sets")
    public void moveToPosition(@Argument(name = "index",
            description = "The blade set index (0 or 1)") final int index,
            @Argument(name = "targetPosition",
                    description = "The desired relative position of the blade set") final double targetPosition) {
        // A refused move still falls through to the READY publication below, so the caller is
        // freed for another action even though nothing moved.
        if (moveIsUnsafe(index, targetPosition)) {
            publish(StatusKey.UNSAFE_MOVE, new UnsafeMoveStatus());
        } else {
            publish(StatusKey.MOVE_BLADE_SET,
                    new MoveToPositionStatus(getBladeSet(index).getCurrentPosition(),
                            index, targetPosition, getBladeMovementTime()));
            // This call runs synchronously on the caller's thread, unlike the two-blade
            // operations, which use the executor.
            final MovementHistory hist
                    = getBladeSet(index).moveToPosition(targetPosition, getBladeMovementTime());
            publish(StatusKey.MOVEMENT,
                    new MovementHistoryStatus(true, true, hist));
        }

        // Announce that we're ready for another action
        publish(StatusKey.READY,
                new ReadyForActionStatus(true));
    }

    /*
     * This is the general operation that moves two blade sets
     * asynchronously.  A positive secondStartDelay separates the blade set motions.
     */
    private void moveTwoBladeSets(int ifirst, double firstTargetPosition,
            double secondTargetPosition, final double secondStartDelay) {
        final BladeSet first = getBladeSet(ifirst);
        // ifirst must be 0 or 1 so that 1 - ifirst names the other blade set.
        final BladeSet second = getBladeSet(1 - ifirst);

        // Schedule the two movements.
        final Future<MovementHistory> fuhist1
                = exec.schedule(() -> first.moveToPosition(firstTargetPosition, bladeMovementTime), 0L, TimeUnit.MILLISECONDS);
        // The delay is converted from seconds to milliseconds and rounded, e.g. 2.5 s becomes 2500
        // ms and 0.0004 s becomes 0. With a single executor thread, the second task cannot begin
        // until the first motion returns, so it starts at the later of the delay and the end of
        // the first motion.
        final Future<MovementHistory> fuhist2
                = exec.schedule(() -> second.moveToPosition(secondTargetPosition, bladeMovementTime), Math.round(1000 * secondStartDelay), TimeUnit.MILLISECONDS);

        // The two futures are complete when these statements have executed.
        // Failure is treated as cancellation
        try {
            // get blocks until the first motion finishes, so its history is published before
            // waiting on the second; a failure in either task lands in the catch blocks below.
            final MovementHistory hist1 = fuhist1.get();
            publish(StatusKey.MOVEMENT, new MovementHistoryStatus(true, false, hist1));

            final MovementHistory hist2 = fuhist2.get();
            publish(StatusKey.MOVEMENT, new MovementHistoryStatus(false, true, hist2));
        } catch (InterruptedException e) {
            // An interrupt cancels both motions and is kept for the caller to see. The finally
            // block still publishes READY.
            fuhist1.cancel(true);
            fuhist2.cancel(true);
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            fuhist1.cancel(true);
            fuhist2.cancel(true);
            // This rethrows the task's own unchecked exception or error and wraps a checked one,
            // so the call never returns normally; the finally block still runs.
            launderThrowable(e.getCause());
        } finally {
            publish(StatusKey.READY, new ReadyForActionStatus(true));
        }
    }

    /**
     * Open and close the shutter over the given exposure time.
     *
     * @param exposureTime The duration of the exposure in seconds
     */
    @Command(type = Command.CommandType.ACTION, level = 0,
            description = "Performs a timed exposure (open, wait, close)")
    public void takeExposure(@Argument(name = "exposureTime",
            description = "The duration of the exposure in seconds") final double exposureTime) {
        final BladePositionResult pos = getBladeSetPositions();
        // The blade set with the larger relative position moves first, e.g. positions 1.0 and 0.0
        // give ifirst 0, and equal positions choose 1.
        final int ifirst = (pos.getPos0() > pos.getPos1()) ? 0 : 1;

        publish(StatusKey.TAKE_EXPOSURE,
                new TakeExposureStatus(ifirst, bladeMovementTime, exposureTime));
        // The first blade set goes to 0 at once and the other goes to 1 after exposureTime
        // seconds, so exposureTime doubles as the start delay of the closing motion.
        moveTwoBladeSets(ifirst, 0., 1., exposureTime);
    }

    @Command(type = Command.CommandType.ACTION, level = 1,
            description = "Closes the shutter")
    public void closeShutter() {
        publish(StatusKey.CLOSE_SHUTTER,
                new CloseShutterStatus(0, getBladeMovementTime()));
        // Blade set 0 starts first toward 0, and blade set 1 follows toward 1 one motion time
        // later.
        moveTwoBladeSets(0, 0., 1., bladeMovementTime);
    }

    @Command(type = Command.CommandType.ACTION, level = 1,
            description = "Opens the shutter")
    public void openShutter() {
        publish(StatusKey.OPEN_SHUTTER,
                new OpenShutterStatus(0, getBladeMovementTime()));
        // Both blade sets head to 0, with the second starting one motion time after the first.
        moveTwoBladeSets(0, 0., 0., bladeMovementTime);
    }

    @Command(type = Command.CommandType.ACTION, level = 1,
            description = "Performs a shutter motion calibration")
    public void calibrate() {
        // This only announces readiness; no blade set is moved.
        publish(StatusKey.READY, new ReadyForActionStatus(true));
    }
    
    /*
     * Restore an Exception or Error to the caller that was
     * discarded somewhere in between.
     */
    private static void launderThrowable(final Throwable thr) {
        // This always throws. Unchecked exceptions and errors keep their type, e.g. an
        // IllegalArgumentException from a motion is rethrown unchanged, while a checked cause
        // becomes the cause of an IllegalStateException.
        if (thr instanceof RuntimeException) {
            throw (RuntimeException) thr;
        } else if (thr instanceof Error) {
            throw (Error) thr;
        } else {
            throw new IllegalStateException("Not unchecked", thr);
        }
    }

    private void logFatalMessageAndThrowException(String msg) {
        mylog.fatal(msg);
        // The message is logged at fatal level before throwing, so it is recorded whatever the
        // caller does with the exception.
        throw new RuntimeException(msg);
    }

    private void publish(final StatusKey key, final Serializable status) {
        // Each status is wrapped in KeyValueData under the string of its StatusKey and sent
        // through the owning subsystem's status bus.
        getSubsystem().publishSubsystemDataOnStatusBus(new KeyValueData(key.getKey(), status));
    }

    private boolean bladeSetIsRetracted(final int index) {
        return Math.abs(getBladeSet(index).getCurrentPosition()) < getBladeSetEndTol();
    }

    private boolean bladeSetIsExtended(final int index) {
        return Math.abs(1. - getBladeSet(index).getCurrentPosition()) < getBladeSetEndTol();
    }

    private boolean moveIsUnsafe(final int index, final double targetPosition) {
        // The free gap is 1 - target - partner position, and the move is refused when that gap is
        // at or below bladeSetApproachMin. E.g. target 0.6 with the partner at 0.4 leaves 0 and is
        // unsafe, while target 0.5 with the partner at 0.3 leaves 0.2 and is allowed.
        return 1. - targetPosition - getBladeSet(1 - index).getCurrentPosition() <= getBladeSetApproachMin();
    }
}
