// Stand-in for Create's AbstractContraptionEntity (not served here): only what the mod calls.
package com.simibubi.create.content.contraptions;

import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.minecraft.world.phys.Vec3;

/**
 * The entity that carries a contraption. Its position is the anchor: local block (0,0,0) sits
 * there, and local vectors turn about the centre of that block.
 */
public abstract class AbstractContraptionEntity extends Entity {
    private static final Vec3 ROTATION_CENTRE = new Vec3(.5, .5, .5);

    protected Contraption contraption;
    private Vec3 prevAnchor;

    protected AbstractContraptionEntity(Level level) {
        super(level);
    }

    public Contraption getContraption() {
        return contraption;
    }

    protected void setContraption(Contraption contraption) {
        this.contraption = contraption;
        if (contraption != null) contraption.entity = this;
    }

    /** Remembers this tick's anchor (and, in subclasses, angle) for interpolation. */
    @Override
    public void tick() {
        super.tick();
        prevAnchor = getAnchorVec();
    }

    public boolean isReadyForRender() {
        return contraption != null && !isRemoved();
    }

    public Vec3 getAnchorVec() {
        return position();
    }

    public Vec3 getPrevAnchorVec() {
        return prevAnchor == null ? getAnchorVec() : prevAnchor;
    }

    public Vec3 toGlobalVector(Vec3 localVec, float partialTicks) {
        Vec3 rotated = applyRotation(localVec.subtract(ROTATION_CENTRE), partialTicks);
        return rotated.add(ROTATION_CENTRE).add(getAnchorVec());
    }

    public Vec3 toLocalVector(Vec3 globalVec, float partialTicks) {
        Vec3 relative = globalVec.subtract(getAnchorVec()).subtract(ROTATION_CENTRE);
        return reverseRotation(relative, partialTicks).add(ROTATION_CENTRE);
    }

    /**
     * Without an override there is no rotation here; Create declares both rotation methods
     * abstract.
     */
    protected Vec3 applyRotation(Vec3 localPos, float partialTicks) {
        return localPos;
    }

    protected Vec3 reverseRotation(Vec3 localPos, float partialTicks) {
        return localPos;
    }

    /** True when the player's eye is within the distance of the carried block's centre. */
    public boolean canInteractWithBlock(Player player, BlockPos localPos, double distance) {
        Vec3 centre = toGlobalVector(Vec3.atCenterOf(localPos), 1);
        return player.getEyePosition().distanceToSqr(centre) <= distance * distance;
    }

    /** Hands a click on a carried block to the behaviour registered for that block. */
    public boolean handlePlayerInteraction(Player player, BlockPos localPos, Direction side, InteractionHand interactionHand) {
        if (contraption == null) return false;
        StructureBlockInfo info = contraption.getBlocks().get(localPos);
        if (info == null) return false;
        MovingInteractionBehaviour behaviour = MovingInteractionBehaviour.REGISTRY.get(info.state().getBlock());
        return behaviour != null && behaviour.handlePlayerInteraction(player, interactionHand, localPos, this);
    }
}
