// Stand-in for the Parker ACR driver's test console, used by the blade-set test console: it reads
// the command lines; it adds no controller commands of its own.
package org.galvirio.ccs.drivers.parker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.galvirio.ccs.utilities.sa.CmndProcess;
import org.galvirio.ccs.utilities.sa.Output;

/**
 * Reads command lines from stdin, after a prompt, and hands each to the command processor until
 * {@code quit} or the end of input.
 */
public class TestAcrComm {

    private final CmndProcess proc;
    private final Output out;

    public TestAcrComm(final AcrComm acr, final CmndProcess proc, final Output out) {
        this.proc = proc;
        this.out = out;
    }

    public void run() {
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            String line;
            do {
                out.format(">> ");
                line = in.readLine();
            } while (line != null && process(line));
        } catch (IOException e) {
            out.println(e);
        }
        out.println();
    }

    /**
     * @return false when the line ends the console.
     */
    public boolean process(final String line) {
        return proc.process(line);
    }
}
