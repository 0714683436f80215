package org.galvirio.ccs.subsystem.shutter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class MainTest {

    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream published = new ByteArrayOutputStream();
    private Main main;

    @BeforeEach
    public void startInSync() throws Exception {
        System.setOut(new PrintStream(published, true));
        main = new Main();
    }

    @AfterEach
    public void stop() {
        main.shutdown();
        System.setOut(stdout);
    }

    private static void set(final Object obj, final String name, final Object value) throws Exception {
        final Field field = obj.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(obj, value);
    }

    /** Wait until the published lines end with the given ones, in order. */
    private void awaitPublished(final String... lines) throws InterruptedException {
        final String tail = String.join(System.lineSeparator(), lines) + System.lineSeparator();
        for (int i = 0; i < 100 && !published.toString().endsWith(tail); ++i) {
            Thread.sleep(50);
        }
        Assertions.assertTrue(published.toString().endsWith(tail), published.toString());
    }

    private String command(final String line) throws InterruptedException {
        return main.command(line.split(" ")).getMessage();
    }

    @Test
    public void testExposure() throws Exception {
        main.start();
        awaitPublished("enabled: true", "softwareState: STILL");
        Assertions.assertEquals("Accepted.", command("gotoProd"));
        Assertions.assertEquals("Accepted.", command("takeExposure 0.5"));
        awaitPublished("softwareState: CLOSED", "physicalState: CLOSED");
        final String out = published.toString();
        Assertions.assertTrue(out.indexOf("softwareState: OPENING") < out.indexOf("softwareState: OPENED"));
        Assertions.assertEquals(2, out.split("motionProfile: ").length - 1);
    }

    @Test
    public void testContactLostAndRegained() throws Exception {
        set(main.watchdog, "checkInterval", Duration.ofMillis(300));
        set(main.controller, "heartbeatPeriod", Duration.ofMillis(100));
        main.start();
        awaitPublished("enabled: true", "softwareState: STILL");
        main.controller.terminateContact();
        Thread.sleep(1000);
        final String out = published.toString();
        Assertions.assertTrue(out.lastIndexOf("softwareState: SYNC_ERROR") > out.indexOf("softwareState: STILL"), out);
        awaitPublished("enabled: true", "softwareState: STILL");
        Assertions.assertEquals("Accepted.", command("gotoProd"));
    }
}
