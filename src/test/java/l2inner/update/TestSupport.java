package l2inner.update;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import com.sun.net.httpserver.HttpServer;

/**
 * Shared test helpers: a folder served over HTTP on 127.0.0.1, and files and scripts on disk.
 */
final class TestSupport {
    private TestSupport() {
    }

    /**
     * Serves the files of folder on a free port; absent files answer 404. A POST body is appended
     * as one line to posts.log in folder.
     */
    static HttpServer serve(Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                Files.write(folder.resolve("posts.log"), (new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            }
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes a shell script with its run bit that appends its arguments as one line to log.
     */
    static Path script(Path file, Path log) throws IOException {
        write(file, "#!/bin/sh\necho \"$*\" >> '" + log + "'\n");
        file.toFile().setExecutable(true);
        return file;
    }

    /**
     * Starts a copy of a small system binary under a name on BotDetector's list; it runs 30 s.
     */
    static Process startListedTool(Path folder) throws IOException {
        Path tool = Files.copy(Paths.get("/bin/sleep"), Files.createDirectories(folder).resolve("L2Walker.exe"));
        tool.toFile().setExecutable(true);
        return new ProcessBuilder(tool.toString(), "30").start();
    }

    static String read(Path file) throws IOException {
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
    }

    /**
     * Waits up to 10 s for file to hold the expected number of lines.
     */
    static String awaitLines(Path file, int lines) throws Exception {
        for (int i = 0; i < 100 && read(file).split("\n", -1).length <= lines; i++) {
            Thread.sleep(100);
        }
        return read(file);
    }
}
