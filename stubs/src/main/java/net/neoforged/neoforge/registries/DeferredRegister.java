// Stand-in for NeoForge's DeferredRegister (not served here): only what the mod calls.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

/**
 * Collects entries of one registry; once attached to a mod bus, the RegisterEvent of that registry
 * creates each entry (in registration order), puts it in the registry and binds its holder.
 */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean attached;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) {
        ResourceKey<T> key = ResourceKey.create(registryKey, ResourceLocation.fromNamespaceAndPath(namespace, name));
        DeferredHolder<T, I> holder = new DeferredHolder<>(key);
        // Holders here lack equality by name, so a repeated name is kept twice instead of rejected
        // with an IllegalArgumentException as in NeoForge.
        entries.put(holder, factory);
        return holder;
    }

    public void register(IEventBus bus) {
        if (attached) throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        attached = true;
        bus.addListener(RegisterEvent.class, this::fill);
    }

    public ResourceKey<? extends Registry<T>> getRegistryKey() {
        return registryKey;
    }

    /**
     * A fresh mutable copy in this stub, where NeoForge returns a read-only view.
     */
    public List<DeferredHolder<T, ? extends T>> getEntries() {
        return new ArrayList<>(entries.keySet());
    }

    @SuppressWarnings("unchecked")
    private void fill(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        Registry<T> registry = (Registry<T>) event.getRegistry();
        entries.forEach((holder, factory) -> {
            T value = factory.get();
            Registry.register(registry, holder.getId(), value);
            ((DeferredHolder<T, T>) holder).bind(value);
        });
    }
}
