/*
 * Fetches manifest text from a file: URI or over HTTP and hands it to SimpleManifestParser. Local
 * files are read in one call. Any other scheme goes through openConnection, must answer with a 2xx
 * status, and has its body read fully in 8 KB chunks. Both paths decode the bytes as UTF-8.
 */
package l2inner.update;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class ManifestLoader {
    private ManifestLoader() {
    }

    public static Manifest load(URI uri) throws Exception {
        return SimpleManifestParser.parse(readText(uri));
    }

    private static String readText(URI uri) throws Exception {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return new String(Files.readAllBytes(Paths.get(uri)), StandardCharsets.UTF_8);
        }

        HttpURLConnection connection = openConnection(uri, "GET");
        connection.setRequestProperty("Accept", "application/json,text/plain,*/*");
        int status = connection.getResponseCode();
        // Any status outside 200 to 299, such as 304 or 404, throws before the body is read, so an
        // error page is never parsed.
        if (status < 200 || status >= 300) {
            throw new IllegalStateException("Manifest download failed: HTTP " + status);
        }

        try (InputStream input = connection.getInputStream()) {
            return new String(readAllBytes(input), StandardCharsets.UTF_8);
        }
    }

    /**
     * Opens an HTTP request with the launcher's User-Agent and timeouts; Downloader and
     * AntiCheatReporter send theirs through it too.
     */
    static HttpURLConnection openConnection(URI uri, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("User-Agent", "L2InnerUpdater/1.0 (Windows)");
        // Allows ten seconds to connect and thirty seconds per blocking read; a stalled read
        // throws instead of hanging.
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        return connection;
    }

    private static byte[] readAllBytes(InputStream input) throws Exception {
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }
}
