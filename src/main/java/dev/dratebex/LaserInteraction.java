package dev.dratebex;

import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

/** Forwards player interaction with a reticle on a moving contraption to the laser controls. */
public final class LaserInteraction extends MovingInteractionBehaviour {
    /**
     * Delegates to the shared laser handler, which decides whether the click is consumed.
     */
    @Override
    public boolean handlePlayerInteraction(Player player, InteractionHand hand, BlockPos localPos, AbstractContraptionEntity contraption) {
        return LaserControl.interact(contraption, player, localPos, hand);
    }
}
