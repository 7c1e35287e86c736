package net.privirex.installer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs stubs/StandInServer.java on a temporary folder for the whole test JVM and points the
 * installer's three server properties at it. Every test class that touches InstallerCore calls
 * start() first, since InstallerCore reads the properties once, when it is loaded.
 */
final class StandIn {

    static Path folder;
    private static int port;
    private static Process server;

    private StandIn() {}

    static synchronized void start() throws IOException {
        if (folder == null) {
            folder = Files.createTempDirectory("evade-stand-in");
            Runtime.getRuntime().addShutdownHook(new Thread(StandIn::stop));
        }
        if (server != null) return;
        server = new ProcessBuilder(java(), "stubs/StandInServer.java", folder.toString(), String.valueOf(port))
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (line == null) throw new IOException("the stand-in server didn't start");
        port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
        String url = "http://127.0.0.1:" + port;
        System.setProperty("evade.site", url);
        System.setProperty("evade.fabricMeta", url);
        System.setProperty("evade.modrinth", url);
    }

    /** Stops the server; start() brings it back on the same port. */
    static synchronized void stop() {
        if (server == null) return;
        server.destroy();
        try {
            server.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = null;
    }

    /** Makes the folder hold exactly these jars (small made-up contents). */
    static void jars(String... names) throws IOException {
        try (var files = Files.list(folder)) {
            for (Path f : files.toList()) Files.delete(f);
        }
        for (String n : names) Files.writeString(folder.resolve(n), "jar " + n);
    }

    static String java() {
        return Path.of(System.getProperty("java.home"), "bin", "java").toString();
    }
}
