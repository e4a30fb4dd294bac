// Stand-in for Minecraft's StateDefinition (not served here): only what the mod calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.state.properties.Property;

/** The properties of an owner; states are created on first use and interned by their value map. */
public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final Factory<O, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new ConcurrentHashMap<>();

    private StateDefinition(O owner, Map<String, Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        // Properties keep the order they were added in, whereas Minecraft sorts them by name, so
        // getProperties, the state maps and state strings list them in a different order.
        this.properties = Collections.unmodifiableMap(properties);
        this.factory = factory;
    }

    public O getOwner() {
        return owner;
    }

    public Collection<Property<?>> getProperties() {
        return properties.values();
    }

    public Property<?> getProperty(String name) {
        return properties.get(name);
    }

    /** The state whose every property has its first possible value. */
    public S any() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties.values()) values.put(property, property.getPossibleValues().get(0));
        return state(values);
    }

    public List<S> getPossibleStates() {
        List<Map<Property<?>, Comparable<?>>> maps = new ArrayList<>();
        maps.add(new LinkedHashMap<>());
        for (Property<?> property : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> map : maps) for (Comparable<?> value : property.getPossibleValues()) {
                Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(map);
                copy.put(property, value);
                next.add(copy);
            }
            maps = next;
        }
        List<S> result = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> map : maps) result.add(state(map));
        return result;
    }

    S state(Map<Property<?>, Comparable<?>> values) {
        Map<Property<?>, Comparable<?>> ordered = new LinkedHashMap<>();
        for (Property<?> property : properties.values()) ordered.put(property, values.get(property));
        // States are made lazily on first request here, whereas Minecraft builds every possible
        // state when the definition is created.
        return states.computeIfAbsent(ordered, key -> {
            S created = factory.create(owner, key);
            created.definition = this;
            return created;
        });
    }

    @Override
    public String toString() {
        return "StateDefinition{" + owner + ", " + properties.keySet() + "}";
    }

    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> property : added) {
                // Only duplicate names are rejected here, whereas Minecraft's builder also checks
                // names against a lowercase pattern and requires at least two possible values per
                // property.
                if (properties.containsKey(property.getName()))
                    throw new IllegalArgumentException(owner + " has duplicate property " + property.getName());
                properties.put(property.getName(), property);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, new LinkedHashMap<>(properties), factory);
        }
    }
}
