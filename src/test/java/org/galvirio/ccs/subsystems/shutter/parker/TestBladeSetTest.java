/*
 * Drives the blade-set console end to end: each test feeds scripted command lines through stdin to
 * a TestBladeSet built on a fresh CmndProcess and collects everything printed. It then checks that
 * text and counts files written into the JUnit temporary folder. run swaps System.in for the
 * script and puts it back afterwards. files counts by name prefix, because the console adds
 * further parts after each given name, such as Pos_0_ followed by more.
 */
package org.galvirio.ccs.subsystems.shutter.parker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.galvirio.ccs.utilities.sa.CmndProcess;
import org.galvirio.ccs.utilities.sa.Output;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the blade-set test console through its command path, with the devices' stand-ins. Files
 * go to a temporary folder, named by the commands' name arguments.
 */
class TestBladeSetTest {

    /**
     * JUnit supplies a fresh directory here, and the name arguments point into it, so file counts
     * see only what this test wrote.
     */
    @TempDir
    Path dir;

    private String run(final String... lines) {
        final StringBuilder text = new StringBuilder();
        // Each formatted print is appended, so every assertion searches one combined string.
        final Output out = (format, args) -> text.append(String.format(format, args));
        final InputStream stdin = System.in;
        // The console reads until quit or end of input, so the last line needs no trailing
        // newline.
        System.setIn(new ByteArrayInputStream(String.join("\n", lines).getBytes()));
        try {
            new TestBladeSet(0, new CmndProcess(), out).run();
        } finally {
            // Restored in finally so that a failing run does not leave later code reading an
            // exhausted stream.
            System.setIn(stdin);
        }
        return text.toString();
    }

    private long files(final String prefix) throws IOException {
        try (Stream<Path> list = Files.list(dir)) {
            return list.filter(p -> p.getFileName().toString().startsWith(prefix)).count();
        }
    }

    @Test
    void configurationAndDrive() {
        final String text = run("confshow", "drive on", "drive off");
        assertTrue(text.contains("Blade 0 Configuration:\n  Controller node:             0\n"
                + "  Encoder pulses/mm:           100.0\n"));
        assertTrue(text.contains("  DIO board base address:      0x0300\n"));
    }

    @Test
    void movesAndTheirFiles() throws IOException {
        final String text = run("move 10", "move", "position 0.5 1 " + dir + "/Pos", "position",
                "moved 5 1 10 trap 0 " + dir + "/D", "movep 5 1 10 scurve 0 " + dir + "/P",
                "movex 5 1 10 scurve 0 " + dir + "/X", "moveh -5 1 10 scurve 0 " + dir + "/H", "move",
                "moved 1 0.05 100 trap 0 " + dir + "/Short");
        // 10 mm at the 100 pulses/mm shown by confshow gives encoder 10 × 100 = 1000.
        assertTrue(text.contains("Position = 10.00 mm (encoder = 1000)"));
        assertTrue(text.contains("Relative position = 0.50000"));
        assertEquals(2, files("Pos_0_"), "position writes its _H and _P files");
        try (Stream<Path> list = Files.list(dir)) {
            // The pattern expects '/' separators in the path.
            final Path posns = list.filter(p -> p.toString().matches(".*/Pos_0_.*_P\\.dat")).findFirst().get();
            // Each line holds two integers, a signed two-decimal number and a signed value with
            // five decimals, the same form as "Relative position = 0.50000".
            assertTrue(Files.readString(posns).matches("( *\\d+ +\\d+ +-?\\d+\\.\\d\\d +-?\\d\\.\\d{5}\n)+"),
                    "sampled positions in " + posns);
        }
        assertEquals(1, files("D_0_"));
        assertEquals(1, files("P_0_"));
        assertEquals(1, files("X_0_"));
        // moveh writes two files, like position.
        assertEquals(2, files("H_0_"));
        assertTrue(text.contains("Position = 385.00 mm (encoder = 38500)"));
        // A move shorter in milliseconds than its sample count samples every millisecond.
        assertEquals(1, files("Short_0_"));
    }

    @Test
    void repeatedMovesStepsAndHome() throws IOException {
        final String text = run("movetest 2 5", "halltest 1 5 1 " + dir + "/Hall",
                "enctest 1 5 1 10 " + dir + "/Enc", "step 5 100", "move", "home", "move");
        assertTrue(text.contains("2 cycles completed successfully"));
        assertEquals(1, files("Hall_0_"));
        assertEquals(1, files("Enc_0_"));
        // Five steps of 100 counts total 500 counts, which is the 5.00 mm position read back next;
        // home then returns the encoder to 0.
        assertTrue(text.contains("Steps = 5, counts = 500, min = 100, max = 100, avg = 100.00"));
        assertTrue(text.contains("Position = 5.00 mm (encoder = 500)"));
        assertTrue(text.contains("Position = 0.00 mm (encoder = 0)"));
    }

    @Test
    void calibrationFiles() throws IOException {
        final Path hand = dir.resolve("hand.dat");
        // The rows' + and - become Forw and Back, and O and C become Open and Close, in the
        // calshow table below.
        Files.writeString(hand, "0\n3 0 12.5 O +\n3 1 40.25 C -\n");
        final String text = run("calibrate 20 1 0.1 " + dir + "/Cal", "calread " + hand, "calshow",
                "caltest 0 5 1 " + dir + "/Calt", "caltest 2 5 1 " + dir + "/Calt");
        assertEquals(1, files("Cal_0_"));
        assertTrue(text.contains("Forw       3       0    Open       12.50\n"
                + "Back       3       1    Close      40.25\n"));
        // The two caltest runs share one name, and prefix Cal_0_ above cannot match these Calt
        // files.
        assertEquals(2, files("Calt_"));
    }

    @Test
    void timingAndMonitoring() {
        final String text = run("timesync 1 4", "pulse 100", "pulse 0", "tempshow", "thrshow");
        assertTrue(text.contains("Counts: requested = 4, "));
        assertTrue(text.contains("Drive temperature: 0.00, Ambient temperature: 0.00"));
        assertTrue(text.contains("Thread information:\n  Thread[main,"));
    }

    @Test
    void theConsoleGoesOnAfterMistakesAndEndsAtQuit() {
        // Bad numbers, unknown commands, missing arguments and bad keywords only print messages,
        // so the later move still reports 0.00; step after quit never runs.
        final String text = run("move abc", "nosuch", "calibrate", "drive sideways", "move", "quit", "step 1 1");
        assertTrue(text.contains("Position = 0.00 mm"));
        assertFalse(text.contains("Steps ="));
    }
}
