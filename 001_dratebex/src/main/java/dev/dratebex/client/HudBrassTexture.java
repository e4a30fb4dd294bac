package dev.dratebex.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.LoggerFactory;

/** The Brass pack's editable ornament.png, drawn over the HUD sphere like the Xi front artwork. */
final class HudBrassTexture {
    /** Starts at Long.MIN_VALUE so the first render always reads the pack once. */
    private static long revision = Long.MIN_VALUE;
    private static ResourceLocation id;

    /**
     * Reloads the PNG only when the artwork revision changes. The old texture is released first,
     * so a file that fails to load leaves no artwork rather than stale artwork.
     */
    private static void load() {
        if (revision == HudPacks.artworkRevision) return;
        revision = HudPacks.artworkRevision;
        Minecraft minecraft = Minecraft.getInstance();
        if (id != null) minecraft.getTextureManager().release(id);
        id = null;
        try {
            Path path = HudPacks.root().resolve(HudPacks.selected()).resolve("ornament.png");
            // The same checks as the Xi artwork: no links, at most 8 MB, a PNG of at most
            // 4096×4096, read from its IHDR before any pixel memory is allocated.
            if (Files.isSymbolicLink(path) || Files.size(path) > 8 * 1024 * 1024) throw new IllegalArgumentException("PNG 最大8MB，不能是链接");
            byte[] bytes = Files.readAllBytes(path);
            if (bytes.length < 24) throw new IllegalArgumentException("PNG 文件不完整");
            ByteBuffer header = ByteBuffer.wrap(bytes);
            if (header.getLong() != 0x89504E470D0A1A0AL) throw new IllegalArgumentException("需要 PNG 图片");
            int width = header.getInt(16), height = header.getInt(20);
            if (width < 1 || height < 1 || width > 4096 || height > 4096) throw new IllegalArgumentException("PNG 最大4096×4096");
            DynamicTexture texture = new DynamicTexture(NativeImage.read(new ByteArrayInputStream(bytes)));
            texture.setFilter(true, false);
            id = minecraft.getTextureManager().register("omni_brass_ornament", texture);
        } catch (Exception exception) {
            LoggerFactory.getLogger("DrateBex").warn("Cannot load editable Brass HUD PNG", exception);
        }
    }

    /** The ornament spans the 1920×1080 layout projected onto the sphere, turned with the heading. */
    static void render(double radius, Quaterniond rotation, double yaw, Matrix4f modelView, Matrix4f projection, int brightness) {
        float opacity = HudAppearance.opacity();
        if (opacity < .001F) return;
        load();
        if (id == null) return;
        ShaderInstance shader = PartitionRenderer.hudTextureShader();
        if (shader == null) return;
        shader.setSampler("ArtworkSampler", Minecraft.getInstance().getTextureManager().getTexture(id).getId());
        // Mode 2 samples the artwork as it is, as for the Xi side panels.
        shader.safeGetUniform("TextureMode").set(2F);
        shader.safeGetUniform("Brightness").set(brightness / 100F);
        var tags = ServerRenderState.filter;
        shader.safeGetUniform("Saturation").set((tags.contains("hudSaturation") ? tags.getInt("hudSaturation") : 75) / 100F);
        shader.safeGetUniform("HudOpacity").set(opacity);
        int columns = 32, rows = 18;
        try (ByteBufferBuilder allocator = new ByteBufferBuilder(262144);
             VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) {
            BufferBuilder builder = new BufferBuilder(allocator, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            for (int row = 0; row < rows; ++row)
                for (int column = 0; column < columns; ++column) for (int[] vertex : new int[][] {{0, 0}, {1, 0}, {1, 1}, {0, 1}}) {
                    double u = (column + vertex[0]) / (double) columns;
                    double v = (row + vertex[1]) / (double) rows;
                    double x = u * 1920D - 960D;
                    double y = 540D - v * 1080D;
                    double markerYaw = Math.atan2(x, 960D) + Math.toRadians(yaw);
                    double pitch = Math.atan2(y, Math.hypot(x, 960D));
                    Vector3d world = rotation.transform(new Vector3d(radius * Math.cos(pitch) * Math.sin(markerYaw),
                        radius * Math.sin(pitch), -radius * Math.cos(pitch) * Math.cos(markerYaw)));
                    builder.addVertex((float) world.x, (float) world.y, (float) world.z).setUv((float) u, (float) v).setColor(255, 255, 255, 255);
                }
            buffer.bind();
            buffer.upload(builder.buildOrThrow());
            buffer.drawWithShader(modelView, projection, shader);
        } finally {
            VertexBuffer.unbind();
        }
    }
}
