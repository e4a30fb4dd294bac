/*
 * Decides whether a contraption entity should use fallback rendering. That happens only while
 * DisplayRenderer reports rendering as engaged, and only when the contraption's class or one of
 * its superclasses has one of two fixed names.
 */
package dev.dratebex.client;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.world.entity.Entity;

/** 渲染接管时，Create 轴承装置与 Create Big Cannons 炮座装置走回退渲染。 */
public final class CannonRenderPolicy {
    public static boolean fallback(Entity entity) {
        // Outside engaged rendering the answer is always false.
        if (!DisplayRenderer.renderEngaged()) return false;
        if (!(entity instanceof AbstractContraptionEntity contraption)
                || contraption.getContraption() == null) return false;
        // 沿类层级向上匹配，子类同样命中。
        for (Class<?> cls = contraption.getContraption().getClass(); cls != null; cls = cls.getSuperclass()) {
            String name = cls.getName();
            if (name.equals("com.simibubi.create.content.contraptions.bearing.BearingContraption")
                    || name.equals("rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption"))
                return true;
        }
        return false;
    }
}
