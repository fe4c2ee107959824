package l2inner.update;

import java.nio.file.Path;

public final class LocalPaths {
    private LocalPaths() {
    }

    /**
     * Backslashes are read as separators. A path that would land outside root, through ".." or
     * by being absolute, throws.
     */
    public static Path resolveInside(Path root, String relativePath) {
        Path base = root.toAbsolutePath().normalize();
        Path target = base.resolve(relativePath.replace('\\', '/')).normalize();
        if (!target.startsWith(base)) {
            throw new IllegalArgumentException("Path outside the install folder: " + relativePath);
        }
        return target;
    }
}
