// Stand-in for NeoForge's ModConfig (not served here): only what the mod calls.
package net.neoforged.fml.config;

import java.nio.file.Path;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

/** A registered config: its spec is loaded from (and saved to) {@code <modid>-<type>.toml} in a folder. */
public class ModConfig {
    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container) {
        this.type = type;
        this.spec = spec;
        this.container = container;
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return container.getModId() + "-" + type.name().toLowerCase() + ".toml";
    }

    public void load(Path folder) {
        spec.load(folder.resolve(getFileName()));
    }

    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP
    }
}
