package l2inner.update;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Looks for known bot and packet-editing tools among the running processes.
 */
public final class BotDetector {
    /**
     * Executable file names, lower case.
     */
    private static final List<String> KNOWN_TOOLS = Arrays.asList(
            "l2walker.exe",
            "l2tower.exe",
            "adrenaline.exe",
            "l2net.exe",
            "l2phx.exe",
            "wpe pro.exe",
            "cheatengine-x86_64.exe"
    );

    private BotDetector() {
    }

    /**
     * Returns the executable names of matching processes; processes whose command cannot be read
     * are skipped.
     */
    public static List<String> scan() {
        List<String> found = new ArrayList<String>();
        for (ProcessHandle process : ProcessHandle.allProcesses().toArray(ProcessHandle[]::new)) {
            String command = process.info().command().orElse("");
            if (command.isEmpty()) {
                continue;
            }
            String name = Paths.get(command).getFileName().toString();
            if (KNOWN_TOOLS.contains(name.toLowerCase(Locale.ROOT))) {
                found.add(name);
            }
        }
        return found;
    }
}
