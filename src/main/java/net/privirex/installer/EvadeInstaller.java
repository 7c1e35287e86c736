/*
 * Starts the installer in one of three modes chosen from the command-line arguments: a text mode
 * that installs straight away, a mode that renders each window state to PNG files, or the Swing
 * window. The window path builds one InstallerCore and one InstallerView. It fetches the release
 * on a background worker while the welcome screen shows, then wires the view's install and
 * open-launcher callbacks. Install runs on a second worker whose progress callbacks are published
 * as chunks and applied to the view's fields on the event thread. Its outcome moves the view to
 * the done or error state, and helpers turn exceptions into short messages for the user.
 */
package net.privirex.installer;

import java.awt.Image;
import java.awt.geom.RoundRectangle2D;
import java.net.ConnectException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/** Entry point: the installer window, a command-line mode, and a mode that renders preview screenshots. */
public final class EvadeInstaller {

    private EvadeInstaller() {}

    /**
     * --cli is checked before --screenshots, so when both are given the command-line install runs.
     * The screenshots folder defaults to "screenshots" when the flag has no following value.
     */
    public static void main(String[] args) throws Exception {
        List<String> a = List.of(args);
        if (a.contains("--cli")) {
            cli(a);
            return;
        }
        if (a.contains("--screenshots")) {
            screenshots(Paths.get(arg(a, "--screenshots", "screenshots")));
            return;
        }
        // These properties are set before the window work is queued, and invokeLater puts all of
        // that work on the event dispatch thread.
        System.setProperty("awt.useSystemAAFontSettings", "lcd");
        System.setProperty("sun.java2d.uiScale.enabled", "true");
        SwingUtilities.invokeLater(EvadeInstaller::openWindow);
    }

    /**
     * Runs on the event thread. The core and view are shared by both workers and by the callbacks
     * below, which read the view's chosen folder, memory and copy flag at the moment install is
     * pressed.
     */
    private static void openWindow() {
        InstallerCore core = new InstallerCore();
        InstallerView view = new InstallerView();

        JFrame frame = new JFrame("Evade Installer");
        frame.setUndecorated(true);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setContentPane(view);
        frame.pack();
        frame.setResizable(false);
        // setShape can throw where the platform doesn't support shaped windows; the frame is then
        // shown with square corners.
        try {
            // Soft rounded corners without a visible native frame.
            frame.setShape(new RoundRectangle2D.Double(0, 0, InstallerView.W, InstallerView.H, 22, 22));
        } catch (Exception ignored) {
        }
        List<Image> icons = new ArrayList<>();
        icons.add(InstallerView.image("/evade/icon-128.png"));
        frame.setIconImages(icons);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        // Look up the latest release while the welcome screen is showing.
        new SwingWorker<InstallerCore.Release, Void>() {
            @Override
            protected InstallerCore.Release doInBackground() throws Exception {
                return core.fetchRelease();
            }

            @Override
            protected void done() {
                try {
                    view.release = get();
                    view.releaseError = null;
                } catch (Exception e) {
                    view.releaseError = rootMessage(e);
                }
            }
        }.execute();

        // Resets progress and error before starting. The release used is whatever view.release
        // holds when install is pressed, and the game folder is derived from the chosen Minecraft
        // folder.
        view.onInstall = () -> {
            view.state = InstallerView.State.INSTALLING;
            view.error = "";
            view.progress = 0;
            view.shownProgress = 0;
            Path mc = view.minecraftDir;
            InstallerCore.Options opts = new InstallerCore.Options(mc, InstallerCore.defaultGameDir(mc), view.memoryGb, view.copySettings);

            new SwingWorker<Void, Object[]>() {
                @Override
                protected Void doInBackground() throws Exception {
                    // publish() runs updates on the UI thread, coalesced; keeps
                    // invokeLater traffic proportional to chunks, not byte reads.
                    core.install(opts, view.release, (f, msg) -> publish(new Object[]{f, msg}));
                    return null;
                }

                @Override
                protected void process(List<Object[]> chunks) {
                    // Progress only moves forward: if 0.15 arrives after 0.20, the bar stays at
                    // 0.20. A null message keeps the previous status line.
                    for (Object[] c : chunks) {
                        view.progress = Math.max(view.progress, (double) c[0]);
                        if (c[1] != null) view.status = (String) c[1];
                    }
                }

                @Override
                protected void done() {
                    // get() rethrows any failure from install. Progress is forced to 1 only on
                    // success, and the installed marker is then re-read for the done screen.
                    try {
                        get();
                        view.progress = 1;
                        view.refreshInstalled();
                        view.state = InstallerView.State.DONE;
                    } catch (Exception e) {
                        view.error = friendly(e);
                        view.state = InstallerView.State.ERROR;
                    }
                }
            }.execute();
        };

        view.onOpenLauncher = () -> {
            // The process exits only once a launch command has started. Otherwise the window stays
            // open and the done screen shows a hint.
            if (!openLauncher()) {
                view.error = "Couldn't open the launcher automatically. Open it from your Start menu or Applications.";
                return;
            }
            System.exit(0);
        };
    }

