// Stand-in for the Parker ACR motion controller's communications driver: it keeps the controller's
// state and lets the code run; no motion is simulated.
package org.galvirio.ccs.drivers.parker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A controller that keeps parameters, bits, user parameters and stored programs. Outside a
 * program a jog changes the encoder position at once; {@code run progN} performs program N's jogs.
 */
public class AcrComm {

    private static final int ENCODER_POSN = 0x1800;
    private static final int HOME_FOUND = 16134;
    private static final Pattern PROG = Pattern.compile("prog(\\d+)");
    private static final Pattern RUN = Pattern.compile("run prog(\\d+)");
    private static final Pattern BIT = Pattern.compile("(set|clr) (\\d+)");
    private static final Pattern JOG = Pattern.compile("axis0 jog (inc|home) \\(?(p?)([-+.0-9Ee]+)\\)?");
    private static final Pattern DIM_LA0 = Pattern.compile("dim la0\\((\\d+)\\)");

    private final Map<Integer, Integer> intParms = new HashMap<>();
    private final Map<Integer, Float> floatParms = new HashMap<>();
    private final Map<Integer, Double> userParms = new HashMap<>();
    private final BitSet bits = new BitSet();
    private final Map<Integer, List<String>> programs = new HashMap<>();
    private int prog;
    private List<String> storing;

    /**
     * @param node the controller's node number (the stand-in has no use for it).
     * @param option unused by the stand-in.
     */
    public AcrComm(final int node, final boolean option) {
    }

    /**
     * Send one command line. Lines between {@code program} and {@code endp} are stored in the
     * selected program; strings the stand-in does not act on are accepted and ignored.
     *
     * @param cmnd the command.
     * @param option unused by the stand-in.
     */
    public void sendStr(final String cmnd, final int option) {
        Matcher m;
        if (storing != null) {
            if (cmnd.equals("endp")) storing = null;
            else storing.add(cmnd);
        } else if ((m = PROG.matcher(cmnd)).matches()) {
            prog = Integer.parseInt(m.group(1));
        } else if (cmnd.equals("program")) {
            storing = new ArrayList<>();
            programs.put(prog, storing);
        } else if ((m = RUN.matcher(cmnd)).matches()) {
            programs.getOrDefault(Integer.valueOf(m.group(1)), List.of()).forEach(this::jog);
        } else if ((m = BIT.matcher(cmnd)).matches()) {
            bits.set(Integer.parseInt(m.group(2)), m.group(1).equals("set"));
        } else {
            jog(cmnd);
        }
    }

    private void jog(final String cmnd) {
        final Matcher m = JOG.matcher(cmnd);
        if (!m.matches()) return;
        if (m.group(1).equals("home")) {
            intParms.put(ENCODER_POSN, 0);
            bits.set(HOME_FOUND);
            return;
        }
        final double value = Double.parseDouble(m.group(3));
        final double dist = m.group(2).isEmpty() ? value : userParms.getOrDefault((int) value, 0d);
        intParms.merge(ENCODER_POSN, (int) Math.round(dist), Integer::sum);
    }

    public int getIntParm(final int parm) {
        return intParms.getOrDefault(parm, 0);
    }

    public float getFloatParm(final int parm) {
        return floatParms.getOrDefault(parm, 0f);
    }

    public void setFloatParm(final int parm, final float value) {
        floatParms.put(parm, value);
    }

    public int getBit(final int bit) {
        return bits.get(bit) ? 1 : 0;
    }

    public void setBit(final int bit) {
        bits.set(bit);
    }

    public void clearBit(final int bit) {
        bits.clear(bit);
    }

    /**
     * @return the number of user parameters stored.
     */
    public int setUserParms(final int start, final double[] parms, final int count) {
        for (int j = 0; j < count; j++) userParms.put(start + j, parms[j]);
        return count;
    }

    /**
     * Read local variables lv(start) on of a program. lv0 is the size of the program's la0 array,
     * the count a completed run leaves there; the others read 0.
     *
     * @return the number of values read.
     */
    public int getVars(final int prog, final int start, final int count, final int[] vals) {
        for (int j = 0; j < count; j++) vals[j] = start + j == 0 ? la0Size(prog) : 0;
        return count;
    }

    /**
     * Read elements start on of a program's local array la(array); they read 0.
     *
     * @return the number of values read.
     */
    public int getVars(final int prog, final int array, final int start, final int count, final int[] vals) {
        Arrays.fill(vals, 0, count, 0);
        return count;
    }

    /**
     * Read elements start on of a program's local float array; they read 0.
     *
     * @return the number of values read.
     */
    public int getVars(final int prog, final int array, final int start, final int count,
                       final float[] vals) {
        Arrays.fill(vals, 0, count, 0f);
        return count;
    }

    private int la0Size(final int prog) {
        for (String line : programs.getOrDefault(prog, List.of())) {
            final Matcher m = DIM_LA0.matcher(line);
            if (m.matches()) return Integer.parseInt(m.group(1));
        }
        return 0;
    }
}
