// Stand-in for Sable's ClientSubLevelContainer (not served here): only what the mod calls.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.level.Level;

public class ClientSubLevelContainer extends SubLevelContainer {
    ClientSubLevelContainer(final Level level) {
        super(level);
    }

    @Override
    public void add(final SubLevel subLevel) {
        if (!(subLevel instanceof ClientSubLevel)) throw new IllegalArgumentException("expected a ClientSubLevel");
        super.add(subLevel);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ClientSubLevel> getAllSubLevels() {
        return (List<ClientSubLevel>) super.getAllSubLevels();
    }

    @Override
    public ClientSubLevel getSubLevel(final UUID id) {
        return (ClientSubLevel) super.getSubLevel(id);
    }
}
