// Stand-in for Minecraft's Explosion (not served here): only what the mod calls.
package net.minecraft.world.level;

/** An explosion, here only by what it does to the blocks it reaches. */
public class Explosion {
    private final BlockInteraction blockInteraction;

    public Explosion(BlockInteraction blockInteraction) {
        this.blockInteraction = blockInteraction;
    }

    public BlockInteraction getBlockInteraction() {
        return blockInteraction;
    }

    public enum BlockInteraction {
        KEEP,
        DESTROY,
        DESTROY_WITH_DECAY,
        TRIGGER_BLOCK
    }
}
