/*
 * Callbacks for one file's start, byte progress and completion, alongside overall file counts.
 */
package l2inner.update;

public interface UpdateProgressListener {
    void onFileStarted(ManifestFile file, int filesDone, int filesTotal);

    void onFileProgress(ManifestFile file, long bytesDone, long bytesTotal);

    void onFileCompleted(ManifestFile file, int filesDone, int filesTotal);
}
