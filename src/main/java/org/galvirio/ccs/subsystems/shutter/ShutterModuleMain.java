package org.galvirio.ccs.subsystems.shutter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.command.annotations.Argument;
import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.subsystems.shutter.parker.BladeSetDrvr;

/**
 * Runs the ShutterModule as its framework would: on blade sets 0 and 1, with its status published
 * on stdout, calling the commands typed on stdin, one a line, such as {@code moveToPosition 0 0.4},
 * until {@code quit} or the end of input.
 */
public class ShutterModuleMain {

    public static void main(String[] args) throws IOException {
        final ShutterModule module = new ShutterModule("shutter",
                List.of(new BladeSetDrvr(0), new BladeSetDrvr(1)));
        module.setSubsystem(new Subsystem("shutter"));
        module.initModule();
        module.start();
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            if (line.isBlank()) continue;
            final String reply = execute(module, line.trim().split("\\s+"));
            if (reply != null) System.out.println(reply);
        }
        module.shutdownNow();
    }

    /**
     * Call the command named by the first word with the others as its arguments.
     *
     * @return the command's result, why it could not be called or why it failed, or null.
     */
    static String execute(final Object module, final String[] words) {
        final List<String> names = new ArrayList<>();
        for (Method method : module.getClass().getMethods()) {
            if (!method.isAnnotationPresent(Command.class)) continue;
            names.add(method.getName());
            if (!method.getName().equals(words[0])) continue;
            final Parameter[] parms = method.getParameters();
            if (parms.length != words.length - 1) {
                final StringBuilder usage = new StringBuilder("Usage: " + words[0]);
                for (Parameter parm : parms) {
                    usage.append(' ').append(parm.getAnnotation(Argument.class).name());
                }
                return usage.toString();
            }
            try {
                final Object[] args = new Object[parms.length];
                for (int j = 0; j < parms.length; j++) {
                    final Class<?> type = parms[j].getType();
                    final String word = words[j + 1];
                    args[j] = type == int.class ? Integer.valueOf(word)
                            : type == double.class ? Double.valueOf(word) : word;
                }
                final Object result = method.invoke(module, args);
                return result == null ? null : result.toString();
            } catch (IllegalArgumentException e) {
                return "Bad argument: " + e.getMessage();
            } catch (InvocationTargetException e) {
                return words[0] + " failed: " + e.getCause();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return "Unknown command " + words[0] + "; the commands are " + names;
    }
}
