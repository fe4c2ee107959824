package l2inner.update;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Writes a manifest for every regular file under a client folder, in the format
 * SimpleManifestParser reads.
 */
public final class ManifestGeneratorApp {
    private ManifestGeneratorApp() {
    }

    /**
     * Returns the number of files written. The output file is left out when it lies inside root.
     */
    public static int generate(Path root, String baseUrl, Path output, String version) throws Exception {
        final Path base = root.toAbsolutePath().normalize();
        final Path target = output.toAbsolutePath().normalize();
        if (!Files.isDirectory(base)) {
            throw new IllegalArgumentException("Client root is not a folder: " + base);
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(base)) {
            files = walk.filter(path -> Files.isRegularFile(path) && !path.equals(target))
                    .sorted()
                    .collect(Collectors.toList());
        }
        String prefix = baseUrl.replaceAll("/+$", "") + "/";

        StringBuilder json = new StringBuilder();
        json.append("{\n  \"version\": \"").append(version).append("\",\n");
        json.append("  \"baseUrl\": \"").append(prefix).append("\",\n");
        json.append("  \"files\": [");
        for (int index = 0; index < files.size(); index++) {
            Path file = files.get(index);
            String relative = base.relativize(file).toString().replace('\\', '/');
            StringJoiner url = new StringJoiner("/", prefix, "");
            for (String segment : relative.split("/")) {
                url.add(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
            }
            json.append(index == 0 ? "\n" : ",\n");
            json.append("    {\n");
            json.append("      \"path\": \"").append(relative).append("\",\n");
            json.append("      \"sha256\": \"").append(Hashes.toHex(Hashes.sha256(file))).append("\",\n");
            json.append("      \"size\": ").append(Files.size(file)).append(",\n");
            json.append("      \"url\": \"").append(url).append("\"\n");
            json.append("    }");
        }
        json.append("\n  ]\n}\n");

        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        Files.write(target, json.toString().getBytes(StandardCharsets.UTF_8));
        return files.size();
    }
}
