// Stand-in for Sable's ClientSubLevel (not served here): only what the mod calls.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;

/** A sub-level as the client sees it: besides the logical pose, the interpolated pose it is drawn at. */
public class ClientSubLevel extends SubLevel {
    private final Pose3d renderPose;
    private final SubLevelRenderData renderData = new SubLevelRenderData();

    public ClientSubLevel(final ClientLevel level, final UUID uniqueId, final ChunkPos plotOrigin, final int plotChunks) {
        super(level, uniqueId, plotOrigin, plotChunks);
        this.renderPose = new Pose3d(this.logicalPose());
    }

    @Override
    public ClientLevel getLevel() {
        return (ClientLevel) super.getLevel();
    }

    public Pose3d renderPose() {
        return this.renderPose;
    }

    public SubLevelRenderData getRenderData() {
        return this.renderData;
    }
}
