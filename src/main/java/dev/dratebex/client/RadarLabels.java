/*
 * Draws radar contact names as camera-facing quads beside each contact's marker. Each distinct
 * name is drawn once with AWT into a registered dynamic texture. draw rebuilds the cache and font
 * whenever the client level or the HUD artwork revision changes, and sets the shader uniforms
 * once. It then uploads and draws one quad per label in a short-lived vertex buffer. sprite fills
 * the cache on a miss and releases the least recently used texture once more than 128 names are
 * held.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.dratebex.region.RadarMarkerSize;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

/** Draws radar contact names as textured quads, caching one texture per name. */
final class RadarLabels {
    /**
     * The position anchors the quad, and its length is the distance that sizes the marker.
     */
    record Label(String text, Vec3 position) {
    }

    private record Sprite(ResourceLocation id, int width, int height) {
    }

    /**
     * Access order is on, so each get moves the entry to the end and the first entry is always the
     * least recently used.
     */
    private static final LinkedHashMap<String, Sprite> cache = new LinkedHashMap<>(32, 0.75f, true);
    /**
     * These are the level and the artwork revision the cache was built for; a change in either
     * makes draw call reset.
     */
    private static long revision = Long.MIN_VALUE;
    private static Object world;
    private static Font font;

    /**
     * Every cached texture is released before clearing so none stays registered. The font falls
     * back to a built-in monospaced bold italic face at 24 points. A pack font replaces it only if
     * it is a regular, non-symlink file under 8 MiB; otherwise the failure is logged and the
     * fallback is kept.
     */
    private static void reset() {
        Minecraft minecraft = Minecraft.getInstance();
        for (Sprite sprite : cache.values())
            minecraft.getTextureManager().release(sprite.id());
        cache.clear();
        font = new Font(Font.MONOSPACED, Font.BOLD | Font.ITALIC, 24);
        try {
            Path path = HudPacks.root().resolve(HudPacks.selected()).resolve("radar-font.ttf");
            if (Files.isRegularFile(path) && !Files.isSymbolicLink(path) && Files.size(path) < 8_388_608L)
                try (var input = Files.newInputStream(path)) {
                    font = Font.createFont(Font.TRUETYPE_FONT, input).deriveFont(Font.ITALIC, 24f);
                }
        } catch (Exception error) {
            LoggerFactory.getLogger("DrateBex")
                    .warn("Cannot load radar label font, using built-in italic", error);
        }
    }

    /**
     * Returns null on any failure, and draw then skips that label.
     */
    private static Sprite sprite(String text) {
        Sprite found = cache.get(text);
        if (found != null)
            return found;
        try {
            Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
            probe.setFont(font);
            var metrics = probe.getFontMetrics();
            // A 1x1 probe image is used only to measure the text. Width is the text width plus 8
            // px, clamped to 8..1536, so measured 100 px gives 108. Height is the font height plus
            // 6 px.
            int width = Math.min(1536, Math.max(8, metrics.stringWidth(text) + 8));
            int height = metrics.getHeight() + 6;
            probe.dispose();
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                    RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            graphics.setFont(font);
            // A dark, translucent copy is drawn one pixel right and down, under the main colour,
            // as a drop shadow.
            graphics.setColor(new Color(9, 14, 24, 210));
            graphics.drawString(text, 5, metrics.getAscent() + 4);
            graphics.setColor(new Color(182, 125, 142));
            graphics.drawString(text, 4, metrics.getAscent() + 3);
            graphics.dispose();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The image is encoded to PNG and decoded again with NativeImage.read to get a
            // NativeImage for DynamicTexture.
            ImageIO.write(image, "png", output);
            DynamicTexture texture = new DynamicTexture(NativeImage.read(new ByteArrayInputStream(output.toByteArray())));
            // Linear filtering without mipmaps.
            texture.setFilter(true, false);
            ResourceLocation id = Minecraft.getInstance().getTextureManager()
                    .register("omni_radar_name", texture);
            Sprite sprite = new Sprite(id, width, height);
            cache.put(text, sprite);
            // Only one entry is evicted per insert, so the cache never holds more than 128 sprites
            // after a miss.
            if (cache.size() > 128) {
                var iterator = cache.entrySet().iterator();
                var evicted = iterator.next();
                Minecraft.getInstance().getTextureManager().release(evicted.getValue().id());
                iterator.remove();
            }
            return sprite;
        } catch (Exception ignored) {
            return null;
        }
    }

    static void draw(List<Label> labels, Vector3f right, Vector3f viewUp,
                     Matrix4f modelView, Matrix4f projection, int brightness, float opacity) {
        Minecraft minecraft = Minecraft.getInstance();
        // The checks run before the empty-list return, so a level or pack change releases the
        // textures even when no labels are drawn.
        if (world != minecraft.level || revision != HudPacks.artworkRevision) {
            world = minecraft.level;
            revision = HudPacks.artworkRevision;
            reset();
        }
        if (labels.isEmpty())
            return;
        ShaderInstance shader = PartitionRenderer.hudTextureShader();
        if (shader == null)
            return;
        shader.safeGetUniform("TextureMode").set(1f);
        // brightness is a percentage, so 100 maps to 1.0. The overall HUD opacity is multiplied by
        // the per-call opacity.
        shader.safeGetUniform("Brightness").set(brightness / 100f);
        shader.safeGetUniform("Saturation").set(1f);
        shader.safeGetUniform("HudOpacity").set(HudAppearance.opacity() * opacity);
        for (Label label : labels) {
            Sprite sprite = sprite(label.text());
            if (sprite == null)
                continue;
            // halfHeight is the marker radius at this distance and scale. The text band is a
            // quarter of that radius tall and keeps the sprite's aspect ratio. It starts 0.48
            // radius to the right and 0.93 radius below the contact. For radius 1.0 and a 108x34
            // sprite, the quad spans 0.48..1.27 to the right and 0.93..1.18 down.
            double halfHeight = RadarMarkerSize.radius(label.position().length(), HudPacks.radar().markerScale);
            double margin = halfHeight * 0.25;
            double indicatorLeft = halfHeight * 0.48;
            double halfWidth = margin * sprite.width() / sprite.height();
            double below = halfHeight * 0.93;
            shader.setSampler("ArtworkSampler", minecraft.getTextureManager()
                    .getTexture(sprite.id()).getId());
            // Each label gets its own byte buffer and vertex buffer, closed after its draw. The
            // finally block unbinds even if building or drawing throws.
            try (var buffer = new ByteBufferBuilder(256);
                 var vertexBuffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) {
                var eye = new BufferBuilder(buffer,
                        VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                // u runs along right and v runs downward along viewUp, so texture row 0 sits at
                // the top edge of the quad.
                for (float[] corner : new float[][]{{0, 0}, {0, 1}, {1, 1}, {1, 0}}) {
                    var offset = new Vector3f(right).mul((float) (indicatorLeft + halfWidth * corner[0]))
                            .fma((float) (-below - margin * corner[1]), viewUp);
                    eye.addVertex((float) label.position().x + offset.x,
                            (float) label.position().y + offset.y,
                            (float) label.position().z + offset.z)
                            .setUv(corner[0], corner[1]).setColor(255, 255, 255, 255);
                }
                vertexBuffer.bind();
                vertexBuffer.upload(eye.buildOrThrow());
                vertexBuffer.drawWithShader(modelView, projection, shader);
            } finally {
                VertexBuffer.unbind();
            }
        }
    }
}
