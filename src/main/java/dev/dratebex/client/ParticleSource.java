/*
 * Tags a particle with the sub-level id and anchor block that captured it.
 */
package dev.dratebex.client;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public interface ParticleSource {
    UUID omni$source();

    BlockPos omni$anchor();

    void omni$source(UUID id, BlockPos anchor);
}
