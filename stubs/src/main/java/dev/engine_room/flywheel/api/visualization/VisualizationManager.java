// Stand-in for Flywheel's VisualizationManager (not served here): only what the mod calls.
package dev.engine_room.flywheel.api.visualization;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface VisualizationManager {
    /** No Flywheel backend runs here, so no level has a manager. */
    static VisualizationManager get(LevelAccessor level) {
        return null;
    }

    VisualManager<BlockEntity> blockEntities();

    VisualManager<Entity> entities();
}
