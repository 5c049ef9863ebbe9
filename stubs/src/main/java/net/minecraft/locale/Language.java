// Stand-in for Minecraft's Language (not served by any registry): en_us translations merged from the loaded namespaces.
package net.minecraft.locale;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, String> map = new HashMap<>();

    public static Language getInstance() { return INSTANCE; }

    /** Loads assets/minecraft and assets/NS lang/en_us.json for each namespace (every copy on the class path). */
    public static void load(Iterable<String> namespaces) {
        List<String> all = new ArrayList<>(List.of("minecraft"));
        namespaces.forEach(all::add);
        INSTANCE.map.clear();
        // Reads the class path; the game's client language loads through the resource manager.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            for (String ns : all) {
                for (URL u : Collections.list(cl.getResources("assets/" + ns + "/lang/en_us.json"))) {
                    try (Reader r = new InputStreamReader(u.openStream(), StandardCharsets.UTF_8)) {
                        JsonParser.parseReader(r).getAsJsonObject().entrySet()
                                .forEach(e -> INSTANCE.map.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The translation, or the key itself when there is none. */
    public String getOrDefault(String key) { return map.getOrDefault(key, key); }
}
