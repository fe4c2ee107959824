package l2inner.update;

/**
 * One manifest entry: relative path, expected SHA-256 and size, and download URL.
 */
public final class ManifestFile {
    private final String path;
    private final String sha256;
    private final long size;
    private final String url;

    public ManifestFile(String path, String sha256, long size, String url) {
        this.path = path;
        this.sha256 = sha256;
        this.size = size;
        this.url = url;
    }

    public String path() {
        return path;
    }

    public String sha256() {
        return sha256;
    }

    public long size() {
        return size;
    }

    public String url() {
        return url;
    }
}
