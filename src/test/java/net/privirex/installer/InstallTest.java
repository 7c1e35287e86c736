package net.privirex.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallTest {

    static final String EVADE = "evade-client-0.3.1.jar", LOADER = "fabric-loader-0.18.4.jar",
            API = "fabric-api-0.141.6+1.21.11.jar";

    @BeforeAll
    static void standIn() throws IOException {
        StandIn.start();
    }

    @Test
    void cliInstallsIntoTheChosenFolder(@TempDir Path mc) throws Exception {
        StandIn.jars(EVADE, LOADER, API);
        // Runs the whole command-line path into mc, with 6 GB of memory and no copying of
        // settings.
        EvadeInstaller.main(new String[] {"--cli", "--dir", mc.toString(), "--memory", "6", "--no-copy-settings"});

        Path version = mc.resolve("versions/evade-client-1.21.11/evade-client-1.21.11.json");
        assertEquals("evade-client-1.21.11", json(version).get("id").getAsString());
        // Only the client and Fabric API land in evade/mods, not the loader jar; the sorted
        // listing puts evade-client before fabric-api.
        assertEquals(List.of(EVADE, API), mods(mc));
        JsonObject profile = profile(mc.resolve("launcher_profiles.json"));
        // --memory 6 becomes the leading JVM argument -Xmx6G.
        assertTrue(profile.get("javaArgs").getAsString().startsWith("-Xmx6G "));
        // The profile's game folder is the absolute path of mc/evade, not mc itself.
        assertEquals(mc.resolve("evade").toAbsolutePath().toString(), profile.get("gameDir").getAsString());
        // readInstalled reads back from the game folder the three versions the install recorded.
        assertEquals(new InstallerCore.Installed("0.3.1", "0.18.4", "0.141.6+1.21.11"),
                InstallerCore.readInstalled(mc.resolve("evade")));
    }

    @Test
    void reinstallKeepsWhatTheUserHasAndReplacesTheMods(@TempDir Path mc) throws Exception {
        // A newer loader that is only a beta is passed over.
        StandIn.jars(EVADE, LOADER, "fabric-loader-0.19.0-beta.1.jar", API);
        InstallerCore core = new InstallerCore();
        InstallerCore.Release first = core.fetchRelease();
        assertEquals("0.18.4", first.loaderVersion());

        Files.createDirectories(mc);
        // A launcher file with an unrelated profile and a vanilla options.txt exist before the
        // first install, so the test can check what survives.
        Files.writeString(mc.resolve("launcher_profiles.json"), "{\"profiles\": {\"other\": {}}}");
        Files.writeString(mc.resolve("options.txt"), "vanilla");
        // The last argument true is what copies options.txt into mc/evade, as the next check
        // shows.
        InstallerCore.Options opts = new InstallerCore.Options(mc, mc.resolve("evade"), 4, true);
        core.install(opts, first, (f, s) -> {});
        assertEquals("vanilla", Files.readString(mc.resolve("evade/options.txt")));
        assertFalse(Files.exists(mc.resolve("launcher_profiles_microsoft_store.json")));
        String created = profile(mc.resolve("launcher_profiles.json")).get("created").getAsString();

        Files.writeString(mc.resolve("evade/options.txt"), "evade");
        Files.writeString(mc.resolve("launcher_profiles_microsoft_store.json"), "{}");
        StandIn.jars("evade-client-0.3.2.jar", LOADER, API);
        core.install(opts, core.fetchRelease(), (f, s) -> {});

        assertEquals(List.of("evade-client-0.3.2.jar", API), mods(mc));
        // Copying is still on, yet the reinstall leaves the game folder's options.txt alone.
        assertEquals("evade", Files.readString(mc.resolve("evade/options.txt")));
        assertEquals(created, profile(mc.resolve("launcher_profiles.json")).get("created").getAsString());
        assertTrue(json(mc.resolve("launcher_profiles.json")).getAsJsonObject("profiles").has("other"));
        // The backup still holds the file as it was before the first install, so the second
        // install did not overwrite it.
        assertEquals("{\"profiles\": {\"other\": {}}}", Files.readString(mc.resolve("launcher_profiles.json.evade-backup")));
        assertEquals("evade-client-1.21.11", profile(mc.resolve("launcher_profiles_microsoft_store.json")).get("lastVersionId").getAsString());
    }

    @Test
    void aJarThatChangedAfterTheLookupFailsItsCheck(@TempDir Path mc) throws Exception {
        StandIn.jars(EVADE, LOADER, API);
        InstallerCore core = new InstallerCore();
        InstallerCore.Release release = core.fetchRelease();
        // The jar is rewritten after fetchRelease took its SHA-256, so the downloaded bytes no
        // longer match.
        Files.writeString(StandIn.folder.resolve(EVADE), "changed");

        Exception e = assertThrows(IOException.class,
                () -> core.install(new InstallerCore.Options(mc, mc.resolve("evade"), 4, false), release, (f, s) -> {}));
        assertTrue(e.getMessage().startsWith("Download check failed"), e.getMessage());
        // Only Fabric API is in mods: the client jar that failed its check is not kept.
        assertEquals(List.of(API), mods(mc));
    }

    static JsonObject json(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    static JsonObject profile(Path file) throws IOException {
        return json(file).getAsJsonObject("profiles").getAsJsonObject("evade-client");
    }

    static List<String> mods(Path mc) throws IOException {
        try (Stream<Path> files = Files.list(mc.resolve("evade/mods"))) {
            return files.map(f -> f.getFileName().toString()).sorted().toList();
        }
    }
}
