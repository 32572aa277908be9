// Stand-in for Minecraft's Language: a plain replacement so this mod runs here; not Minecraft's code.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** The translations in use: key to text. By default every `assets/<ns>/lang/en_us.json` on the class path. */
public abstract class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static volatile Language instance;

    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) instance = fromMap(loadDefault());
                current = instance;
            }
        }
        return current;
    }

    public static void inject(Language language) { instance = language; }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public boolean isDefaultRightToLeft() { return false; }

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        java.util.List<FormattedCharSequence> parts = new java.util.ArrayList<>();
        text.visit((style, s) -> {
            parts.add(FormattedCharSequence.forward(s, style));
            return java.util.Optional.empty();
        }, Style.EMPTY);
        return FormattedCharSequence.composite(parts);
    }

    public static Language fromMap(Map<String, String> entries) {
        Map<String, String> copy = Map.copyOf(entries);
        return new Language() {
            @Override public String getOrDefault(String key, String fallback) { return copy.getOrDefault(key, fallback); }
            @Override public boolean has(String key) { return copy.containsKey(key); }
        };
    }

    /**
     * Scans every directory and jar on the class path and collects each namespace's
     * lang/en_us.json, with a later file overwriting the keys of an earlier one. Minecraft's
     * default language reads only its own bundled en_us.json.
     */
    private static Map<String, String> loadDefault() {
        Map<String, String> entries = new HashMap<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            Path path = Path.of(entry);
            try {
                if (Files.isDirectory(path)) {
                    Path assets = path.resolve("assets");
                    if (!Files.isDirectory(assets)) continue;
                    try (Stream<Path> files = Files.walk(assets, 3)) {
                        for (Path file : files.filter(f -> LANG_FILE.matcher(path.relativize(f).toString().replace(File.separatorChar, '/')).matches()).toList()) {
                            try (InputStream in = Files.newInputStream(file)) {
                                load(in, entries);
                            }
                        }
                    }
                } else if (entry.endsWith(".jar") && Files.isRegularFile(path)) {
                    try (ZipFile zip = new ZipFile(path.toFile())) {
                        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                            ZipEntry z = e.nextElement();
                            if (LANG_FILE.matcher(z.getName()).matches()) {
                                try (InputStream in = zip.getInputStream(z)) {
                                    load(in, entries);
                                }
                            }
                        }
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // An unreadable class-path entry holds no translations.
            }
        }
        return entries;
    }

    private static void load(InputStream in, Map<String, String> entries) {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                // Values are kept exactly as written, and values that are not JSON primitives are
                // skipped. Minecraft's loader also rewrites numeric format codes such as %d or
                // %.2f into %s.
                if (e.getValue().isJsonPrimitive()) entries.put(e.getKey(), e.getValue().getAsString());
            }
        } catch (IOException | RuntimeException ignored) {
            // A malformed language file is skipped.
        }
    }
}
