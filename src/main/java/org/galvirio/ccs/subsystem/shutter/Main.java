/*
 * Runs the shutter subsystem from a console. It builds the subsystem, controller, state machine
 * and watchdog, fills each @LookupField field by type from those four objects, starts the three
 * lifecycle components in list order, then reads stdin one line at a time. Each line is split on
 * whitespace. The first word picks a state-machine event, the remaining words are parsed into that
 * event's arguments, and the reply read back from a synchronous channel is printed as "command:
 * message". Command and argument errors are printed the same way in place of a reply, and end of
 * input or "quit" shuts the components down.
 */
package org.galvirio.ccs.subsystem.shutter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.subsystem.motorplatform.bus.ChangeAxisEnable;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearAllFaults;
import org.galvirio.ccs.subsystem.motorplatform.bus.ClearAxisFaults;
import org.galvirio.ccs.subsystem.motorplatform.bus.DisableAllAxes;
import org.galvirio.ccs.subsystem.motorplatform.bus.EnableAllAxes;
import org.galvirio.ccs.subsystem.motorplatform.bus.HomeAxis;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisAbsolute;
import org.galvirio.ccs.subsystem.motorplatform.bus.MoveAxisRelative;
import org.galvirio.ccs.subsystem.shutter.common.Axis;
import org.galvirio.ccs.subsystem.shutter.plc.Calibrate;
import org.galvirio.ccs.subsystem.shutter.plc.ChangeBrakeState;
import org.galvirio.ccs.subsystem.shutter.statemachine.EventReply;
import org.galvirio.ccs.subsystem.shutter.statemachine.SynchronousChannel;

/**
 * Start the shutter subsystem in place of the framework, then hand it the
 * commands typed on stdin, one a line, and print each reply.
 */
public class Main {

    /**
     * Only a lookup target: it is not in the lifecycle list, so this class neither starts nor
     * shuts it down.
     */
    private final Subsystem subsys = new Subsystem("shutter");
    final Controller controller = new Controller();
    final StateMachine stateMachine = new StateMachine();
    final Watchdog watchdog = new Watchdog();
    // In starting order: the state machine comes last.
    private final List<HasLifecycle> components = List.of(watchdog, controller, stateMachine);

    /**
     * Create the components and set the fields that they look up.
     */
    Main() throws IllegalAccessException {
        // The subsystem is a candidate value, and its own fields are scanned as well.
        final List<Object> all = List.of(subsys, controller, stateMachine, watchdog);
        for (Object comp : all) {
            // Only fields declared in the component's own class are scanned; inherited fields are
            // left alone, and the lookup strategy is ignored.
            for (Field field : comp.getClass().getDeclaredFields()) {
                if (field.isAnnotationPresent(LookupField.class)) {
                    for (Object value : all) {
                        // Matching is by assignability, so the Controller fills StateMachine's
                        // Actions field. If several values fit, the last one in the list wins.
                        if (field.getType().isInstance(value)) {
                            // Needed because the lookup fields are private.
                            field.setAccessible(true);
                            field.set(comp, value);
                        }
                    }
                }
            }
        }
    }

    void start() {
        components.forEach(HasLifecycle::start);
    }

    void shutdown() {
        // Uses the same order as start, so the watchdog shuts down first and the state machine
        // last.
        components.forEach(HasLifecycle::shutdown);
    }

    private static String arg(final String[] words, final int index) {
        // This IllegalArgumentException is caught in main and printed as the reply.
        if (index >= words.length) {
            throw new IllegalArgumentException("missing argument");
        }
        return words[index];
    }

    private static double number(final String[] words, final int index) {
        // NumberFormatException is an IllegalArgumentException, so a bad number is reported the
        // same way.
        return Double.parseDouble(arg(words, index));
    }

    private static String axis(final String[] words, final int index) {
        // Normalizes the typed name through Axis.fromName and getName before it goes into a
        // request.
        return Axis.fromName(arg(words, index)).getName();
    }

