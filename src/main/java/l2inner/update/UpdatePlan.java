/*
 * Holds the manifest entries found missing or different locally, keeping the list reference it was
 * given.
 */
package l2inner.update;

import java.util.List;

public final class UpdatePlan {
    private final List<ManifestFile> files;

    public UpdatePlan(List<ManifestFile> files) {
        this.files = files;
    }

    public List<ManifestFile> files() {
        return files;
    }
}
