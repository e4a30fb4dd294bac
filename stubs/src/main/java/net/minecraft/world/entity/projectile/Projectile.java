// Stand-in for Minecraft's Projectile (not served here): only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class Projectile extends Entity {
    private Entity owner;

    public Projectile(Level level) {
        super(level);
        width = 0.25f;
        height = 0.25f;
        eyeHeight = 0.125f;
    }

    public Entity getOwner() {
        return owner;
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }
}
