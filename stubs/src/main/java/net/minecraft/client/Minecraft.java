// Stand-in for Minecraft's Minecraft (not served here): only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import java.io.File;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

/**
 * The in-process client: its level, player, screen, window, font, options and camera entity.
 * The session (StandInGame) sets level, player and gameMode.
 */
public class Minecraft {
    /**
     * Fixed to false here, where the game sets it from the operating system.
     */
    public static final boolean ON_OSX = false;
    private static final Minecraft INSTANCE = new Minecraft();

    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public HitResult hitResult;
    public MultiPlayerGameMode gameMode;
    public final Options options = new Options();
    public final Font font = new Font();
    public final File gameDirectory = new File(System.getProperty("standin.gameDir", "run"));
    public final MouseHandler mouseHandler = new MouseHandler();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final LevelRenderer levelRenderer = new LevelRenderer();
    private final Window window = new Window(854, 480);
    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ModelManager modelManager = new ModelManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final SoundManager soundManager = new SoundManager();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockColors blockColors = new BlockColors();
    private final RenderTarget mainRenderTarget = new TextureTarget(854, 480, true, ON_OSX);
    /**
     * Every partial-tick query returns 1.0 here, whatever its argument; the game's timer reports
     * how far into the current tick the frame is.
     */
    private final DeltaTracker timer = runsNormally -> 1.0F;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Closes the current screen and opens the given one (null: none), running its init with the window size. */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /**
     * Always the player here; the game returns its own camera entity, which can be another entity
     * while spectating.
     */
    public Entity getCameraEntity() {
        return player;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    /**
     * Always true here; the game reports whether its window has focus.
     */
    public boolean isWindowActive() {
        return true;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }
}
