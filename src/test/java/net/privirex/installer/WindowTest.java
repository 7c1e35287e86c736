package net.privirex.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the installer window as openWindow builds it; needs a display (Xvfb here). */
class WindowTest {

    /** Where the card's big button (Install, Try again, Open Minecraft Launcher) is drawn. */
    static final int BIG_BUTTON_X = 578, BIG_BUTTON_Y = 377;

    private JFrame frame;

    @BeforeAll
    static void standIn() throws IOException {
        StandIn.start();
    }

    @AfterEach
    void closeWindow() throws Exception {
        if (frame != null) SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void installsFromTheWelcomeScreen(@TempDir Path mc) throws Exception {
        StandIn.jars(InstallTest.EVADE, InstallTest.LOADER, InstallTest.API);
        Files.writeString(mc.resolve("options.txt"), "vanilla");
        InstallerView view = open(mc);
        assertTrue(view.release.evadeVersion().equals("0.3.1") && view.installed == null);

        click(view, 611, 199); // 6 GB
        click(view, 578, 248); // "Copy my settings & servers" off
        click(view, BIG_BUTTON_X, BIG_BUTTON_Y);
        waitFor(() -> view.state == InstallerView.State.DONE);

        assertEquals(List.of(InstallTest.EVADE, InstallTest.API), InstallTest.mods(mc));
        assertTrue(InstallTest.profile(mc.resolve("launcher_profiles.json")).get("javaArgs").getAsString().startsWith("-Xmx6G "));
        assertFalse(Files.exists(mc.resolve("evade/options.txt")));
        assertEquals("0.3.1", view.installed.evadeVersion());
    }

    /** Opens the window, points it at the folder and waits for the release lookup. */
    InstallerView open(Path mc) throws Exception {
        List<Frame> before = List.of(Frame.getFrames());
        EvadeInstaller.main(new String[0]);
        waitFor(() -> List.of(Frame.getFrames()).stream().anyMatch(f -> !before.contains(f) && f.isShowing()));
        frame = (JFrame) List.of(Frame.getFrames()).stream().filter(f -> !before.contains(f)).findFirst().orElseThrow();
        InstallerView view = (InstallerView) frame.getContentPane();
        SwingUtilities.invokeAndWait(() -> {
            view.minecraftDir = mc;
            view.refreshInstalled();
        });
        waitFor(() -> view.release != null || view.releaseError != null);
        return view;
    }

    /** A click as the mouse gives it, once the frame has painted the current state's controls. */
    static void click(InstallerView view, int x, int y) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            view.paintImmediately(0, 0, InstallerView.W, InstallerView.H);
            view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, false));
        });
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }
}
