// Stand-in for Simulated's PlayerTypewriterExtension (not served here): only what the mod calls.
package dev.simulated_team.simulated.mixin_interface;

import net.minecraft.core.BlockPos;

/** Added to Player by Simulated's mixin; the stand-in Player implements it. */
public interface PlayerTypewriterExtension {
    void simulated$setCurrentTypewriter(BlockPos pos);
}
