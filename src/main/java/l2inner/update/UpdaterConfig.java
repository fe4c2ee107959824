/*
 * Parses command-line options into the manifest URI, an absolute normalized install directory and
 * an optional launch command. Each option consumes the argument after it. A repeated option keeps
 * its last value, and any unrecognized token throws.
 */
package l2inner.update;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

public final class UpdaterConfig {
    private final URI manifestUri;
    private final Path installDir;
    private final Optional<String> launchCommand;

    public UpdaterConfig(URI manifestUri, Path installDir, Optional<String> launchCommand) {
        this.manifestUri = manifestUri;
        this.installDir = installDir;
        this.launchCommand = launchCommand;
    }

    public static UpdaterConfig fromArgs(String[] args) {
        URI manifest = null;
        Path installDir = null;
        Optional<String> launch = Optional.empty();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if ("--manifest".equals(arg)) {
                // The pre-increment steps past the value, so the loop resumes at the next option.
                manifest = URI.create(requireValue(args, ++i, arg));
            } else if ("--install-dir".equals(arg)) {
                installDir = Paths.get(requireValue(args, ++i, arg)).toAbsolutePath().normalize();
            } else if ("--launch".equals(arg)) {
                launch = Optional.of(requireValue(args, ++i, arg));
            } else {
                throw new IllegalArgumentException("Unknown argument: " + arg);
            }
        }
        // Both --manifest and --install-dir are required; if --launch is absent, the launch
        // command stays Optional.empty().
        if (manifest == null || installDir == null) {
            throw new IllegalArgumentException("Usage: --manifest <url> --install-dir <path> [--launch <exe>]");
        }
        return new UpdaterConfig(manifest, installDir, launch);
    }

    public URI manifestUri() {
        return manifestUri;
    }

    public Path installDir() {
        return installDir;
    }

    public Optional<String> launchCommand() {
        return launchCommand;
    }

    private static String requireValue(String[] args, int index, String option) {
        // A value starting with "--" counts as missing, so "--manifest --install-dir x" fails here
        // instead of using the option name as a URI.
        if (index >= args.length || args[index].startsWith("--")) {
            throw new IllegalArgumentException("Missing value for " + option);
        }
        return args[index];
    }
}
