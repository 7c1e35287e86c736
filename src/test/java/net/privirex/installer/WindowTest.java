/*
 * Opens the real installer window through EvadeInstaller.main and takes its content pane as the
 * InstallerView. The tests drive it with mouse events at fixed coordinates, reading and setting
 * the view's fields on the event thread. open, click and waitFor carry every test. open finds the
 * new frame and waits for the release lookup, click paints and then dispatches on the event
 * thread, and waitFor polls from the test thread for up to 30 seconds. A test whose outcome is
 * System.exit runs a child JVM through this class's main.
 */
package net.privirex.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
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

    /**
     * The frame found by the last open; closeWindow disposes it so the next open's search finds
     * only the new window showing.
     */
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
        // mc holds an options.txt, so its absence here shows the copy toggle was turned off.
        assertFalse(Files.exists(mc.resolve("evade/options.txt")));
        assertEquals("0.3.1", view.installed.evadeVersion());
    }

    @Test
    void changePicksAnotherFolderAndRereadsIt(@TempDir Path mc) throws Exception {
        Path other = mc.resolve("other");
        Files.createDirectories(other.resolve("evade"));
        Files.writeString(other.resolve("evade/evade-install.json"), "{\"evade\": \"0.2.0\"}");
        InstallerView view = open(mc);
        SwingUtilities.invokeLater(() -> click(view, 672, 123)); // the folder chooser blocks until answered
        waitFor(() -> chooser() != null);
        SwingUtilities.invokeAndWait(() -> {
            chooser().setSelectedFile(other.toFile());
            chooser().approveSelection();
        });
        waitFor(() -> view.installed != null); // set on the event thread after minecraftDir
        assertEquals(other, view.minecraftDir);
        assertEquals("0.2.0", view.installed.evadeVersion());
    }

    @Test
    void titleBarIgnoresCloseWhileInstallingDragsAndMinimizes(@TempDir Path mc) throws Exception {
        InstallerView view = open(mc);
        // With INSTALLING set on the event thread, the close button must leave the frame open.
        SwingUtilities.invokeAndWait(() -> view.state = InstallerView.State.INSTALLING);
        click(view, 752, 25); // close
        assertTrue(frame.isDisplayable());

        Point at = frame.getLocationOnScreen();
        SwingUtilities.invokeAndWait(() -> {
            long now = System.currentTimeMillis();
            // A press at (300, 20) in the title bar and a drag to (340, 50), with screen
            // coordinates offset by the frame's location; the frame should move by the same 40
            // right and 30 down.
            view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, now, 0, 300, 20, at.x + 300, at.y + 20, 1, false, MouseEvent.BUTTON1));
            view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, now, 0, 340, 50, at.x + 340, at.y + 50, 1, false, MouseEvent.BUTTON1));
        });
        waitFor(() -> frame.getLocation().equals(new Point(at.x + 40, at.y + 30)));
        click(view, 720, 25); // minimize
        waitFor(() -> frame.getState() == Frame.ICONIFIED);
    }

    @Test
    void failedInstallsShowAPlainMessageAndTryAgainInstalls(@TempDir Path mc) throws Exception {
        StandIn.jars(InstallTest.EVADE, InstallTest.LOADER, InstallTest.API);
        InstallerView view = open(mc);
        // The lookup has already finished, so stopping the server makes only the install's
        // downloads fail; finally restarts it on the same port for the retry and later tests.
        StandIn.stop();
        try {
            click(view, BIG_BUTTON_X, BIG_BUTTON_Y);
            waitFor(() -> view.state == InstallerView.State.ERROR);
        } finally {
            StandIn.start();
        }
        // A download failure shows this fixed sentence, not the exception text.
        assertEquals("Couldn't download the files. Check your internet connection and try again.", view.error);
        // The same big button, now Try again, reruns the install against the restarted server.
        click(view, BIG_BUTTON_X, BIG_BUTTON_Y); // Try again
        waitFor(() -> view.state == InstallerView.State.DONE);

        // Creating a file under /sys/kernel is refused (EACCES) even for root.
        Path locked = mc.resolve("locked");
        Files.createDirectories(locked.resolve("evade"));
        Files.createSymbolicLink(locked.resolve("evade/mods"), Path.of("/sys/kernel"));
        SwingUtilities.invokeAndWait(() -> {
            // Pointing the view at a folder whose mods link can't be written, and resetting to
            // IDLE, brings Install back for a second, failing run.
            view.minecraftDir = locked;
            view.state = InstallerView.State.IDLE;
        });
        click(view, BIG_BUTTON_X, BIG_BUTTON_Y);
        waitFor(() -> view.state == InstallerView.State.ERROR);
        // A write failure gets a different message from the download failure above.
        assertEquals("Couldn't write to your Minecraft folder. Close the Minecraft Launcher and try again.", view.error);
    }

    @Test
    void launcherThatCantStartLeavesAHintOnTheDoneScreen(@TempDir Path mc) throws Exception {
        // This JVM's PATH has neither minecraft-launcher nor flatpak.
        InstallerView view = open(mc);
        // Forcing DONE skips an install; the hint line starts with no red text.
        SwingUtilities.invokeAndWait(() -> view.state = InstallerView.State.DONE);
        assertEquals(0, redPixelsInTheHintLine(view));
        click(view, BIG_BUTTON_X, BIG_BUTTON_Y);

        // The launcher can't start, so the error is set while the window stays open on DONE and
        // the hint turns red.
        assertTrue(view.error.startsWith("Couldn't open the launcher automatically."));
        assertTrue(frame.isDisplayable() && view.state == InstallerView.State.DONE);
        assertTrue(redPixelsInTheHintLine(view) > 50);
    }

    @Test
    void launcherOnThePathStartsAndTheInstallerExits(@TempDir Path tmp) throws Exception {
        // A start ends in System.exit(0), so the click is made in a child JVM (see main).
        ProcessBuilder pb = new ProcessBuilder(StandIn.java(), "-cp", System.getProperty("java.class.path"),
                WindowTest.class.getName(), tmp.toString()).inheritIO();
        // stubs is searched first, so a launcher placed there is found before any other; TMPDIR
        // points into tmp, where the test expects the started marker.
        pb.environment().put("PATH", Path.of("stubs").toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        pb.environment().put("TMPDIR", tmp.toString());
        Process p = pb.start();
        // A child still running after 60 seconds is killed and ended is false; exit code 0 means
        // the installer exited before main's System.exit(1).
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue(ended);
        assertEquals(0, p.exitValue());
        // Polled, so a marker written just after the child JVM exited still counts.
        waitFor(() -> Files.exists(tmp.resolve("minecraft-launcher-started.txt")));
    }

    /** The child JVM of launcherOnThePathStartsAndTheInstallerExits. */
    public static void main(String[] args) throws Exception {
        try {
            InstallerView view = new WindowTest().open(Path.of(args[0]));
            // As in the launcher test: DONE is forced and the big button is Open Minecraft
            // Launcher.
            SwingUtilities.invokeAndWait(() -> view.state = InstallerView.State.DONE);
            click(view, BIG_BUTTON_X, BIG_BUTTON_Y);
            // Leaves time for a successful start to end the JVM with 0 before the finally runs.
            Thread.sleep(20_000);
        } finally {
            System.exit(1); // still running: nothing started
        }
    }

    static long redPixelsInTheHintLine(InstallerView view) throws Exception {
        BufferedImage[] img = new BufferedImage[1];
        // The view is drawn at scale 1 on the event thread; the one-element array carries the
        // image out of the lambda.
        SwingUtilities.invokeAndWait(() -> img[0] = view.snapshot(1f));
        // Counts strongly red pixels (red above 200, green below 120) in the block x 444 to 711, y
        // 200 to 235: 268 by 36, or 9648 pixels.
        return IntStream.range(200, 236).flatMap(y -> IntStream.range(444, 712).map(x -> img[0].getRGB(x, y)))
                .filter(rgb -> (rgb >> 16 & 0xFF) > 200 && (rgb >> 8 & 0xFF) < 120).count();
    }

    /** Opens the window, points it at the folder and waits for the release lookup. */
    InstallerView open(Path mc) throws Exception {
        // With no arguments, main opens the window instead of running the command line.
        EvadeInstaller.main(new String[0]);
        // main queues openWindow on the event thread, so the frame is built once this call returns.
        // Earlier tests' frames are disposed, so the one showing is the new one.
        SwingUtilities.invokeAndWait(() -> frame = (JFrame) List.of(Frame.getFrames()).stream()
                .filter(f -> f instanceof JFrame && f.isShowing()).findFirst().orElseThrow());
        InstallerView view = (InstallerView) frame.getContentPane();
        SwingUtilities.invokeAndWait(() -> {
            // mc replaces the folder the window chose at start, and refreshInstalled rereads what
            // is installed there.
            view.minecraftDir = mc;
            view.refreshInstalled();
        });
        // A lookup error also ends the wait, so a failing lookup can't hang here.
        waitFor(() -> view.release != null || view.releaseError != null);
        return view;
    }

    static JFileChooser chooser() {
        for (Window w : Window.getWindows()) {
            // The chooser is the first component of a showing dialog's content pane.
            if (w instanceof JDialog d && d.isShowing() && d.getContentPane().getComponent(0) instanceof JFileChooser fc) return fc;
        }
        return null;
    }

    /** A click as the mouse gives it, once the frame has painted the current state's controls. */
    static void click(InstallerView view, int x, int y) {
        // Called off the event thread, click reruns itself there and waits; any failure becomes an
        // AssertionError at the call.
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(() -> click(view, x, y));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return;
        }
        // A synchronous paint of the whole W by H area means a state just set with invokeAndWait
        // is drawn before the click is handled.
        view.paintImmediately(0, 0, InstallerView.W, InstallerView.H);
        // Only MOUSE_CLICKED is sent, with one click and no press or release before it.
        view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, false));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 30 seconds, checked every 50 ms.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }
}
