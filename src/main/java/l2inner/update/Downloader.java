package l2inner.update;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * Downloads the planned files one by one into a temporary file beside each target, checks size and
 * SHA-256, then replaces the target. The first failure stops the run.
 */
public final class Downloader {
    private final Path installDir;

    public Downloader(Path installDir) {
        this.installDir = installDir;
    }

    public void downloadAndApply(Manifest manifest, UpdatePlan plan, UpdateProgressListener listener) throws Exception {
        List<ManifestFile> files = plan.files();
        int total = files.size();
        for (int index = 0; index < total; index++) {
            ManifestFile file = files.get(index);
            listener.onFileStarted(file, index + 1, total);
            Path target = LocalPaths.resolveInside(installDir, file.path());
            Files.createDirectories(target.getParent());
            Path temp = target.resolveSibling(target.getFileName() + ".part");
            try {
                download(manifest.baseUrl().resolve(file.url()), temp, file, listener);
                if (Files.size(temp) != file.size()
                        || !Hashes.toHex(Hashes.sha256(temp)).equalsIgnoreCase(file.sha256())) {
                    throw new IllegalStateException("Downloaded file does not match the manifest: " + file.path());
                }
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temp);
            }
            listener.onFileCompleted(file, index + 1, total);
        }
    }

    private static void download(URI uri, Path temp, ManifestFile file, UpdateProgressListener listener) throws Exception {
        HttpURLConnection connection = ManifestLoader.openConnection(uri, "GET");
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            throw new IllegalStateException("Download failed for " + file.path() + ": HTTP " + status);
        }
        try (InputStream input = connection.getInputStream();
             OutputStream output = Files.newOutputStream(temp)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                done += read;
                listener.onFileProgress(file, done, file.size());
            }
        }
    }
}
