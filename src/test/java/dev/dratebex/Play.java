package dev.dratebex;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import standin.StandInGame;

/** The mod started on the stand-in host as the README's start does; one world for the whole test run. */
public final class Play {
    private Play() {}

    public static StandInGame game() {
        // One game is shared by all tests, and the session is started only on the first call.
        StandInGame game = StandInGame.load();
        if (game.server == null) game.startSession();
        return game;
    }

    /** A right click by the player on a face of the block at pos, holding the stack, sneaking or not. */
    public static InteractionResult click(BlockPos pos, Direction face, ItemStack held, boolean sneaking) {
        StandInGame game = game();
        game.player.setItemInHand(InteractionHand.MAIN_HAND, held);
        game.player.setShiftKeyDown(sneaking);
        // The client player gets a copy, so only the server's use of the item shows on the
        // caller's stack, which tests count.
        net.minecraft.client.Minecraft.getInstance().player.setItemInHand(InteractionHand.MAIN_HAND, held.copy());
        net.minecraft.client.Minecraft.getInstance().player.setShiftKeyDown(sneaking);
        // The hit point is the centre of the clicked face. For UP on (0,64,0) it is (0.5, 65.0,
        // 0.5).
        Vec3 hit = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        return game.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(hit, face, pos, false));
    }

    /** One press and release of the registered key mapping bound to the GLFW key code. */
    public static void key(int code) {
        // setDown(true) and then setDown(false) make one press and release.
        game().keyMappings.stream().filter(k -> k.getKey().getValue() == code).forEach(k -> { k.setDown(true); k.setDown(false); });
    }

    /** Runs the action with the given hosted mods absent from the ModList, as in a run started with -Dstandin.absentMods. */
    public static void without(Runnable action, String... mods) {
        var container = game().container;
        java.util.Set<String> loaded = new java.util.TreeSet<>();
        // Only these ids are checked. The set that was loaded is kept so the finally block can
        // restore it.
        for (String id : new String[] {"neoforge", "minecraft", "create", "sable", "create_radar", "createbigcannons", "simulated"})
            if (net.neoforged.fml.ModList.get().isLoaded(id)) loaded.add(id);
        java.util.Set<String> present = new java.util.TreeSet<>(loaded);
        present.removeAll(java.util.List.of(mods));
        // The ModList is replaced by this mod's own container plus the ids still present.
        net.neoforged.fml.ModList.of(java.util.Map.of(container.getModId(), container), present);
        try {
            action.run();
        } finally {
            // The full list comes back even if the action throws, so later tests see every mod.
            net.neoforged.fml.ModList.of(java.util.Map.of(container.getModId(), container), loaded);
        }
    }

    /** Another mod's item that the stand-in host registers, by its registry id. */
    public static Item item(String namespace, String path) {
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(namespace, path));
    }

    /** Places the item's block at an empty pos as a player does, by a click on that spot. */
    public static void place(BlockPos pos, Item item) {
        click(pos, Direction.UP, new ItemStack(item), false);
    }

    /** Adds a Sable sub-level on the server whose plot is the square of chunks from the given chunk, chunks on a side; the client gets it with the next tick. */
    public static dev.ryanhcode.sable.sublevel.ServerSubLevel subLevel(int chunkX, int chunkZ, int chunks) {
        var level = game().level;
        var body = new dev.ryanhcode.sable.sublevel.ServerSubLevel(level, java.util.UUID.randomUUID(),
                new net.minecraft.world.level.ChunkPos(chunkX, chunkZ), chunks);
        dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level).add(body);
        return body;
    }

    /** Places the item's block on every cell of the shell of the box from min to max. */
    public static void shell(BlockPos min, BlockPos max, Item item) {
        // A cell is placed when any coordinate lies on a bound. A 3x3x3 box gives 26 cells.
        for (int x = min.getX(); x <= max.getX(); x++)
            for (int y = min.getY(); y <= max.getY(); y++)
                for (int z = min.getZ(); z <= max.getZ(); z++)
                    if (x == min.getX() || x == max.getX() || y == min.getY() || y == max.getY()
                            || z == min.getZ() || z == max.getZ()) place(new BlockPos(x, y, z), item);
    }
}
