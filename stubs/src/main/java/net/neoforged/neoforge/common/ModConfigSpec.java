// Stand-in for NeoForge's ModConfigSpec (not served here): only what the mod calls.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Values with defaults and ranges, kept in a TOML file ({@code [section.sub]} headers, {@code key = value}
 * lines). {@link #load} reads the file (a missing or out-of-range value takes its default) and writes it
 * back; values can be read only while loaded; {@code set} changes the value, {@link #save} writes the file.
 */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<String, String> sectionComments;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<String, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
        for (ConfigValue<?> value : values) value.spec = this;
    }

    public boolean isLoaded() {
        return file != null;
    }

    public void load(Path file) {
        Map<String, String> stored = new LinkedHashMap<>();
        if (Files.exists(file)) {
            try {
                String section = "";
                for (String line : Files.readAllLines(file)) {
                    line = line.strip();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    // Quoted keys or headers keep their quotes here, so they match no value, which
                    // then takes its default, whereas a TOML reader strips the quotes.
                    if (line.startsWith("[") && line.endsWith("]")) section = line.substring(1, line.length() - 1).strip() + ".";
                    else if (line.contains("=")) {
                        int at = line.indexOf('=');
                        // A trailing # comment stays in the value text here, so the value fails to
                        // parse and takes its default, whereas TOML, as NeoForge reads it, drops
                        // such comments.
                        stored.put(section + line.substring(0, at).strip(), line.substring(at + 1).strip());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        for (ConfigValue<?> value : values) value.read(stored.get(value.path));
        this.file = file;
        save();
    }

    public void unload() {
        file = null;
    }

    public void save() {
        if (file == null) return;
        Map<String, List<ConfigValue<?>>> sections = new LinkedHashMap<>();
        sections.put("", new ArrayList<>());
        for (ConfigValue<?> value : values) {
            int dot = value.path.lastIndexOf('.');
            sections.computeIfAbsent(dot < 0 ? "" : value.path.substring(0, dot), key -> new ArrayList<>()).add(value);
        }
        StringBuilder out = new StringBuilder();
        sections.forEach((section, members) -> {
            if (!section.isEmpty()) {
                out.append('\n');
                if (sectionComments.containsKey(section)) out.append("# ").append(sectionComments.get(section)).append('\n');
                out.append('[').append(section).append("]\n");
            }
            for (ConfigValue<?> value : members) {
                if (value.comment != null) out.append("# ").append(value.comment).append('\n');
                if (value.range != null) out.append("# Range: ").append(value.range).append('\n');
                out.append(value.path.substring(value.path.lastIndexOf('.') + 1)).append(" = ").append(value.value).append('\n');
            }
        });
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, out.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> path = new ArrayList<>();
        private final Map<String, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String section) {
            path.add(section);
            if (comment != null) sectionComments.put(String.join(".", path), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(), name, defaultValue, null, null);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(), name, defaultValue, min, max);
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(), name, defaultValue, min, max);
        }

        private <T extends Comparable<T>, V extends ConfigValue<T>> V add(V value, String name, T defaultValue, T min, T max) {
            value.path = path.isEmpty() ? name : String.join(".", path) + "." + name;
            value.defaultValue = defaultValue;
            value.value = defaultValue;
            value.min = min;
            value.max = max;
            // No check that min is at most max is made here, unlike NeoForge, which throws; with
            // min above max no stored value is in range, so the default always wins.
            value.range = min == null ? null : min + " ~ " + max;
            value.comment = comment;
            comment = null;
            values.add(value);
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values), Map.copyOf(sectionComments));
        }
    }

    public abstract static class ConfigValue<T extends Comparable<T>> {
        ModConfigSpec spec;
        String path;
        String comment;
        String range;
        T defaultValue;
        T value;
        T min;
        T max;

        public T get() {
            if (!spec.isLoaded()) throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        abstract T parse(String text);

        void read(String text) {
            T parsed = null;
            try {
                if (text != null) parsed = parse(text);
            } catch (RuntimeException ignored) {
                // An unreadable value falls back to the default, as a corrected config would.
            }
            boolean inRange = parsed != null && (min == null || parsed.compareTo(min) >= 0 && parsed.compareTo(max) <= 0);
            value = inRange ? parsed : defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        @Override Boolean parse(String text) {
            if (!text.equals("true") && !text.equals("false")) throw new IllegalArgumentException(text);
            return Boolean.parseBoolean(text);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        @Override Integer parse(String text) {
            return Integer.parseInt(text);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        @Override Double parse(String text) {
            return Double.parseDouble(text);
        }
    }
}
