// Stand-in for Sable's ServerSubLevelContainer (not served here): only what the mod calls.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public class ServerSubLevelContainer extends SubLevelContainer {
    ServerSubLevelContainer(final ServerLevel level) {
        super(level);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    @Override
    public void add(final SubLevel subLevel) {
        if (!(subLevel instanceof ServerSubLevel)) throw new IllegalArgumentException("expected a ServerSubLevel");
        super.add(subLevel);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerSubLevel> getAllSubLevels() {
        return (List<ServerSubLevel>) super.getAllSubLevels();
    }

    @Override
    public ServerSubLevel getSubLevel(final UUID id) {
        return (ServerSubLevel) super.getSubLevel(id);
    }
}