    /** Best-effort launch of the official Minecraft Launcher. */
    static boolean openLauncher() {
        // Commands are tried in order for the current OS. On Windows a launcher executable under
        // ProgramFiles(x86) comes first, but only when that variable is set.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        List<List<String>> attempts = new ArrayList<>();
        if (os.contains("win")) {
            String pf86 = System.getenv("ProgramFiles(x86)");
            if (pf86 != null) attempts.add(List.of(pf86 + "\\Minecraft Launcher\\MinecraftLauncher.exe"));
            attempts.add(List.of("explorer.exe", "shell:AppsFolder\\Microsoft.4297127D64EC6_8wekyb3d8bbwe!Minecraft"));
        } else if (os.contains("mac")) {
            attempts.add(List.of("open", "-a", "Minecraft"));
        } else {
            attempts.add(List.of("minecraft-launcher"));
            attempts.add(List.of("flatpak", "run", "com.mojang.Minecraft"));
        }
        for (List<String> cmd : attempts) {
            try {
                // A command that can't be found throws, and the next one is tried. The first
                // command that starts wins, and its exit status is not waited for.
                new ProcessBuilder(cmd).start();
                return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * --dir sets the Minecraft folder, with the OS default otherwise. --memory sets the heap in
     * gigabytes, 4 otherwise, and a non-number throws NumberFormatException. --no-copy-settings
     * turns off the settings copy. The release is fetched and installed in one blocking run, and
     * any failure propagates out of main.
     */
    private static void cli(List<String> a) throws Exception {
        Path mc = Paths.get(arg(a, "--dir", InstallerCore.defaultMinecraftDir().toString()));
        int mem = Integer.parseInt(arg(a, "--memory", "4"));
        boolean copy = !a.contains("--no-copy-settings");
        InstallerCore core = new InstallerCore();

        System.out.println("Evade Installer");
        System.out.println("Minecraft folder: " + mc);
        InstallerCore.Release r = core.fetchRelease();
        System.out.printf("Installing Evade v%s, Fabric Loader %s, Fabric API %s%n",
                r.evadeVersion(), r.loaderVersion(), r.fabricApiVersion());
        // last is held in an array so the lambda can update it. A line prints whenever a message
        // arrives or the percentage enters a new ten-percent band: after 37, an update at 41
        // prints (3 vs 4) while 45 does not. Starting at -1 gives -1/10 = 0, so silent updates
        // below 10% aren't printed.
        final int[] last = {-1};
        core.install(new InstallerCore.Options(mc, InstallerCore.defaultGameDir(mc), mem, copy), r, (f, msg) -> {
            int pct = (int) Math.round(f * 100);
            if (msg != null || pct / 10 != last[0] / 10) {
                System.out.printf("[%3d%%] %s%n", pct, msg != null ? msg : "");
                last[0] = pct;
            }
        });
        System.out.println("Done. Open the Minecraft Launcher and choose \"Evade Client\".");
    }

    /** Renders each installer state to a PNG so the window can be reviewed without a screen. */
    private static void screenshots(Path out) throws Exception {
        // Headless mode lets rendering run with no display. The view is filled with sample values,
        // and each saved state keeps the fields set for the images before it.
        System.setProperty("java.awt.headless", "true");
        Files.createDirectories(out);
        InstallerView v = new InstallerView();
        v.minecraftDir = Paths.get(System.getProperty("user.home"), "AppData", "Roaming", ".minecraft");
        v.release = new InstallerCore.Release("0.3.1", "", "", "0.20.1", "0.141.6+1.21.11", "", "", "");

        v.installed = null;
        save(v, out, "1-ready");

        // Sets an installed record older than the sample release for the second image.
        v.installed = new InstallerCore.Installed("0.3.0", "0.20.1", "0.141.6+1.21.11");
        save(v, out, "2-update");

        v.state = InstallerView.State.INSTALLING;
        v.progress = 0.62;
        v.status = "Downloading Evade Client v0.3.1";
        save(v, out, "3-installing");

        v.state = InstallerView.State.DONE;
        v.progress = 1;
        save(v, out, "4-done");

        v.state = InstallerView.State.ERROR;
        v.error = "Couldn't reach installer-site.example. Check your internet connection and try again.";
        save(v, out, "5-error");
        System.exit(0);
    }

    private static void save(InstallerView v, Path dir, String name) throws Exception {
        for (int i = 0; i < 30; i++) v.snapshot(1f); // let the animated progress settle
        ImageIO.write(v.snapshot(2f), "png", dir.resolve(name + ".png").toFile());
    }

    /**
     * Returns the value after the first occurrence of key. A key that is absent or is the last
     * argument yields def: [--memory, 6] gives "6", while [--memory] gives the default.
     */
    private static String arg(List<String> a, String key, String def) {
        int i = a.indexOf(key);
        return i >= 0 && i + 1 < a.size() ? a.get(i + 1) : def;
    }

    /**
     * Walks to the deepest cause. When that cause has no message, its simple class name is
     * returned, such as UnresolvedAddressException, which the text checks in friendly rely on.
     */
    private static String rootMessage(Throwable e) {
        Throwable c = e;
        while (c.getCause() != null) c = c.getCause();
        return c.getMessage() != null ? c.getMessage() : c.getClass().getSimpleName();
    }

    /**
     * Matches on the exception types anywhere in the cause chain and on the root cause's text, so
     * wrapped network and permission failures still get a plain message. Anything else is shown
     * as is.
     */
    private static String friendly(Throwable e) {
        String m = rootMessage(e);
        boolean connect = false, denied = false;
        // Flags are OR-ed across every link of the chain, so a ConnectException wrapped in an
        // ExecutionException still counts. Network matches are checked first, so a failure
        // matching both groups gets the network message.
        for (Throwable c = e; c != null; c = c.getCause()) {
            connect |= c instanceof ConnectException;
            denied |= c instanceof AccessDeniedException;
        }
        if (connect || m.contains("ConnectException")
                || m.contains("UnresolvedAddress") || m.contains("timed out"))
            return "Couldn't download the files. Check your internet connection and try again.";
        if (denied || m.contains("AccessDenied") || m.contains("Permission denied"))
            return "Couldn't write to your Minecraft folder. Close the Minecraft Launcher and try again.";
        return m;
    }
}
