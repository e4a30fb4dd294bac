package dev.dratebex;

import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class PanelBlueprint {
    public static final String KEY = "omni_display_panels";

    private PanelBlueprint() {
    }

    /** Applies one transform to every persisted block position in a panel subtree. */
    public static CompoundTag map(CompoundTag tag, UnaryOperator<BlockPos> operation) {
        // Works on a copy, so the caller's tag is never changed.
        CompoundTag result = tag.copy();
        mapPosition(result, "pos", operation);
        CompoundTag cabin = result.getCompound("cabin");
        mapPosition(cabin, "origin", operation);
        mapPosition(cabin, "faultOrigin", operation);
        for (var entry : cabin.getList("clickOrigins", Tag.TAG_COMPOUND)) {
            mapPosition((CompoundTag) entry, "pos", operation);
        }
        return result;
    }

    private static void mapPosition(CompoundTag tag, String key, UnaryOperator<BlockPos> operation) {
        // Positions that are absent or not stored as a long are left as they are.
        if (tag.contains(key, Tag.TAG_LONG)) {
            tag.putLong(key, operation.apply(BlockPos.of(tag.getLong(key))).asLong());
        }
    }

    /** Lowest saved section index over all chunks, or 0 if there is none. */
    public static int minimumSection(CompoundTag panel) {
        int result = Integer.MAX_VALUE;
        CompoundTag chunks = panel.getCompound("chunks");
        for (String column : chunks.getAllKeys()) {
            CompoundTag sections = chunks.getCompound(column).getCompound("sections");
            for (String section : sections.getAllKeys()) {
                try {
                    result = Math.min(result, Integer.parseInt(section));
                } catch (NumberFormatException ignored) {
                    // Non-numeric section keys are skipped.
                }
            }
        }
        return result == Integer.MAX_VALUE ? 0 : result;
    }

    /** Shifts {@code savedBase} by the difference between the restored and the saved lowest section. */
    public static int restoredYBase(CompoundTag panel, int savedBase) {
        int restoredSection = minimumSection(panel);
        int savedSection = panel.getCompound(KEY).getInt("section_min");
        // Each section is 16 blocks tall; for example, a saved lowest section of -4 restored as -2
        // raises the base by 32.
        return savedBase + SectionPos.SECTION_SIZE * (restoredSection - savedSection);
    }
}
