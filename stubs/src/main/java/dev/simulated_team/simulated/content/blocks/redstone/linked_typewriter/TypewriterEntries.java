// Stand-in for Simulated's TypewriterEntries (not served here): only what the mod calls.
package dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;

/** The typewriter's key bindings, kept as their saved tags, and which keys are held down. */
public class TypewriterEntries {
    private final List<CompoundTag> keys = new ArrayList<>();
    private final List<Boolean> active = new ArrayList<>();

    public void deactivateAll() {
        for (int i = 0; i < this.active.size(); i++) this.active.set(i, false);
    }

    /** Sends the keys' current states to their link networks; no link network is kept here. */
    public void updateNetworks(final Level level) {
    }

    public ListTag saveKeys(final HolderLookup.Provider registries) {
        final ListTag list = new ListTag();
        for (final CompoundTag key : this.keys) list.add(key.copy());
        return list;
    }

    public void loadKeys(final ListTag list, final HolderLookup.Provider registries) {
        this.keys.clear();
        this.active.clear();
        for (final Tag key : list) {
            if (key instanceof CompoundTag compound) {
                this.keys.add(compound.copy());
                this.active.add(false);
            }
        }
    }
}
