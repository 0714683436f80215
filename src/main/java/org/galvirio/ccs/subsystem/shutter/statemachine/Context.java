/*
 * Defines what every state container offers: its name, its current state, entry and exit of that
 * state, the shared Actions and transitions. It also turns each event into a call on whichever
 * state is current. Every default method reads getState() afresh, so an event is handled by the
 * state in force at the moment of the call. A transition made while handling one event therefore
 * changes which state receives the next. The bound C extends Context lets each State be typed by
 * the kind of context that holds it.
 */
package org.galvirio.ccs.subsystem.shutter.statemachine;

import java.time.Duration;

import org.galvirio.ccs.subsystem.motorplatform.bus.ChangeAxisEnable;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearAllFaults;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearAxisFaults;
import org.galvirio.ccs.subsystem.motorplatform.bus.DisableAllAxes;
import org.galvirio.ccs.subsystem.motorplatform.bus.EnableAllAxes;
import org.galvirio.ccs.subsystem.motorplatform.bus.HomeAxis;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisAbsolute;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisRelative;
import org.galvirio.ccs.subsystem.shutter.common.Axis;
import org.galvirio.ccs.subsystem.shutter.plc.CalibDone;
import org.galvirio.ccs.subsystem.shutter.plc.Calibrate;
import org.galvirio.ccs.subsystem.shutter.plc.ChangeBrakeState;
import org.galvirio.ccs.subsystem.shutter.plc.Ignored;
import org.galvirio.ccs.subsystem.shutter.plc.MotionDonePLC;

/**
 * Interface to a context that can contain states, whether those states are
 * simple states or composite states.
 *
 * @param <C> the context
 */
interface Context<C extends Context<?>> extends Events {

    /**
     * Returns a human-readable name for this context.
     * <p>
     * Returning a static string such as "Prod" or "Maint" shouldn't cause a
     * problem.
     *
     * @return a name.
     */
    String getName();

    /**
     * Get the state of the machine.
     *
     * @return the state being executed by this context.
     */
    State<C> getState();

    /**
     * Execute the entry sequence for the initial state in this context.
     */
    void init();

    /**
     * Execute the exit sequence for the state in this context.
     */
    void finish();

    /**
     * Get the interface to the shutter.
     *
     * @return the shutter interface.
     */
    Actions getActions();

    /**
     * Execute the exit sequence for the current state, make any necessary
     * transition actions, and then execute the entry sequence for the next
     * state.
     *
     * @param next the state to transition to.
     * @param trans the transition actions.
     */
    void makeTransition(final State<C> next, final Runnable trans);

    /**
     * Each default below forwards its event and arguments unchanged to the current state. An
     * implementing class handles an event itself only by overriding the matching default.
     */
    @Override
    default void contactLost(final Channel<EventReply> chan, final String message) throws InterruptedException {
        getState().contactLost(chan, message);
    }

    @Override
    default void ignored(final Channel<EventReply> chan, final Ignored.Reason reason) throws InterruptedException {
        getState().ignored(chan, reason);
    }

    @Override
    default void enable(final Channel<EventReply> chan) throws InterruptedException {
        getState().enable(chan);
    }

    @Override
    default void disable(final Channel<EventReply> chan) throws InterruptedException {
        getState().disable(chan);
    }

    /**
     * The MotionDonePLC message reaches the state as the same object the caller passed in, with
     * nothing read or altered here.
     */
    @Override
    default void motionDone(final Channel<EventReply> chan, final MotionDonePLC msg) throws InterruptedException {
        getState().motionDone(chan, msg);
    }

    /**
     * This event carries the new brake power flag. brakePowerLoss below is a separate event with
     * no flag, so a state can handle the two differently.
     */
    @Override
    default void brakePowerChange(final Channel<EventReply> chan, final boolean isPowerOn) throws InterruptedException {
        getState().brakePowerChange(chan, isPowerOn);
    }

    @Override
    default void brakePowerLoss(final Channel<EventReply> chan) throws InterruptedException {
        getState().brakePowerLoss(chan);
    }

    /**
     * timer and syncTimeout are distinct events even though both take only the reply channel, so a
     * state can tell them apart.
     */
    @Override
    default void timer(final Channel<EventReply> chan) throws InterruptedException {
        getState().timer(chan);
    }

    @Override
    default void syncTimeout(final Channel<EventReply> chan) throws InterruptedException {
        getState().syncTimeout(chan);
    }

    @Override
    default void toggleSafetyCheck(final Channel<EventReply> chan) throws InterruptedException {
        getState().toggleSafetyCheck(chan);
    }

