/*
 * Called after each file check with a 1-based index and the filtered total.
 */
package l2inner.update;

public interface UpdatePlanProgressListener {
    void onFileChecked(ManifestFile file, int index, int total);
}
