package l2inner.update;

import java.nio.file.Path;

/**
 * Command-line updater: --manifest <url> --install-dir <path> [--launch <exe>].
 */
public final class UpdaterApp {
    private UpdaterApp() {
    }

    public static void main(String[] args) {
        int status = run(args);
        if (status != 0) {
            System.exit(status);
        }
    }

    /**
     * Returns the exit status: 0 on success, 2 for wrong arguments, 1 for a failed update or
     * launch.
     */
    static int run(String[] args) {
        UpdaterConfig config;
        try {
            config = UpdaterConfig.fromArgs(args);
        } catch (IllegalArgumentException ex) {
            System.err.println(ex.getMessage());
            return 2;
        }
        try {
            Manifest manifest = ManifestLoader.load(config.manifestUri());
            UpdatePlan plan = new UpdatePlanner(config.installDir()).plan(manifest);
            new Downloader(config.installDir()).downloadAndApply(manifest, plan, new UpdateProgressListener() {
                @Override
                public void onFileStarted(ManifestFile file, int filesDone, int filesTotal) {
                    System.out.println("[" + filesDone + "/" + filesTotal + "] Downloading " + file.path());
                }

                @Override
                public void onFileProgress(ManifestFile file, long bytesDone, long bytesTotal) {
                }

                @Override
                public void onFileCompleted(ManifestFile file, int filesDone, int filesTotal) {
                    System.out.println("[" + filesDone + "/" + filesTotal + "] Updated " + file.path());
                }
            });
            System.out.println(plan.files().isEmpty()
                    ? "Up to date: " + config.installDir()
                    : "Updated " + plan.files().size() + " file(s) in " + config.installDir());
            if (config.launchCommand().isPresent()) {
                // A relative program path is taken from the install folder.
                Path program = config.installDir().resolve(config.launchCommand().get());
                new ProcessBuilder(program.toString()).directory(config.installDir().toFile()).inheritIO().start();
                System.out.println("Started " + program);
            }
            return 0;
        } catch (Exception ex) {
            System.err.println("Update failed: " + ex.getMessage());
            return 1;
        }
    }
}
