/*
 * Reads the HUD look from ServerRenderState.filter and keeps an auto-brightness gain. Opacity
 * defaults to 100, saturation to 75 (clamped to 0–150), and auto brightness is on when its key is
 * absent. tick samples light at the eye when the level changes, when time runs backward, every 10
 * game ticks, or after the eye moves more than 8 blocks (squared distance above 64). brightness
 * applies the gain only while auto brightness is on.
 */
package dev.dratebex.client;

import dev.dratebex.region.HudAdaptation;
import dev.dratebex.region.HudLight;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LightLayer;

import org.joml.Vector3d;

/**
 * HUD 视觉参数的客户端统一入口。
 */
final class HudAppearance {
    private static ClientLevel level;
    private static long last = Long.MIN_VALUE;
    private static long sampled = Long.MIN_VALUE;
    private static double gain = 1;
    private static double target = 1;
    private static BlockPos position;

    static float opacity() {
        CompoundTag filter = ServerRenderState.filter;
        return HudAdaptation.opacity(filter.contains("hudOpacity")
                ? filter.getInt("hudOpacity") : 100);
    }

    /** HUD 矢量颜色：先应用外观饱和度，再叠加光照。 */
    static int color(int color, int diagnosticLight) {
        CompoundTag filter = ServerRenderState.filter;
        int saturation = filter.contains("hudSaturation")
                ? Math.clamp(filter.getInt("hudSaturation"), 0, 150) : 75;
        return HudLight.color(HudLight.saturate(color, saturation), diagnosticLight);
    }

    static int coverage(int color) {
        return HudLight.coverage(color, opacity());
    }

    static boolean automatic() {
        CompoundTag filter = ServerRenderState.filter;
        return !filter.contains("hudAutoBrightness")
                || filter.getBoolean("hudAutoBrightness");
    }

    static int brightness(int color) {
        return HudAdaptation.brightness(color, automatic() ? gain : 1);
    }

    static void clear() {
        level = null;
        last = sampled = Long.MIN_VALUE;
        position = null;
        gain = target = 1;
    }

    static void tick(ClientLevel current, Vector3d eye) {
        if (current == null || eye == null) {
            clear();
            return;
        }
        long time = current.getGameTime();
        // A new level, a first run or time running backward counts as a change, which forces a
        // fresh sample.
        boolean changed = current != level || last == Long.MIN_VALUE || time < last;
        if (!changed && time == last) {
            return;
        }
        // The Y value is clamped into the build range, so the light lookup always reads a valid
        // block position.
        BlockPos sampledEye = BlockPos.containing(eye.x(), Math.clamp(eye.y(), current.getMinBuildHeight(),
                current.getMaxBuildHeight() - 1), eye.z());
        if (changed || sampled == Long.MIN_VALUE || time - sampled >= 10
                || position == null || position.distSqr(sampledEye) > 64) {
            if (current.hasChunkAt(sampledEye)) {
                target = HudAdaptation.lightFactor(current.getBrightness(LightLayer.SKY, sampledEye),
                        current.getBrightness(LightLayer.BLOCK, sampledEye), current.getSkyDarken());
            } else {
                // In an unloaded chunk the time of day stands in for light; dimensions without
                // skylight use a fixed 0.25.
                target = current.dimensionType().hasSkyLight()
                        ? HudAdaptation.dayFactor(current.getDayTime()) : 0.25;
            }
            sampled = time;
            position = sampledEye;
        }
        // On a change the gain jumps to the target; otherwise it is smoothed over the elapsed time
        // in seconds, for example 10 ticks gives 0.5.
        gain = changed ? target : HudAdaptation.smooth(gain, target, (time - last) / 20.0);
        level = current;
        last = time;
    }
}
