// Stand-in for the Minecraft/Forge type net.minecraft.network.chat.MutableComponent, written from StageBox's calls.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// A literal text or a translation key with arguments, followed by sibling components.
public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    private MutableComponent(String literal, String key, String fallback, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    static MutableComponent literalOf(String text) {
        return new MutableComponent(text == null ? "null" : text, null, null, new Object[0]);
    }

    static MutableComponent translatableOf(String key, String fallback, Object[] args) {
        return new MutableComponent(null, key, fallback, args == null ? new Object[0] : args.clone());
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    private String ownText() {
        if (key == null) {
            return literal;
        }
        // In this stub, patterns come only from the mod's own en_us.json, not from the game's
        // active language.
        String pattern = Lang.get(key);
        if (pattern == null) {
            return fallback != null ? fallback : key;
        }
        Object[] resolved = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            resolved[i] = args[i] instanceof Component c ? c.getString() : args[i];
        }
        try {
            // Arguments are expanded with Java's String.format, while the game's translatable text
            // parses only %s-style specifiers itself.
            return String.format(Locale.ROOT, pattern, resolved);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(ownText());
        for (Component sibling : siblings) {
            sb.append(sibling.getString());
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The fallback is left out of equality and the hash here, while the game's translatable
        // contents compare it too.
        return o instanceof MutableComponent other && java.util.Objects.equals(literal, other.literal)
                && java.util.Objects.equals(key, other.key) && java.util.Arrays.equals(args, other.args)
                && siblings.equals(other.siblings);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(literal, key, java.util.Arrays.hashCode(args), siblings);
    }

    // The mod's English strings, read once from the classpath.
    private static final class Lang {
        private static final String RESOURCE = "assets/stagebox/lang/en_us.json";
        private static final Map<String, String> TABLE = load();

        static String get(String key) {
            return TABLE.get(key);
        }

        private static Map<String, String> load() {
            Map<String, String> table = new HashMap<>();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = MutableComponent.class.getClassLoader();
            }
            try (InputStream in = loader.getResourceAsStream(RESOURCE)) {
                if (in == null) {
                    return table;
                }
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    JsonObject json = new Gson().fromJson(reader, JsonObject.class);
                    if (json != null) {
                        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                            if (e.getValue().isJsonPrimitive()) {
                                table.put(e.getKey(), e.getValue().getAsString());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                org.slf4j.LoggerFactory.getLogger(MutableComponent.class).warn("Could not read {}", RESOURCE, e);
            }
            return table;
        }
    }
}
