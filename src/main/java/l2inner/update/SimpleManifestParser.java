/*
 * Extracts manifest fields with regular expressions rather than a JSON parser. The top-level
 * version and baseUrl are the first matches anywhere in the text. Each file is an object whose
 * first key is path and which ends at the next closing brace, and its four fields are read only
 * from that object's text.
 */
package l2inner.update;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SimpleManifestParser {
    /**
     * These are templates: %s is filled with the quoted field name. A string value ends at the
     * first double quote, and a number is unsigned digits only.
     */
    private static final Pattern STRING_FIELD = Pattern.compile("\"%s\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern NUMBER_FIELD = Pattern.compile("\"%s\"\\s*:\\s*(\\d+)");
    private static final Pattern FILE_OBJECT = Pattern.compile("\\{\\s*\"path\"\\s*:\\s*\"[^\"]*\".*?\\}", Pattern.DOTALL);

    private SimpleManifestParser() {
    }

    static Manifest parse(String json) {
        String version = requiredString(json, "version");
        URI baseUrl = URI.create(requiredString(json, "baseUrl"));
        List<ManifestFile> files = new ArrayList<ManifestFile>();
        Matcher matcher = FILE_OBJECT.matcher(json);
        // For {"path":"a.dat","sha256":"ab","size":12,"url":"u"} this adds ManifestFile(a.dat, ab,
        // 12, u). If nothing matches, the list stays empty.
        while (matcher.find()) {
            String object = matcher.group();
            files.add(new ManifestFile(
                    requiredString(object, "path"),
                    requiredString(object, "sha256"),
                    requiredNumber(object, "size"),
                    requiredString(object, "url")
            ));
        }
        return new Manifest(version, baseUrl, Collections.unmodifiableList(files));
    }

    private static String requiredString(String json, String field) {
        Matcher matcher = Pattern.compile(String.format(STRING_FIELD.pattern(), Pattern.quote(field))).matcher(json);
        if (!matcher.find()) {
            throw new IllegalArgumentException("Missing manifest field: " + field);
        }
        return matcher.group(1);
    }

    private static long requiredNumber(String json, String field) {
        Matcher matcher = Pattern.compile(String.format(NUMBER_FIELD.pattern(), Pattern.quote(field))).matcher(json);
        if (!matcher.find()) {
            throw new IllegalArgumentException("Missing manifest field: " + field);
        }
        return Long.parseLong(matcher.group(1));
    }
}
