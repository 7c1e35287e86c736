/*
 * Stand-in for the three servers the installer talks to, which can't be reached here: the release
 * site (/version.json and the jar files), Fabric's meta service (/v2/versions/loader/...) and
 * Modrinth's API (/v2/project/fabric-api/version). It serves all three on one loopback port, and
 * every answer is computed from the jars in FOLDER:
 *   evade-client-<version>.jar, fabric-loader-<version>.jar, fabric-api-<version>+<minecraft>.jar
 *
 * Start: java stubs/StandInServer.java FOLDER PORT   (port 0 picks a free one; the first line
 * printed names the address)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

public class StandInServer {

    private static Path folder;

    public static void main(String[] args) throws IOException {
        folder = Path.of(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
        server.createContext("/", StandInServer::handle);
        server.start();
        System.out.println("Stand-in serving " + folder + " on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String[] parts = path.substring(1).split("/");
            String loaders = "/v2/versions/loader/";
            if (path.equals("/version.json")) {
                List<String> evade = versions("evade-client-");
                if (evade.isEmpty()) {
                    send(ex, 404, "no evade-client jar");
                } else {
                    String file = "evade-client-" + evade.get(0) + ".jar";
                    send(ex, 200, "{\"version\": " + q(evade.get(0)) + ", \"file\": " + q(file)
                            + ", \"sha256\": " + q(hash(file, "SHA-256")) + "}");
                }
            } else if (path.startsWith(loaders) && parts.length == 4) {
                List<String> out = new ArrayList<>();
                // Each entry here holds only "loader", and the list is the same for any Minecraft
                // version in the path; Fabric's meta also gives intermediary and launcherMeta in
                // each entry.
                for (String v : versions("fabric-loader-")) {
                    out.add("{\"loader\": {\"version\": " + q(v) + ", \"stable\": " + !preRelease(v) + "}}");
                }
                send(ex, 200, "[" + String.join(", ", out) + "]");
            } else if (path.startsWith(loaders) && parts.length == 7 && path.endsWith("/profile/json")
                    && versions("fabric-loader-").contains(parts[4])) {
                String mc = parts[3], loader = parts[4];
                // This profile lists only the loader library, while Fabric's real profile also
                // lists intermediary and the loader's other libraries and carries launch
                // arguments.
                send(ex, 200, "{\"id\": " + q("fabric-loader-" + loader + "-" + mc) + ", \"inheritsFrom\": " + q(mc)
                        + ", \"type\": \"release\", \"mainClass\": \"net.fabricmc.loader.impl.launch.knot.KnotClient\""
                        + ", \"libraries\": [{\"name\": " + q("net.fabricmc:fabric-loader:" + loader) + "}]}");
            } else if (path.equals("/v2/project/fabric-api/version")) {
                // Without game_versions, or without a loaders value including fabric, the answer
                // here is empty, whereas Modrinth leaves an absent filter unapplied.
                List<String> games = queryList(ex, "game_versions");
                List<String> out = new ArrayList<>();
                for (String v : queryList(ex, "loaders").contains("fabric") ? versions("fabric-api-") : List.<String>of()) {
                    if (!games.contains(v.substring(v.indexOf('+') + 1))) continue;
                    String file = "fabric-api-" + v + ".jar";
                    String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/" + file;
                    // Each version carries only these fields and a sha512 hash, and its URL points
                    // back at this server; Modrinth also gives sha1 and many more fields.
                    out.add("{\"version_number\": " + q(v) + ", \"version_type\": " + q(preRelease(v) ? "beta" : "release")
                            + ", \"files\": [{\"url\": " + q(url) + ", \"filename\": " + q(file)
                            + ", \"primary\": true, \"hashes\": {\"sha512\": " + q(hash(file, "SHA-512")) + "}}]}");
                }
                send(ex, 200, "[" + String.join(", ", out) + "]");
            } else if (parts.length == 1 && Files.isRegularFile(folder.resolve(parts[0]))) {
                byte[] body = Files.readAllBytes(folder.resolve(parts[0]));
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            } else {
                send(ex, 404, "not found");
            }
        }
    }

    /** Versions of the jars named prefix + version + ".jar", newest first. */
    private static List<String> versions(String prefix) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(f -> f.getFileName().toString())
                    .filter(n -> n.startsWith(prefix) && n.endsWith(".jar") && Character.isDigit(n.charAt(prefix.length())))
                    .map(n -> n.substring(prefix.length(), n.length() - 4))
                    .sorted((a, b) -> compareVersions(b, a))
                    .toList();
        }
    }

    /**
     * Compares dotted numbers part by part, ignoring a "+build" suffix; a pre-release
     * ("0.17.0-beta.1") comes before its release.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\+")[0].split("-", 2), y = b.split("\\+")[0].split("-", 2);
        String[] xs = x[0].split("\\."), ys = y[0].split("\\.");
        for (int i = 0; i < Math.max(xs.length, ys.length); i++) {
            int c = Long.compare(i < xs.length ? Long.parseLong(xs[i]) : 0, i < ys.length ? Long.parseLong(ys[i]) : 0);
            if (c != 0) return c;
        }
        if (x.length != y.length) return x.length == 1 ? 1 : -1;
        return x.length == 1 ? 0 : x[1].compareTo(y[1]);
    }

    /** A version with a pre-release part before any "+build" suffix, such as "0.17.0-beta.1". */
    private static boolean preRelease(String v) {
        return v.split("\\+")[0].contains("-");
    }

    /** A query parameter holding a JSON array of strings, such as ["1.21.11"]. */
    private static List<String> queryList(HttpExchange ex, String key) {
        List<String> out = new ArrayList<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].equals(key) || kv.length < 2) continue;
            for (String item : URLDecoder.decode(kv[1], StandardCharsets.UTF_8).replaceAll("[\\[\\]\\s]", "").split(",")) {
                out.add(item.replace("\"", ""));
            }
        }
        return out;
    }

    private static String hash(String file, String algorithm) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(Files.readAllBytes(folder.resolve(file))));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
