package l2inner.update;

import java.net.URI;
import java.util.List;

/**
 * A parsed manifest: version, the base URL file URLs are resolved against, and the files.
 */
public final class Manifest {
    private final String version;
    private final URI baseUrl;
    private final List<ManifestFile> files;

    public Manifest(String version, URI baseUrl, List<ManifestFile> files) {
        this.version = version;
        this.baseUrl = baseUrl;
        this.files = files;
    }

    public String version() {
        return version;
    }

    public URI baseUrl() {
        return baseUrl;
    }

    public List<ManifestFile> files() {
        return files;
    }
}
