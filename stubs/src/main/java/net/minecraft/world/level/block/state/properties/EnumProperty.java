// Stand-in for Minecraft's EnumProperty (not served here): only what the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.util.StringRepresentable;

/**
 * Names values that are not StringRepresentable by their lowercased constant name, and accepts an
 * empty value list, where Minecraft's constructor throws.
 */
public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Class<T> clazz, List<T> values) {
        super(name, clazz);
        this.values = Collections.unmodifiableList(new ArrayList<>(values));
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz) {
        return new EnumProperty<>(name, clazz, List.of(clazz.getEnumConstants()));
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz, Predicate<T> filter) {
        List<T> list = new ArrayList<>();
        for (T value : clazz.getEnumConstants()) if (filter.test(value)) list.add(value);
        return new EnumProperty<>(name, clazz, list);
    }

    @Override
    public List<T> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(T value) {
        return value instanceof StringRepresentable named ? named.getSerializedName() : value.name().toLowerCase(Locale.ROOT);
    }
}
