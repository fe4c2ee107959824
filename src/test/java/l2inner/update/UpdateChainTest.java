package l2inner.update;

import static l2inner.update.TestSupport.serve;
import static l2inner.update.TestSupport.url;
import static l2inner.update.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class UpdateChainTest {
    @TempDir
    Path temp;

    @Test
    void generatedManifestIsLoadedPlannedAndDownloaded() throws Exception {
        Path site = temp.resolve("site");
        write(site.resolve("system/l2.exe"), "game");
        write(site.resolve("system/sub dir/a b.dat"), "spaced name");
        write(site.resolve("readme.txt"), "new readme");
        Path install = temp.resolve("install");
        write(install.resolve("system/l2.exe"), "game");
        write(install.resolve("readme.txt"), "old readme");
        HttpServer server = serve(site);
        try {
            assertEquals(3, ManifestGeneratorApp.generate(site, url(server, ""), site.resolve("manifest.json"), "2.0"));
            Manifest manifest = ManifestLoader.load(URI.create(url(server, "manifest.json")));
            assertEquals("2.0", manifest.version());

            UpdatePlan plan = new UpdatePlanner(install).plan(manifest);
            assertEquals(List.of("readme.txt", "system/sub dir/a b.dat"), paths(plan));
            Recorder recorder = new Recorder();
            new Downloader(install).downloadAndApply(manifest, plan, recorder);

            assertEquals(List.of("start 1/2", "bytes 10", "done 1/2", "start 2/2", "bytes 11", "done 2/2"), recorder.events);
            for (String path : new String[]{"readme.txt", "system/sub dir/a b.dat"}) {
                assertArrayEquals(Files.readAllBytes(site.resolve(path)), Files.readAllBytes(install.resolve(path)));
            }
            assertTrue(new UpdatePlanner(install).plan(manifest).files().isEmpty());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void downloadAndManifestErrorsStopTheUpdate() throws Exception {
        Path site = temp.resolve("site");
        write(site.resolve("system/a.dat"), "served");
        Path install = temp.resolve("install");
        write(install.resolve("system/a.dat"), "local!");
        HttpServer server = serve(site);
        try {
            ManifestGeneratorApp.generate(site, url(server, ""), site.resolve("manifest.json"), "1");
            Manifest manifest = ManifestLoader.load(URI.create(url(server, "manifest.json")));
            UpdatePlan plan = new UpdatePlanner(install).plan(manifest);
            write(site.resolve("system/a.dat"), "SERVED");
            Exception mismatch = assertThrows(Exception.class,
                    () -> new Downloader(install).downloadAndApply(manifest, plan, new Recorder()));
            assertTrue(mismatch.getMessage().contains("system/a.dat"), mismatch.getMessage());
            assertEquals("local!", TestSupport.read(install.resolve("system/a.dat")));
            assertEquals(List.of("a.dat"), Files.list(install.resolve("system")).map(p -> p.getFileName().toString()).collect(Collectors.toList()));

            Exception status = assertThrows(IllegalStateException.class, () -> ManifestLoader.load(URI.create(url(server, "missing.json"))));
            assertTrue(status.getMessage().contains("HTTP 404"));
        } finally {
            server.stop(0);
        }
        Exception field = assertThrows(IllegalArgumentException.class,
                () -> SimpleManifestParser.parse("{\"version\":\"1\",\"baseUrl\":\"http://x/\",\"files\":[{\"path\":\"a\",\"size\":1,\"url\":\"a\"}]}"));
        assertEquals("Missing manifest field: sha256", field.getMessage());
    }

    @Test
    void localPathsStayInsideTheInstallFolder() {
        assertEquals(temp.resolve("system/l2.exe"), LocalPaths.resolveInside(temp, "system\\l2.exe"));
        assertThrows(IllegalArgumentException.class, () -> LocalPaths.resolveInside(temp, "system/../../x"));
        assertThrows(IllegalArgumentException.class, () -> LocalPaths.resolveInside(temp, "/etc/passwd"));
    }

    @Test
    void plannerFiltersByPrefixSkipsTheUpdaterAndUsesVerifiedOverrides() throws Exception {
        write(temp.resolve("system/skillgrp.dat"), "variant");
        String variantHash = Hashes.toHex(Hashes.sha256(temp.resolve("system/skillgrp.dat")));
        Manifest manifest = new Manifest("1", URI.create("http://127.0.0.1/"), List.of(
                new ManifestFile("L2Inner Updater.exe", "00", 1, "u"),
                new ManifestFile("readme.txt", "00", 1, "r"),
                new ManifestFile("system/skillgrp.dat", "00", 7, "d"),
                new ManifestFile("system/skillgrp-noanim.dat", variantHash, 7, "v")));
        UpdatePlanner planner = new UpdatePlanner(temp);

        assertEquals(List.of("readme.txt", "system/skillgrp.dat", "system/skillgrp-noanim.dat"), paths(planner.plan(manifest)));
        assertEquals(List.of("system/skillgrp.dat", "system/skillgrp-noanim.dat"),
                paths(planner.plan(manifest, null, "system/")));
        UpdatePlan overridden = planner.plan(manifest, null, "system/",
                Collections.singletonMap("system/skillgrp.dat", manifest.files().get(3)));
        assertEquals(List.of("system/skillgrp-noanim.dat"), paths(overridden));
    }

    @Test
    void updaterConfigRefusesWrongArguments() {
        assertEquals("Unknown argument: --verbose", assertThrows(IllegalArgumentException.class,
                () -> UpdaterConfig.fromArgs(new String[]{"--verbose"})).getMessage());
        assertEquals("Missing value for --manifest", assertThrows(IllegalArgumentException.class,
                () -> UpdaterConfig.fromArgs(new String[]{"--manifest", "--install-dir", "x"})).getMessage());
    }

    @Test
    void updaterAppUpdatesThenLaunches() throws Exception {
        Path site = temp.resolve("site");
        write(site.resolve("system/a.dat"), "data");
        Path install = temp.resolve("install");
        Path mark = temp.resolve("mark.log");
        TestSupport.script(install.resolve("start.sh"), mark);
        HttpServer server = serve(site);
        try {
            ManifestGeneratorApp.generate(site, url(server, ""), site.resolve("manifest.json"), "1");
            assertEquals(0, UpdaterApp.run(new String[]{
                    "--manifest", url(server, "manifest.json"), "--install-dir", install.toString(), "--launch", "start.sh"}));
        } finally {
            server.stop(0);
        }
        assertEquals("data", TestSupport.read(install.resolve("system/a.dat")));
        assertEquals("\n", TestSupport.awaitLines(mark, 1));
    }

    @Test
    void updaterAppPrintsUsageWithoutInstallDir() {
        PrintStream original = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            assertEquals(2, UpdaterApp.run(new String[]{"--manifest", "http://127.0.0.1/manifest.json"}));
        } finally {
            System.setErr(original);
        }
        assertEquals("Usage: --manifest <url> --install-dir <path> [--launch <exe>]", err.toString().trim());
    }

    private static final class Recorder implements UpdateProgressListener {
        private final List<String> events = new ArrayList<String>();

        @Override
        public void onFileStarted(ManifestFile file, int filesDone, int filesTotal) {
            events.add("start " + filesDone + "/" + filesTotal);
        }

        @Override
        public void onFileProgress(ManifestFile file, long bytesDone, long bytesTotal) {
            if (bytesDone == bytesTotal) {
                events.add("bytes " + bytesDone);
            }
        }

        @Override
        public void onFileCompleted(ManifestFile file, int filesDone, int filesTotal) {
            events.add("done " + filesDone + "/" + filesTotal);
        }
    }

    private static List<String> paths(UpdatePlan plan) {
        return plan.files().stream().map(ManifestFile::path).collect(Collectors.toList());
    }
}
