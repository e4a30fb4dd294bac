/*
 * Reads a Create Big Cannons mounted cannon to predict its shot. It walks the barrel from the
 * start position along the initial orientation and replays the loaded charges and projectile
 * through CBC's propellant context using reflection. The result is a CannonBallistics with muzzle
 * speed, gravity, muzzle point and direction, or an unavailable result carrying a message. muzzle
 * only locates the barrel tip and reports zero speed and gravity. Reflective handles are resolved
 * once in the static block, and a failure there stops the class from loading.
 */
package dev.dratebex.compat;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.dratebex.region.CannonBallistics;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.MountedBigCannonContraption;
import rbasamoyai.createbigcannons.cannons.autocannon.IAutocannonBlockEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.IBigCannonBlockEntity;
import rbasamoyai.createbigcannons.munitions.big_cannon.ProjectileBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.propellant.BigCannonPropellantBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.propellant.IntegratedPropellantProjectile;
import rbasamoyai.createbigcannons.munitions.config.DimensionMunitionPropertiesHandler;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public final class CbcBallistics {
    private static final Logger LOG = LoggerFactory.getLogger("DrateBex");
    /**
     * Limits logging to the first failure so a broken setup does not flood the log.
     */
    private static boolean warned;
    /**
     * Cached per projectile class: searches up the superclass chain for getBallisticProperties,
     * which may be declared non-public on an ancestor. If none is found, the IllegalStateException
     * reaches read's catch as a RuntimeException.
     */
    private static final ClassValue<Method> properties = new ClassValue<>() {
        @Override
        protected Method computeValue(Class<?> type) {
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                try {
                    var method = current.getDeclaredMethod("getBallisticProperties");
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException ignored) { }
            }
            throw new IllegalStateException("CBC ballistic properties unavailable");
        }
    };
    private static final Constructor<?> context;
    private static final Method addPropellant;
    private static final Method addIntegrated;
    private static final Field charges;
    static {
        try {
            var type = Class.forName("rbasamoyai.createbigcannons.cannon_control.contraption.MountedBigCannonContraption$PropellantContext");
            context = type.getDeclaredConstructor();
            context.setAccessible(true);
            addPropellant = type.getMethod("addPropellant", BigCannonPropellantBlock.class, StructureTemplate.StructureBlockInfo.class, Direction.class);
            addPropellant.setAccessible(true);
            addIntegrated = type.getMethod("addIntegratedPropellant", IntegratedPropellantProjectile.class, StructureTemplate.StructureBlockInfo.class, Direction.class);
            addIntegrated.setAccessible(true);
            // chargesUsed holds the accumulated charge power as a float; read both changes it
            // directly and reads it back as the final charge.
            charges = type.getField("chargesUsed");
            charges.setAccessible(true);
        } catch (ReflectiveOperationException exception) { throw new ExceptionInInitializerError(exception); }
    }

    public static CannonBallistics read(ServerLevel level, AbstractContraptionEntity abstractEntity) {
        if (!(abstractEntity.getContraption() instanceof MountedBigCannonContraption contraption)) return CannonBallistics.unavailable("自动模式暂支持CBC大炮");
        if (contraption.isDropMortar()) return CannonBallistics.unavailable("投弹迫击炮暂不支持");
        try {
            var facing = contraption.initialOrientation();
            var position = contraption.getStartPos();
            // A fresh context per call, so charge from one reading never carries into the next.
            var integrated = context.newInstance();
            var blocks = new ArrayList<StructureTemplate.StructureBlockInfo>();
            ProjectileBlock projectileBlock = null;
            var complete = false;
            var charged = 0;
            // Stops at the first position without a big cannon block entity; the size()+1 cap
            // bounds the walk.
            for (var loop = 0; loop <= contraption.getBlocks().size() && contraption.presentBlockEntities.get(position) instanceof IBigCannonBlockEntity entity; loop++, position = position.relative(facing)) {
                var source = entity.cannonBehavior().block();
                // Works on a copy of the block tag so the contraption's own data is not passed to
                // the loading checks.
                var info = new StructureTemplate.StructureBlockInfo(source.pos(), source.state(), source.nbt() == null ? null : source.nbt().copy());
                var block = info.state().getBlock();
                // Air before any projectile is a gap between charges and costs one charge, floored
                // at 0: two charges then air leave 1. Air with nothing loaded means unloaded, and
                // air after an incomplete projectile means a bad load.
                if (info.state().isAir()) {
                    if (projectileBlock == null) {
                        if (charged == 0) return CannonBallistics.unavailable("未装填弹药");
                        charges.setFloat(integrated, Math.max(0F, charges.getFloat(integrated) - 1F));
                    } else if (!complete) return CannonBallistics.unavailable("炮弹装填不完整");
                } else if (block instanceof BigCannonPropellantBlock propellant && !(block instanceof ProjectileBlock)) {
                    // A charge is rejected after a projectile, when it is the first charge and
                    // cannot be ignited from this side, or when the context refuses it.
                    if (projectileBlock != null || charged == 0 && !propellant.canBeIgnited(info, facing)
                            || !(boolean) addPropellant.invoke(integrated, propellant, info, facing)) return CannonBallistics.unavailable("装药顺序无效");
                    charged++;
                } else if (block instanceof ProjectileBlock candidate) {
                    // The first projectile block fixes the projectile type. Every later block must
                    // be a valid addition to the list, and any projectile block after completion
                    // is extra.
                    if (complete) return CannonBallistics.unavailable("炮膛中存在额外弹丸");
                    if (projectileBlock == null) projectileBlock = candidate;
                    var projectileIndex = blocks.size();
                    blocks.add(info);
                    if (!projectileBlock.isValidAddition(blocks, info, projectileIndex, facing)) return CannonBallistics.unavailable("炮弹方向或结构无效");
                    complete = projectileBlock.isComplete(blocks, facing);
                    charged++;
                } else return CannonBallistics.unavailable("炮膛被其他方块阻塞");
            }
            if (projectileBlock == null || !complete) return CannonBallistics.unavailable("未装填完整炮弹");
            var projectile = projectileBlock.getProjectile(level, blocks);
            if (projectile == null) return CannonBallistics.unavailable("无法读取弹种");
            // Adds the projectile's own bonus charge before the minimum-charge check.
            charges.setFloat(integrated, charges.getFloat(integrated) + projectile.addedChargePower());
            // Projectiles with built-in propellant contribute through the context, anchored at
            // their first block.
            if (projectileBlock instanceof IntegratedPropellantProjectile single && !(boolean) addIntegrated.invoke(integrated, single, blocks.getFirst(), facing)) return CannonBallistics.unavailable("内置装药无效");
            if (charges.getFloat(integrated) <= 0F || charges.getFloat(integrated) < projectile.minimumChargePower()) return CannonBallistics.unavailable("装药不足");
            var ballistics = properties.get(projectile.getClass()).invoke(projectile);
            // Scales per-tick gravity by the dimension multiplier and by 20 squared to get
            // per-second-squared units: 0.05 with multiplier 1 gives 20.
            var gravity = Math.abs(((BallisticPropertiesComponent)ballistics).gravity() * DimensionMunitionPropertiesHandler.getProperties(level).gravityMultiplier()) * 20D * 20D;
            // Direction is the unit vector from the local origin's center to the center of the
            // block one step past where the walk stopped. The muzzle point lies two blocks back
            // from that center along this direction.
            var forward = Vec3.atCenterOf(position.relative(facing)).subtract(Vec3.atCenterOf(BlockPos.ZERO)).normalize();
            var muzzle = Vec3.atCenterOf(position.relative(facing)).subtract(forward.scale(2D));
            if (!Double.isFinite(gravity) || !Float.isFinite(charges.getFloat(integrated))) return CannonBallistics.unavailable("弹道参数无效");
            // Charge power times 20 gives the muzzle speed per second: a total charge of 2 yields
            // 40.
            return new CannonBallistics(true, "已识别炮弹与装药", charges.getFloat(integrated) * 20D, gravity, muzzle.x, muzzle.y, muzzle.z, forward.x, forward.y, forward.z);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            if (!warned) {
                warned = true;
                LOG.warn("CBC ballistic preview unavailable", exception);
            }
            return CannonBallistics.unavailable("CBC参数读取失败");
        }
    }

    /**
     * Accepts any mounted cannon, autocannons included, and does not inspect the load.
     */
    public static CannonBallistics muzzle(AbstractContraptionEntity abstractEntity) {
        if (!(abstractEntity.getContraption() instanceof AbstractMountedCannonContraption contraption)) return CannonBallistics.unavailable("非CBC火炮");
        var facing = contraption.initialOrientation();
        var position = contraption.getStartPos();
        BlockPos muzzle = null;
        // The last consecutive big cannon or autocannon block found along the facing is taken as
        // the muzzle.
        for (var loop = 0; loop <= contraption.getBlocks().size(); loop++) {
            var block = contraption.presentBlockEntities.get(position);
            if (!(block instanceof IBigCannonBlockEntity) && !(block instanceof IAutocannonBlockEntity)) break;
            muzzle = position;
            position = position.relative(facing);
        }
        if (muzzle == null) return CannonBallistics.unavailable("无法定位炮口");
        var forward = new Vec3(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        // 0.51 places the origin just past the muzzle block's outer face.
        var origin = Vec3.atCenterOf(muzzle).add(forward.scale(.51D));
        return new CannonBallistics(true, "已识别炮口", 0D, 0D, origin.x, origin.y, origin.z, forward.x, forward.y, forward.z);
    }

}
