/*
 * Renders the installer's five screens to PNG by running EvadeInstaller with --screenshots in a
 * JVM on the test classpath. It then checks that each file exists and is 1560 by 960 pixels.
 */
package net.privirex.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScreenshotsTest {

    @Test
    void rendersTheFiveStatesToPng(@TempDir Path out) throws Exception {
        // screenshots() ends with System.exit(0), so it runs in a child JVM.
        Process p = new ProcessBuilder(StandIn.java(),
                "-cp", System.getProperty("java.class.path"), EvadeInstaller.class.getName(),
                "--screenshots", out.toString()).inheritIO().start();
        // The result of waitFor is ignored; a child still running after 60 seconds makes exitValue
        // throw, failing the test.
        p.waitFor(60, TimeUnit.SECONDS);
        assertEquals(0, p.exitValue());
        for (String name : new String[] {"1-ready", "2-update", "3-installing", "4-done", "5-error"}) {
            BufferedImage img = ImageIO.read(out.resolve(name + ".png").toFile());
            assertEquals(1560, img.getWidth(), name);
            assertEquals(960, img.getHeight(), name);
        }
    }
}
