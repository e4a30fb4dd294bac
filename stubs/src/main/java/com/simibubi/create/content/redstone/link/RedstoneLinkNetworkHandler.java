// Stand-in for Create's RedstoneLinkNetworkHandler (not served here): only what the mod calls.
package com.simibubi.create.content.redstone.link;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.createmod.catnip.data.Couple;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

/**
 * Per level, the linkables grouped by their frequency pair. Updating a network sends the strongest
 * signal of its live transmitters to each of its live listeners and drops dead members.
 */
public class RedstoneLinkNetworkHandler {
    private final Map<LevelAccessor, Map<Couple<Frequency>, Set<IRedstoneLinkable>>> connections = new WeakHashMap<>();

    public synchronized void addToNetwork(LevelAccessor world, IRedstoneLinkable actor) {
        network(world, actor.getNetworkKey()).add(actor);
        updateNetworkOf(world, actor);
    }

    public synchronized void removeFromNetwork(LevelAccessor world, IRedstoneLinkable actor) {
        Map<Couple<Frequency>, Set<IRedstoneLinkable>> networks = connections.get(world);
        if (networks == null) return;
        Set<IRedstoneLinkable> network = networks.get(actor.getNetworkKey());
        if (network == null) return;
        network.remove(actor);
        if (network.isEmpty()) {
            networks.remove(actor.getNetworkKey());
            return;
        }
        updateNetworkOf(world, actor);
    }

    /**
     * Every member is reached at any distance; Create's links reach only members within its
     * configured link range.
     */
    public synchronized void updateNetworkOf(LevelAccessor world, IRedstoneLinkable actor) {
        Set<IRedstoneLinkable> network = network(world, actor.getNetworkKey());
        network.removeIf(member -> !member.isAlive());
        int power = 0;
        List<IRedstoneLinkable> listeners = new ArrayList<>();
        for (IRedstoneLinkable member : network) {
            if (member.isListening()) listeners.add(member);
            else power = Math.max(power, member.getTransmittedStrength());
        }
        power = Math.clamp(power, 0, 15);
        // Listeners may rebuild their own links when they receive a signal, so the members are
        // walked from a copy.
        for (IRedstoneLinkable listener : listeners) {
            if (listener.isAlive()) listener.setReceivedStrength(power);
        }
    }

    private Set<IRedstoneLinkable> network(LevelAccessor world, Couple<Frequency> key) {
        return connections.computeIfAbsent(world, ignored -> new java.util.HashMap<>())
                .computeIfAbsent(key, ignored -> new LinkedHashSet<>());
    }

    /** One side of a link key: an item, compared by item alone. */
    public static class Frequency {
        public static final Frequency EMPTY = new Frequency(ItemStack.EMPTY);

        private final ItemStack stack;
        private final Item item;

        private Frequency(ItemStack stack) {
            this.stack = stack;
            this.item = stack.getItem();
        }

        public static Frequency of(ItemStack stack) {
            return stack.isEmpty() ? EMPTY : new Frequency(stack.copyWithCount(1));
        }

        public ItemStack getStack() {
            return stack;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Frequency frequency && frequency.item == item;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(item);
        }

        @Override
        public String toString() {
            return "Frequency[" + stack + "]";
        }
    }
}
