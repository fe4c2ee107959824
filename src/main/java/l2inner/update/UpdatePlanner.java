/*
 * Compares manifest entries against files under an install directory and collects the ones that
 * are missing or differ. The shorter plan overloads supply no listener, no path prefix and an
 * empty override map. A first pass counts the entries that survive filtering, so progress can
 * report index out of total. The second pass checks each file.
 */
package l2inner.update;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class UpdatePlanner {
    private final Path installDir;

    public UpdatePlanner(Path installDir) {
        this.installDir = installDir;
    }

    public UpdatePlan plan(Manifest manifest) throws Exception {
        return plan(manifest, null);
    }

    public UpdatePlan plan(Manifest manifest, UpdatePlanProgressListener listener) throws Exception {
        return plan(manifest, listener, null);
    }

    public UpdatePlan plan(Manifest manifest, UpdatePlanProgressListener listener, String pathPrefix) throws Exception {
        return plan(manifest, listener, pathPrefix, Collections.<String, ManifestFile>emptyMap());
    }

    public UpdatePlan plan(Manifest manifest, UpdatePlanProgressListener listener, String pathPrefix,
                           Map<String, ManifestFile> verifiedOverrides) throws Exception {
        List<ManifestFile> needed = new ArrayList<ManifestFile>();
        int checked = 0;
        int selectedFiles = countMatchingFiles(manifest, pathPrefix);
        for (ManifestFile item : manifest.files()) {
            if (shouldIgnore(item.path())) {
                continue;
            }
            // The prefix match ignores case, so a prefix of "data/" also selects "Data/x.bin".
            if (pathPrefix != null && !item.path().toLowerCase().startsWith(pathPrefix.toLowerCase())) {
                continue;
            }
            // Overrides are keyed by lowercase forward-slash paths, and the map must not be null.
            // A hit keeps the manifest path but takes the override's hash, size and url.
            ManifestFile verified = verifiedOverrides.get(normalize(item.path()));
            ManifestFile effectiveItem = verified == null ? item : new ManifestFile(
                    item.path(),
                    verified.sha256(),
                    verified.size(),
                    verified.url()
            );
            Path target = LocalPaths.resolveInside(installDir, item.path());
            boolean missing = !Files.exists(target);
            boolean changed = false;
            if (!missing) {
                long localSize = Files.size(target);
                // A size mismatch settles the check without reading the file: 1000 local bytes
                // against 1024 expected marks it changed. Only equal sizes lead to a SHA-256,
                // compared as hex ignoring case.
                if (localSize != effectiveItem.size()) {
                    changed = true;
                } else {
                    String localHash = Hashes.toHex(Hashes.sha256(target));
                    changed = !localHash.equalsIgnoreCase(effectiveItem.sha256());
                }
            }
            if (missing || changed) {
                needed.add(effectiveItem);
            }
            checked++;
            if (listener != null) {
                // The listener gets the original manifest entry, not the overridden one. The count
                // is incremented first, so the last call reports index equal to total.
                listener.onFileChecked(item, checked, selectedFiles);
            }
        }
        return new UpdatePlan(needed);
    }

    private int countMatchingFiles(Manifest manifest, String pathPrefix) {
        int count = 0;
        for (ManifestFile item : manifest.files()) {
            if (shouldIgnore(item.path())) {
                continue;
            }
            if (pathPrefix != null && !item.path().toLowerCase().startsWith(pathPrefix.toLowerCase())) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * Skips the updater executable itself, matched ignoring case and slash direction.
     */
    private boolean shouldIgnore(String path) {
        return "l2inner updater.exe".equalsIgnoreCase(path.replace('\\', '/'));
    }

    private String normalize(String path) {
        return path.replace('\\', '/').toLowerCase();
    }
}
