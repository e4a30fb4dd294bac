/*
 * Panels are fitted to block faces, stored per position as a six-bit face mask, and mirrored to
 * the client level. The tests check saving, removal by a sneaking click or a wrench, and drops.
 * dropped counts panel items lying in the block's cell. The wrench is also checked on a display,
 * where it sets the FACES property.
 */
package dev.dratebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.equipment.wrench.WrenchItem;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** Screen panels on block faces, their store, sync and drops; the wrench on a display. */
class PanelTest {
    /**
     * One bit per face by 3D data value: NORTH is 1 << 2 = 4 and UP is 1 << 1 = 2.
     */
    private static final int NORTH = 1 << Direction.NORTH.get3DDataValue(), UP = 1 << Direction.UP.get3DDataValue();

    /** Panel items dropped at pos, counted. */
    private static int dropped(BlockPos pos) {
        // Only panel items inside the one-block box at pos count, and their stack sizes are
        // summed.
        return Play.game().level.getEntitiesOfClass(ItemEntity.class, new AABB(pos), e -> e.getItem().is(DrateBex.PANEL_ITEM.get()))
                .stream().mapToInt(e -> e.getItem().getCount()).sum();
    }

    @Test
    void panelAttachesSyncsSavesAndDetaches() {
        var game = Play.game();
        BlockPos pos = new BlockPos(2300, 64, 0);
        Play.place(pos, DrateBex.RETICLE_ITEM.get());
        ItemStack panels = new ItemStack(DrateBex.PANEL_ITEM.get(), 2);
        Play.click(pos, Direction.NORTH, panels, false);
        // Attaching takes one panel from the held stack of 2.
        assertEquals(1, panels.getCount());
        assertEquals(NORTH, PanelStore.mask(game.level, pos));
        // The client level shows the same mask, so the attach was synced.
        assertEquals(NORTH, PanelStore.mask(Minecraft.getInstance().level, pos));
        game.server.saveEverything(true, true, true);
        // The saved data holds a list "panels" of compound tags (tag type 10), each with the
        // position as a long and its mask.
        CompoundTag saved = game.server.storage().get("minecraft:overworld").get("omni_display_panels");
        assertTrue(saved.getList("panels", 10).stream().anyMatch(t -> ((CompoundTag) t).getLong("pos") == pos.asLong()
                && ((CompoundTag) t).getInt("mask") == NORTH));
        // A sneaking click with panels in hand takes the panel off, clears the mask on both sides
        // and drops one item.
        Play.click(pos, Direction.NORTH, panels, true);
        assertEquals(0, PanelStore.mask(game.level, pos));
        assertEquals(0, PanelStore.mask(Minecraft.getInstance().level, pos));
        assertEquals(1, dropped(pos));

        BlockPos display = pos.offset(0, 0, 3);
        Play.place(display, DrateBex.ITEM.get());
        Play.click(display, Direction.UP, new ItemStack(new WrenchItem(new Item.Properties())), false);
        // The wrench on a display's top face leaves FACES holding only the UP bit.
        assertEquals(UP, game.level.getBlockState(display).getValue(DrateBex.DisplayBlock.FACES));
    }

    @Test
    void panelsGoOnlyOnFreeFacesOfPlainBlocksAndDropWhenRemoved() {
        var game = Play.game();
        BlockPos pos = new BlockPos(2300, 64, 6), display = pos.offset(0, 0, 2);
        Play.place(pos, DrateBex.RETICLE_ITEM.get());
        Play.place(display, DrateBex.ITEM.get());
        ItemStack panels = new ItemStack(DrateBex.PANEL_ITEM.get(), 8);
        Play.click(display, Direction.NORTH, panels, false);
        Play.click(pos.above(), Direction.NORTH, panels, false);
        Play.click(pos, Direction.NORTH, panels, false);
        Play.click(pos, Direction.NORTH, panels, false);
        Play.click(pos, Direction.UP, panels, false);
        // Of five clicks only two used a panel (8 to 6): the display face, the block above and the
        // repeated north face took none.
        assertEquals(6, panels.getCount());
        assertEquals(NORTH | UP, PanelStore.mask(game.level, pos));
        Play.click(pos, Direction.UP, new ItemStack(new WrenchItem(new Item.Properties())), false);
        assertEquals(NORTH, PanelStore.mask(game.level, pos));
        // The wrench takes off only the clicked UP panel and drops it.
        assertEquals(1, dropped(pos));
        // Refitting UP restores NORTH | UP, so the block's removal drops two more, three in all.
        Play.click(pos, Direction.UP, panels, false);
        // the block gives way: what PanelBlockChangeMixin runs after LevelChunk.setBlockState
        game.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        PanelStore.blockChanged(game.level, pos);
        assertEquals(0, PanelStore.mask(game.level, pos));
        assertEquals(3, dropped(pos));
    }
}
