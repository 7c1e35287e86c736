/*
 * Installs a Fabric-based mod setup for one fixed Minecraft version into a Minecraft folder.
 * fetchRelease builds a Release from three sources: the mod's version, file and hash from the
 * site's version.json, the first stable Fabric Loader from Fabric's metadata service, and a Fabric
 * API build from Modrinth. install takes that Release and writes a version profile, replaces both
 * mod jars with hash-checked downloads, and optionally copies settings. It then adds a launcher
 * profile and finally writes a marker file that readInstalled reads back. Every network call goes
 * through one shared HttpClient with the same timeouts and User-Agent.
 */
package net.privirex.installer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;

/**
 * Does the actual installation of Evade Client, with no interface code.
 *
 * Fabric's own launcher profile is fetched and registered, so the official
 * launcher runs the game.
 */
public final class InstallerCore {

    /** Minecraft version Evade ships for. */
    public static final String MC_VERSION = "1.21.11";

    /**
     * Each base address can be overridden with a system property. The Fabric and Modrinth
     * endpoints are tied to MC_VERSION and built once when the class loads.
     */
    public static final String SITE = System.getProperty("evade.site", "https://installer-site.example");
    private static final String FABRIC_META = System.getProperty("evade.fabricMeta", "https://meta.fabricmc.net") + "/v2/versions/loader/" + MC_VERSION;
    private static final String MODRINTH = System.getProperty("evade.modrinth", "https://api.modrinth.com") + "/v2/project/fabric-api/version";

    /** Key in launcher_profiles.json. */
    public static final String PROFILE_KEY = "evade-client";
    /** Folder name under versions/ in the .minecraft directory. */
    public static final String VERSION_ID = "evade-client-" + MC_VERSION;

    private static final String USER_AGENT = "EvadeInstaller/1.0 (+https://installer-site.example)";

    public interface Progress {
        /** 0.0 - 1.0 overall, plus a human-readable status line (may be null). */
        void update(double fraction, String status);
    }

    /** What the user chose. */
    public record Options(Path minecraftDir, Path gameDir, int memoryGb, boolean copySettings) {}

    /** The release the site is currently serving. */
    public record Release(
            String evadeVersion,
            String evadeUrl,
            String evadeSha256,
            String loaderVersion,
            String fabricApiVersion,
            String fabricApiUrl,
            String fabricApiSha512,
            String fabricApiFile) {
    }

    /** What is currently installed, read from the marker file we write. */
    public record Installed(String evadeVersion, String loaderVersion, String fabricApiVersion) {
    }

