// Stand-in for Minecraft's ServerPlayer (not served here): only what the mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

/** A player on the server: knows its server and its level. */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private final GameProfile gameProfile;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level);
        this.server = server;
        this.gameProfile = profile;
        setUUID(profile.getId());
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public boolean hasPermissions(int level) {
        return server.getProfilePermissions(getGameProfile()) >= level;
    }
}