    private static Duration seconds(final String[] words, final int index) {
        // Rounded to whole nanoseconds: "1.5" gives 1.5e9 ns. Negative values pass through
        // unchanged.
        return Duration.ofNanos(Math.round(1e9 * number(words, index)));
    }

    private static boolean bool(final String[] words, final int index) {
        final String word = arg(words, index);
        // Stricter than Boolean.parseBoolean, which ignores case and turns any other word into
        // false; here "TRUE" or "yes" is an error.
        if (!word.equals("true") && !word.equals("false")) {
            throw new IllegalArgumentException("true or false expected, not " + word);
        }
        return Boolean.parseBoolean(word);
    }

    /**
     * Send the state machine the event that a command names.
     *
     * @param words the command and its arguments.
     * @return the reply to the event.
     */
    EventReply command(final String[] words) throws InterruptedException {
        // A fresh channel for each command; chan.read below waits for the reply written to it.
        final SynchronousChannel<EventReply> chan = new SynchronousChannel<>();
        final StateMachine sm = stateMachine;
        // All arguments are evaluated before the state-machine method is called, so a bad argument
        // throws before anything is posted.
        switch (words[0]) {
            case "takeExposure" -> sm.takeExposure(chan, seconds(words, 1));
            case "openShutter" -> sm.openShutter(chan);
            case "closeShutter" -> sm.closeShutter(chan);
            case "gotoProd" -> sm.gotoProd(chan);
            case "gotoCenter" -> sm.gotoCenter(chan);
            case "calibrate" -> sm.calibrate(chan, new Calibrate());
            case "reset" -> sm.reset(chan);
            case "resync" -> sm.resync(chan);
            case "toggleSafetyCheck" -> sm.toggleSafetyCheck(chan);
            case "homeAxis" -> sm.homeAxis(chan, new HomeAxis(axis(words, 1)));
            case "moveAxisAbsolute" -> sm.moveAxisAbsolute(chan,
                    new MoveAxisAbsolute(axis(words, 1), number(words, 2), number(words, 3)));
            case "moveAxisRelative" -> sm.moveAxisRelative(chan,
                    new MoveAxisRelative(axis(words, 1), number(words, 2), seconds(words, 3)));
            case "clearAllFaults" -> sm.clearAllFaults(chan, new ClearAllFaults());
            case "changeAxisEnable" -> sm.changeAxisEnable(chan,
                    new ChangeAxisEnable(axis(words, 1), bool(words, 2)));
            case "clearAxisFaults" -> sm.clearAxisFaults(chan, new ClearAxisFaults(axis(words, 1)));
            case "enableAllAxes" -> sm.enableAllAxes(chan, new EnableAllAxes());
            case "disableAllAxes" -> sm.disableAllAxes(chan, new DisableAllAxes());
            // Uses the Axis constant's own name through valueOf, unlike the other axis commands,
            // and takes a State constant name as well.
            case "changeBrakeState" -> sm.changeBrakeState(chan, Axis.valueOf(arg(words, 1)),
                    ChangeBrakeState.State.valueOf(arg(words, 2)));
            case "brakePowerChange" -> sm.brakePowerChange(chan, bool(words, 1));
            case "brakePowerLoss" -> sm.brakePowerLoss(chan);
            default -> throw new IllegalArgumentException("unknown command");
        }
        return chan.read();
    }

    public static void main(final String[] args) throws IOException, IllegalAccessException, InterruptedException {
        final Main main = new Main();
        main.start();
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // Input ends at end of stream or at a line that reads "quit" once trimmed.
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            final String[] words = line.trim().split("\\s+");
            // A blank line splits into one empty word and is skipped.
            if (words[0].isEmpty()) {
                continue;
            }
            try {
                System.out.println(words[0] + ": " + main.command(words).getMessage());
            } catch (final IllegalArgumentException exc) {
                System.out.println(words[0] + ": " + exc.getMessage());
            }
        }
        main.shutdown();
    }
}