    @Override
    default void calibrate(final Channel<EventReply> chan, final Calibrate cal) throws InterruptedException {
        getState().calibrate(chan, cal);
    }

    @Override
    default void calibDone(final Channel<EventReply> chan, final CalibDone msg) throws InterruptedException {
        getState().calibDone(chan, msg);
    }

    /**
     * The parameter type is fully qualified because the simple name Error would otherwise resolve
     * to java.lang.Error, which every Java file imports implicitly.
     */
    @Override
    default void error(final Channel<EventReply> chan, final org.galvirio.ccs.subsystem.shutter.plc.Error msg) throws InterruptedException {
        getState().error(chan, msg);
    }

    /**
     * reset and resync both forward only the channel, so the current state alone decides what each
     * one does.
     */
    @Override
    default void reset(final Channel<EventReply> chan) throws InterruptedException {
        getState().reset(chan);
    }

    @Override
    default void resync(final Channel<EventReply> chan) throws InterruptedException {
        getState().resync(chan);
    }

    /**
     * plcIsEnabled and plcIsDisabled are events distinct from enable and disable above, so a state
     * can treat them differently.
     */
    @Override
    default void plcIsEnabled(Channel<EventReply> chan) throws InterruptedException {
        getState().plcIsEnabled(chan);
    }

    @Override
    default void plcIsDisabled(Channel<EventReply> chan) throws InterruptedException {
        getState().plcIsDisabled(chan);
    }

    /**
     * From here on, motor-platform bus requests are forwarded as the request objects themselves.
     * No check happens here, so any validation is left to the state.
     */
    @Override
    default void homeAxis(Channel<EventReply> chan, HomeAxis req) throws InterruptedException {
        getState().homeAxis(chan, req);
    }

    /**
     * A null exposureTime is passed on unchanged; Closed, for one, answers it with a rejection
     * reply.
     */
    @Override
    default void takeExposure(Channel<EventReply> chan, Duration exposureTime) throws InterruptedException {
        getState().takeExposure(chan, exposureTime);
    }

    @Override
    default void openShutter(Channel<EventReply> chan) throws InterruptedException {
        getState().openShutter(chan);
    }

    @Override
    default void closeShutter(Channel<EventReply> chan) throws InterruptedException {
        getState().closeShutter(chan);
    }

    /**
     * gotoProd and gotoCenter switch nothing in this interface; only the current state can act on
     * them.
     */
    @Override
    default void gotoProd(Channel<EventReply> chan) throws InterruptedException {
        getState().gotoProd(chan);
    }

    @Override
    default void gotoCenter(Channel<EventReply> chan) throws InterruptedException {
        getState().gotoCenter(chan);
    }

    @Override
    default void moveAxisAbsolute(Channel<EventReply> chan, MoveAxisAbsolute req) throws InterruptedException {
        getState().moveAxisAbsolute(chan, req);
    }

    @Override
    default void moveAxisRelative(Channel<EventReply> chan, MoveAxisRelative req) throws InterruptedException {
        getState().moveAxisRelative(chan, req);
    }

    @Override
    default void clearAllFaults(Channel<EventReply> chan, ClearAllFaults req) throws InterruptedException {
        getState().clearAllFaults(chan, req);
    }

    @Override
    default void changeAxisEnable(Channel<EventReply> chan, ChangeAxisEnable req) throws InterruptedException {
        getState().changeAxisEnable(chan, req);
    }

    /**
     * Unlike the surrounding requests, changeBrakeState takes the shutter Axis and the desired
     * brake state as separate arguments rather than as one request object.
     */
    @Override
    default void changeBrakeState(Channel<EventReply> chan, Axis ax, ChangeBrakeState.State newState) throws InterruptedException {
        getState().changeBrakeState(chan, ax, newState);
    }

    @Override
    default void clearAxisFaults(Channel<EventReply> chan, ClearAxisFaults req) throws InterruptedException {
        getState().clearAxisFaults(chan, req);
    }

    @Override
    default void enableAllAxes(Channel<EventReply> chan, EnableAllAxes req) throws InterruptedException {
        getState().enableAllAxes(chan, req);
    }

    /**
     * As with every event here, the reply channel comes first, and any InterruptedException thrown
     * by the state propagates to the caller.
     */
    @Override
    default void disableAllAxes(Channel<EventReply> chan, DisableAllAxes req) throws InterruptedException {
        getState().disableAllAxes(chan, req);
    }
 
}