    /**
     * HTML escaping is off, so characters such as = in the icon's base64 data and in JVM arguments
     * are written literally into launcher files.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * One client per InstallerCore serves every request. It follows normal redirects, uses the
     * default proxy selector and stops trying to connect after 15 seconds, while request() adds a
     * 60-second limit per request.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .proxy(ProxySelector.getDefault())
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    /** The default Minecraft directory for the current OS. */
    public static Path defaultMinecraftDir() {
        // On Windows APPDATA is used, falling back to the home folder when it is unset.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String home = System.getProperty("user.home");
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            return Paths.get(appData != null ? appData : home, ".minecraft");
        }
        if (os.contains("mac")) {
            return Paths.get(home, "Library", "Application Support", "minecraft");
        }
        return Paths.get(home, ".minecraft");
    }

    /** Evade's own game directory, kept apart from the vanilla game's mods. */
    public static Path defaultGameDir(Path minecraftDir) {
        return minecraftDir.resolve("evade");
    }

    /** Reads the install marker, or null if nothing is installed. */
    public static Installed readInstalled(Path gameDir) {
        // Any read or parse failure, including a marker that isn't a JSON object, counts as
        // nothing installed. Missing keys come back as null fields.
        try {
            Path f = gameDir.resolve("evade-install.json");
            if (!Files.exists(f)) return null;
            JsonObject o = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            return new Installed(str(o, "evade"), str(o, "loader"), str(o, "fabricApi"));
        } catch (Exception e) {
            return null;
        }
    }

    /** Fetches the release the site is currently serving. */
    public Release fetchRelease() throws IOException, InterruptedException {
        // The download URL is the site base joined with the file name from version.json. A missing
        // sha256 leaves the hash null, and download then skips its check.
        JsonObject site = getJson(SITE + "/version.json").getAsJsonObject();
        String evadeVersion = str(site, "version");
        String evadeUrl = SITE + "/" + str(site, "file");
        String evadeSha = str(site, "sha256");

        // First stable loader listed for this Minecraft version.
        String loader = null;
        // Takes the first entry whose loader is marked stable, in the order the service lists
        // them.
        for (JsonElement e : getJson(FABRIC_META).getAsJsonArray()) {
            JsonObject l = e.getAsJsonObject().getAsJsonObject("loader");
            if (l.get("stable").getAsBoolean()) {
                loader = l.get("version").getAsString();
                break;
            }
        }
        if (loader == null) throw new IOException("No stable Fabric Loader found for " + MC_VERSION);

        // The array filters are URL-encoded, so ["fabric"] becomes %5B%22fabric%22%5D.
        String query = "?game_versions=" + enc("[\"" + MC_VERSION + "\"]")
                + "&loaders=" + enc("[\"fabric\"]");
        JsonArray versions = getJson(MODRINTH + query).getAsJsonArray();
        JsonObject api = null;
        // Prefers the first version typed release in the listed order, and falls back to the first
        // version of any type. Only an empty list throws.
        for (JsonElement e : versions) {
            JsonObject v = e.getAsJsonObject();
            if ("release".equals(str(v, "version_type"))) {
                api = v;
                break;
            }
        }
        if (api == null && !versions.isEmpty()) api = versions.get(0).getAsJsonObject();
        if (api == null) throw new IOException("No Fabric API release found for " + MC_VERSION);

        JsonObject file = null;
        // Every file is scanned, so when several are marked primary the last one wins. With none
        // marked, the first file is used.
        for (JsonElement f : api.getAsJsonArray("files")) {
            if (f.getAsJsonObject().get("primary").getAsBoolean()) {
                file = f.getAsJsonObject();
            }
        }
        if (file == null) file = api.getAsJsonArray("files").get(0).getAsJsonObject();

        return new Release(
                evadeVersion,
                evadeUrl,
                evadeSha,
                loader,
                str(api, "version_number"),
                str(file, "url"),
                file.getAsJsonObject("hashes").get("sha512").getAsString(),
                str(file, "filename"));
    }

    /**
     * Performs the installation. Blocks; call from a worker thread. Safe to
     * run more than once: files are replaced and nothing is duplicated.
     */
    public void install(Options o, Release r, Progress p) throws Exception {
        // The Minecraft, mods and schematics folders are created before any network work.
        Path mc = o.minecraftDir();
        Path game = o.gameDir();
        Files.createDirectories(mc);
        Files.createDirectories(game.resolve("mods"));
        Files.createDirectories(game.resolve("schematics"));

        // 1. The Fabric profile, exactly as the launcher expects it to look.
        p.update(0.05, "Setting up Fabric Loader " + r.loaderVersion());
        // The loader's profile is renamed to VERSION_ID so its id matches the folder and file name
        // written below.
        JsonObject profile = getJson(FABRIC_META + "/" + r.loaderVersion() + "/profile/json").getAsJsonObject();
        profile.addProperty("id", VERSION_ID);
        Path versionDir = mc.resolve("versions").resolve(VERSION_ID);
        Files.createDirectories(versionDir);
        Files.writeString(versionDir.resolve(VERSION_ID + ".json"), GSON.toJson(profile));
        // An empty jar beside the version profile.
        Path stub = versionDir.resolve(VERSION_ID + ".jar");
        // An existing stub is left in place, so reruns don't rewrite it.
        if (!Files.exists(stub)) Files.write(stub, new byte[0]);

        // Old jars are removed by prefix before downloading, so a version change, say from
        // evade-client-0.3.0.jar to 0.3.1, leaves only the new copy.
        Path mods = game.resolve("mods");
        // Never leave two copies of either mod behind.
        deleteMatching(mods, "evade-client");
        deleteMatching(mods, "fabric-api");

        // 2. Fabric API.
        p.update(0.15, "Downloading Fabric API " + r.fabricApiVersion());
        // Each download gets its own slice of the bar: Fabric API spans 0.15 to 0.55 and Evade
        // 0.55 to 0.80. Half of the Evade file therefore reports 0.55 + 0.25 × 0.5 = 0.675.
        download(r.fabricApiUrl(), mods.resolve(r.fabricApiFile()), r.fabricApiSha512(), "SHA-512", p, 0.15, 0.55);

        // 3. Evade itself.
        p.update(0.55, "Downloading Evade Client v" + r.evadeVersion());
        download(r.evadeUrl(), mods.resolve("evade-client-" + r.evadeVersion() + ".jar"), r.evadeSha256(), "SHA-256", p, 0.55, 0.80);

        // 4. Settings carried over from vanilla. Never clobber ones the user
        //    has already set within Evade on a previous install.
        if (o.copySettings()) {
            p.update(0.82, "Copying your settings");
            // A file is copied only when the vanilla copy exists and the Evade game folder has
            // none yet, so a rerun keeps settings changed inside Evade.
            for (String f : new String[] {"options.txt", "servers.dat"}) {
                Path src = mc.resolve(f);
                Path dst = game.resolve(f);
                if (Files.exists(src) && !Files.exists(dst)) Files.copy(src, dst);
            }
        }

        // 5. The launcher profile. Backed up first, written atomically.
        p.update(0.90, "Adding the Evade Client profile");
        // The main profiles file is created if missing; the second profiles file is updated only
        // when it already exists.
        addProfile(mc.resolve("launcher_profiles.json"), true, o);
        Path store = mc.resolve("launcher_profiles_microsoft_store.json");
        if (Files.exists(store)) addProfile(store, false, o);

        // The marker is written last, so readInstalled shows the new versions only after every
        // earlier step has succeeded.
        JsonObject marker = new JsonObject();
        marker.addProperty("evade", r.evadeVersion());
        marker.addProperty("loader", r.loaderVersion());
        marker.addProperty("fabricApi", r.fabricApiVersion());
        marker.addProperty("minecraft", MC_VERSION);
        marker.addProperty("installedAt", Instant.now().toString());
        Files.writeString(game.resolve("evade-install.json"), GSON.toJson(marker));

        p.update(1.0, "Done");
    }

    /**
     * Reads the file, or starts a minimal one with empty settings and version 3, then replaces the
     * entry under PROFILE_KEY. A backup is made only if none exists, so it holds the file as it
     * was before the first install.
     */
    private void addProfile(Path file, boolean createIfMissing, Options o) throws IOException {
        JsonObject root;
        if (Files.exists(file)) {
            root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            Path backup = file.resolveSibling(file.getFileName() + ".evade-backup");
            if (!Files.exists(backup)) Files.copy(file, backup);
        } else if (createIfMissing) {
            root = new JsonObject();
            root.add("settings", new JsonObject());
            root.addProperty("version", 3);
        } else {
            return;
        }
        // A missing or non-object profiles entry is replaced with an empty object, so the add
        // below always has a target.
        if (!root.has("profiles") || !root.get("profiles").isJsonObject()) {
            root.add("profiles", new JsonObject());
        }
        JsonObject profiles = root.getAsJsonObject("profiles");
        String now = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
        JsonObject existing = profiles.has(PROFILE_KEY) ? profiles.getAsJsonObject(PROFILE_KEY) : null;

        JsonObject prof = new JsonObject();
        prof.addProperty("name", "Evade Client");
        prof.addProperty("type", "custom");
        // The created time is carried over from an existing entry, so a reinstall only moves
        // lastUsed.
        prof.addProperty("created", existing != null && existing.has("created") ? existing.get("created").getAsString() : now);
        prof.addProperty("lastUsed", now);
        prof.addProperty("lastVersionId", VERSION_ID);
        prof.addProperty("icon", iconDataUri());
        prof.addProperty("gameDir", o.gameDir().toAbsolutePath().toString());
        // The heap limit comes from the chosen memory, so 4 gives -Xmx4G, followed by fixed G1
        // tuning flags.
        prof.addProperty("javaArgs", "-Xmx" + o.memoryGb() + "G"
                + " -XX:+UnlockExperimentalVMOptions -XX:+UseG1GC -XX:G1NewSizePercent=20"
                + " -XX:G1ReservePercent=20 -XX:MaxGCPauseMillis=50 -XX:G1HeapRegionSize=32M");
        profiles.add(PROFILE_KEY, prof);

        // The JSON is written to a sibling temp file and moved over the original in one atomic
        // step, so an interrupted write leaves the old file intact. Files.move throws
        // AtomicMoveNotSupportedException where the file system can't do this.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, GSON.toJson(root));
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Reads the icon resource on each call and embeds it in the profile as a base64 PNG data URI.
     */
    private static String iconDataUri() throws IOException {
        try (InputStream in = InstallerCore.class.getResourceAsStream("/evade/icon-128.png")) {
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(in.readAllBytes());
        }
    }

    /**
     * Any status other than 200 fails with only the host named. Otherwise the body is parsed as
     * JSON.
     */
    private JsonElement getJson(String url) throws IOException, InterruptedException {
        HttpResponse<String> res = http.send(request(url), HttpResponse.BodyHandlers.ofString());
        if (res.statusCode() != 200) {
            throw new IOException("HTTP " + res.statusCode() + " from " + host(url));
        }
        return JsonParser.parseString(res.body());
    }

    /** Streams a URL to a file, reporting progress and verifying the hash. */
    private void download(String url, Path target, String expectedHash, String algo, Progress p, double from, double to) throws Exception {
        HttpResponse<InputStream> res = http.send(request(url), HttpResponse.BodyHandlers.ofInputStream());
        if (res.statusCode() != 200) {
            // The body stream is closed before throwing so the connection is released.
            res.body().close();
            throw new IOException("HTTP " + res.statusCode() + " downloading from " + host(url));
        }
        // Without a Content-Length header, total is -1 and no intermediate progress is reported;
        // the bar moves again at the next fixed step.
        long total = res.headers().firstValueAsLong("content-length").orElse(-1);
        MessageDigest md = MessageDigest.getInstance(algo);
        // Data goes to a .part file and is hashed while it streams, so the target is replaced only
        // after the whole file has arrived and matched.
        Path tmp = target.resolveSibling(target.getFileName() + ".part");
        try (InputStream in = res.body(); OutputStream out = Files.newOutputStream(tmp)) {
            byte[] buf = new byte[65536];
            long done = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                md.update(buf, 0, n);
                done += n;
                // With from 0.15, to 0.55 and 32 MB done of 64 MB, this reports 0.15 + 0.40 × 0.5
                // = 0.35.
                if (total > 0) p.update(from + (to - from) * done / total, null);
            }
        }
        String actual = HexFormat.of().formatHex(md.digest());
        // The lowercase hex digest is compared ignoring case, and a null or blank expected hash
        // skips the check. On a mismatch the partial file is deleted before throwing.
        if (expectedHash != null && !expectedHash.isBlank() && !actual.equalsIgnoreCase(expectedHash)) {
            Files.deleteIfExists(tmp);
            throw new IOException("Download check failed for " + target.getFileName()
                    + " (file was corrupted or changed). Try again.");
        }
        // REPLACE_EXISTING lets a rerun overwrite a jar of the same name.
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
    }

    private static HttpRequest request(String url) {
        return HttpRequest.newBuilder(URI.create(url))
                .header("User-Agent", USER_AGENT)
                .timeout(Duration.ofSeconds(60))
                .GET()
                .build();
    }

    /**
     * Deletes each jar in dir whose name starts with prefix, using a glob such as fabric-api*.jar;
     * other files are left alone.
     */
    private static void deleteMatching(Path dir, String prefix) throws IOException {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, prefix + "*.jar")) {
            for (Path f : files) Files.deleteIfExists(f);
        }
    }

    /**
     * Returns null for a missing key or a JSON null, so callers can tell absence from a value.
     */
    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String host(String url) {
        return URI.create(url).getHost();
    }
}
