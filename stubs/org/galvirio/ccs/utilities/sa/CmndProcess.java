// Stand-in for the console library's command processor, used by the blade-set test console.
package org.galvirio.ccs.utilities.sa;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses typed command lines and hands each to the dispatcher of the command it names. Each
 * format letter stands for one argument: D/d a double, I/i an int, K/k a keyword from the next
 * Lookup (its code is passed), s a string. Upper-case arguments are required. Bit n of found is
 * set when argument n is present. {@code help [<cmnd>]} shows help and {@code quit} ends.
 */
public class CmndProcess {

    /**
     * Carries out the commands of one command table.
     */
    public interface Dispatch {

        boolean dispatch(int code, int found, Object[] args);
    }

    /**
     * A table of keywords and their codes.
     */
    public static class Lookup {

        private final Map<String, Integer> codes = new LinkedHashMap<>();

        public Lookup(final int size) {
        }

        public void add(final String name, final int code) {
            codes.put(name, code);
        }
    }

    /**
     * A table of commands.
     */
    public static class Command {

        private final List<Entry> entries;

        public Command(final int size) {
            entries = new ArrayList<>(size);
        }

        public void add(final String name, final int code, final String[] help, final String format,
                        final Lookup[] lookups) {
            entries.add(new Entry(name, code, help, format, lookups));
        }
    }

    private record Entry(String name, int code, String[] help, String format, Lookup[] lookups) {
    }

    private record Table(Dispatch dispatch, Command command) {
    }

    private final List<Table> tables = new ArrayList<>();
    // Where help and messages go.
    private final Output out = new ConsOut();

    public void add(final Dispatch dispatch, final Command command) {
        tables.add(new Table(dispatch, command));
    }

    /**
     * Parse one line and dispatch its command, or print why not.
     *
     * @param line the typed line.
     * @return false when the line is {@code quit}.
     */
    public boolean process(final String line) {
        final String[] words = line.trim().split("\\s+");
        if (words[0].equals("quit")) return false;
        if (words[0].equals("help")) {
            help(words);
        } else if (!words[0].isEmpty()) {
            for (Table table : tables) {
                for (Entry entry : table.command().entries) {
                    if (entry.name().equals(words[0])) {
                        parse(table.dispatch(), entry, words);
                        return true;
                    }
                }
            }
            out.println("Unknown command: " + words[0]);
        }
        return true;
    }

    private void parse(final Dispatch dispatch, final Entry entry, final String[] words) {
        final String format = entry.format();
        if (words.length - 1 > format.length()) {
            out.println("Too many arguments");
            return;
        }
        final Object[] args = new Object[format.length()];
        int found = 0, nLookup = 0;
        for (int j = 0; j < format.length(); j++) {
            final char type = format.charAt(j);
            final char kind = Character.toLowerCase(type);
            final Lookup lookup = kind == 'k' ? entry.lookups()[nLookup++] : null;
            if (j + 1 >= words.length) {
                if (Character.isUpperCase(type)) {
                    out.println("Missing argument " + (j + 1) + "; see help " + entry.name());
                    return;
                }
                continue;
            }
            final String word = words[j + 1];
            try {
                args[j] = kind == 'd' ? Double.valueOf(word)
                        : kind == 'i' ? Integer.valueOf(word)
                        : kind == 'k' ? lookup.codes.get(word) : word;
            } catch (NumberFormatException e) {
                out.println("Invalid number: " + word);
                return;
            }
            if (args[j] == null) {
                out.println("Invalid keyword: " + word + "; one of " + lookup.codes.keySet());
                return;
            }
            found |= 1 << j;
        }
        dispatch.dispatch(entry.code(), found, args);
    }

    private void help(final String[] words) {
        for (Table table : tables) {
            for (Entry entry : table.command().entries) {
                if (words.length == 1) {
                    out.format("  %-10s %s%n", entry.name(), entry.help()[0]);
                } else if (entry.name().equals(words[1])) {
                    for (String text : entry.help()) out.println(text);
                    return;
                }
            }
        }
        if (words.length == 1) {
            out.format("  %-10s %s%n  %-10s %s%n", "help", "Show the commands, or the help of one",
                       "quit", "End the program");
        } else {
            out.println("Unknown command: " + words[1]);
        }
    }
}
