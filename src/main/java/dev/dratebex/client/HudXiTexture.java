/*
 * Loads up to seven PNGs from the selected HUD pack into dynamic textures and draws them as
 * textured quads for the Xi HUD: a screen-layout sphere, curved band strips, rail markers, side
 * panels and door hatch panels. Each draw method first calls load, which re-registers the textures
 * only when the pack artwork revision changes, then returns early if its texture slot is empty or
 * the HUD texture shader is unavailable. It then sets the ArtworkSampler, TextureMode, Brightness,
 * Saturation and HudOpacity uniforms, builds one QUADS buffer of POSITION_TEX_COLOR vertices,
 * uploads and draws it in one call, and unbinds the vertex buffer in a finally block.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.dratebex.region.DoorHudGeometry;
import dev.dratebex.region.HudXi;
import dev.dratebex.region.HudXiBand;
import dev.dratebex.region.PartitionSurface;
import dev.dratebex.region.ScreenCoordinates;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.LoggerFactory;

/** Editable Xi HUD PNGs from the selected HUD pack, drawn on the HUD sphere, bands, markers, side panels and doors. */
final class HudXiTexture {
    /**
     * Artwork revision the textures in ids were loaded for; starting at Long.MIN_VALUE makes the
     * first load call read the PNGs unless the pack revision also equals that value.
     */
    private static long revision = Long.MIN_VALUE;
    /**
     * Registered texture ids by slot: 0 front, 1 hatch, 2 side, 3 front-lit, 4 marker, 5 band, 6
     * upper band, matching the file name table in load; a null slot makes its draw method return
     * without drawing.
     */
    private static final ResourceLocation[] ids = new ResourceLocation[7];

    /**
     * Reloads all slots when HudPacks.artworkRevision differs from the stored revision; the
     * revision is stored before reading, so a PNG that fails stays unloaded until the revision
     * changes again.
     */
    private static void load() {
        if (revision == HudPacks.artworkRevision) return;
        revision = HudPacks.artworkRevision;
        Minecraft minecraft = Minecraft.getInstance();
        for (int index = 0; index < ids.length; ++index) {
            // Releases the previous texture before the slot is cleared, so a reload does not keep
            // the old GPU textures registered.
            if (ids[index] != null) minecraft.getTextureManager().release(ids[index]);
            ids[index] = null;
            try {
                Path path = HudPacks.root().resolve(HudPacks.selected()).resolve(
                    new String[] {"front.png", "hatch.png", "side.png", "front-lit.png", "marker.png", "band.png", "upper-band.png"}[index]);
                // Slots 4 to 6 are optional and skipped quietly when the file is absent, while a
                // missing front, hatch, side or lit PNG throws inside artwork and is logged as a
                // warning.
                if (index >= 4 && !Files.exists(path)) continue;
                DynamicTexture texture = artwork(path);
                // The returned id, not the path, is what later lookups through getTexture use.
                ids[index] = minecraft.getTextureManager().register("omni_xi_" + index, texture);
            } catch (Exception exception) {
                // One bad PNG only leaves its own slot null; the loop goes on with the remaining
                // files.
                LoggerFactory.getLogger("DrateBex").warn("Cannot load editable Xi HUD PNG", exception);
            }
        }
    }

    /** The pack PNG at path as a texture, checked before its pixels are read. */
    static DynamicTexture artwork(Path path) throws java.io.IOException {
        // Rejects symbolic links and files over 8 MiB before any bytes are read into memory.
        if (Files.isSymbolicLink(path) || Files.size(path) > 8 * 1024 * 1024) throw new IllegalArgumentException("PNG 最大8MB，不能是链接");
        byte[] bytes = Files.readAllBytes(path);
        // 24 bytes cover the 8-byte PNG signature plus the IHDR length, type, width and height
        // fields read below.
        if (bytes.length < 24) throw new IllegalArgumentException("PNG 文件不完整");
        ByteBuffer header = ByteBuffer.wrap(bytes);
        // The first eight bytes must equal the standard PNG file signature.
        if (header.getLong() != 0x89504E470D0A1A0AL) throw new IllegalArgumentException("需要 PNG 图片");
        // Width and height are the big-endian IHDR fields at offsets 16 and 20, checked so an
        // oversized image is refused before NativeImage decodes it.
        int width = header.getInt(16), height = header.getInt(20);
        if (width < 1 || height < 1 || width > 4096 || height > 4096) throw new IllegalArgumentException("PNG 最大4096×4096");
        NativeImage image = NativeImage.read(new ByteArrayInputStream(bytes));
        DynamicTexture texture = new DynamicTexture(image);
        // Linear filtering without mipmaps.
        texture.setFilter(true, false);
        return texture;
    }

    /** Curved 224-tile band artwork on both sides of the Xi HUD. */
    static void bands(double radius, Quaterniond rotation, double yaw, Matrix4f modelView, Matrix4f projection, int brightness, double seconds) {
        // Packs with partial Xi bands skip this full 224-tile strip.
        if (HudPacks.current().partialXiBands) return;
        load();
        if (ids[5] == null) return;
        ShaderInstance shader = PartitionRenderer.hudTextureShader();
        if (shader == null) return;
        shader.setSampler("ArtworkSampler", Minecraft.getInstance().getTextureManager().getTexture(ids[5]).getId());
        // Mode 4 is shared with upperBands; each draw method selects its mode here before building
        // vertices.
        shader.safeGetUniform("TextureMode").set(4F);
        shader.safeGetUniform("Brightness").set(brightness / 100F);
        // A missing hudSaturation tag falls back to 75, giving 0.75 after the division.
        shader.safeGetUniform("Saturation").set((ServerRenderState.filter.contains("hudSaturation") ? ServerRenderState.filter.getInt("hudSaturation") : 75) / 100F);
        shader.safeGetUniform("HudOpacity").set(HudAppearance.opacity());
        // The band points are rotated by the heading first and then by the view rotation, so the
        // strip turns with the yaw.
        Quaterniond view = new Quaterniond(rotation).rotateY(-Math.toRadians(yaw));
        try (ByteBufferBuilder allocator = new ByteBufferBuilder(65536);
             VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) {
            BufferBuilder builder = new BufferBuilder(allocator, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // Builds 2 sides × 224 tiles × 4 corners = 1792 vertices.
            for (int side : new int[] {-1, 1})
                for (int tile = 0; tile < 224; ++tile) {
                    double animation = HudXiBand.tilePulse(seconds, tile);
                    // Each channel blends linearly from a base value at pulse 0 to full 255 at
                    // pulse 1, since the two factors sum to 1; red is round(255 × 0.1159) = 30 at
                    // pulse 0, green 43 and blue 52.
                    int red = (int) Math.round(255 * (0.11585365853658537 + 0.8841463414634146 * animation));
                    int green = (int) Math.round(255 * (0.16853932584269662 + 0.8314606741573034 * animation));
                    int blue = (int) Math.round(255 * (0.20218579234972678 + 0.7978142076502732 * animation));
                    for (int corner = 0; corner < 4; ++corner) {
                        // Corners run (0,0), (1,0), (1,1), (0,1) in u and v, the winding the QUADS
                        // mode expects for each tile.
                        double u = corner == 1 || corner == 2 ? 1D : 0D;
                        double v = corner < 2 ? 0D : 1D;
                        var point = HudXiBand.tileCorner(side, tile, corner);
                        var worldDirection = view.transform(new Vector3d(point.x(), point.y(), point.z()).mul(radius));
                        // Even tiles sample the left half of the PNG (u 0 to 0.5) and odd tiles
                        // the right half (u 0.5 to 1), so adjacent tiles alternate halves.
                        int tileX = tile & 1;
                        builder.addVertex((float) worldDirection.x, (float) worldDirection.y, (float) worldDirection.z)
                            .setUv((float) ((tileX + u) / 2D), (float) v)
                            .setColor(red, green, blue, (int) Math.round(220 + 35 * animation));
                    }
                }
            buffer.bind();
            // The whole strip is uploaded and drawn in one call; the buffer and allocator close
            // when the try block ends.
            buffer.upload(builder.buildOrThrow());
            buffer.drawWithShader(modelView, projection, shader);
        } finally {
            // Runs even if building or drawing throws, so no vertex buffer stays bound for later
            // rendering.
            VertexBuffer.unbind();
        }
    }

    /** Upper band strip; alternate tiles sample the mirrored half of the PNG. */
    static void upperBands(double radius, Quaterniond rotation, double yaw, Matrix4f modelView, Matrix4f projection, int brightness, double seconds) {
        // Unlike bands, this strip is drawn whatever the pack's partialXiBands setting.
        load();
        if (ids[6] == null) return;
        ShaderInstance shader = PartitionRenderer.hudTextureShader();
        if (shader == null) return;
        shader.setSampler("ArtworkSampler", Minecraft.getInstance().getTextureManager().getTexture(ids[6]).getId());
        shader.safeGetUniform("TextureMode").set(4F);
        shader.safeGetUniform("Brightness").set(brightness / 100F);
        shader.safeGetUniform("Saturation").set((ServerRenderState.filter.contains("hudSaturation") ? ServerRenderState.filter.getInt("hudSaturation") : 75) / 100F);
        shader.safeGetUniform("HudOpacity").set(HudAppearance.opacity());
        Quaterniond view = new Quaterniond(rotation).rotateY(-Math.toRadians(yaw));
        try (ByteBufferBuilder allocator = new ByteBufferBuilder(65536);
             VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) {
            BufferBuilder builder = new BufferBuilder(allocator, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // Builds 2 sides × 16 tiles × 4 corners = 128 vertices, with color and alpha pulsing
            // as in bands.
            for (int side : new int[] {-1, 1})
                for (int tile = 0; tile < 16; ++tile) {
                    double animation = HudXiBand.tilePulse(seconds, tile);
                    int red = (int) Math.round(255 * (0.11585365853658537 + 0.8841463414634146 * animation));
                    int green = (int) Math.round(255 * (0.16853932584269662 + 0.8314606741573034 * animation));
                    int blue = (int) Math.round(255 * (0.20218579234972678 + 0.7978142076502732 * animation));
                    for (int corner = 0; corner < 4; ++corner) {
                        double u = corner == 1 || corner == 2 ? 1D : 0D;
                        double v = corner < 2 ? 0D : 1D;
                        // The corner position comes from the u and v values directly rather than a
                        // corner index as in bands.
                        var point = HudXiBand.upperCorner(side, tile, u, v);
                        var worldDirection = view.transform(new Vector3d(point.x(), point.y(), point.z()).mul(radius));
                        // Even tiles take the right half (source 1, u 0.5 to 1) and odd tiles the
                        // left half, the reverse of the order in bands.
                        int source = 1 - tile % 2;
                        builder.addVertex((float) worldDirection.x, (float) worldDirection.y, (float) worldDirection.z)
                            .setUv((float) ((source + u) / 2D), (float) v)
                            .setColor(red, green, blue, (int) Math.round(220 + 35 * animation));
                    }
                }
            buffer.bind();
            buffer.upload(builder.buildOrThrow());
            buffer.drawWithShader(modelView, projection, shader);
        } finally {
            VertexBuffer.unbind();
        }
    }

    /** Two rail markers; the right one samples the PNG mirrored. */
    static void markers(double radius, Quaterniond rotation, double yaw, Matrix4f modelView, Matrix4f projection, int brightness, double seconds) {
        load();
        if (ids[4] == null) return;
        ShaderInstance shader = PartitionRenderer.hudTextureShader();
        if (shader == null) return;
        shader.setSampler("ArtworkSampler", Minecraft.getInstance().getTextureManager().getTexture(ids[4]).getId());
        // Mode 3 selects marker artwork in the shader.
        shader.safeGetUniform("TextureMode").set(3F);
        shader.safeGetUniform("Brightness").set(brightness / 100F);
        shader.safeGetUniform("Saturation").set((ServerRenderState.filter.contains("hudSaturation") ? ServerRenderState.filter.getInt("hudSaturation") : 75) / 100F);
        shader.safeGetUniform("HudOpacity").set(HudAppearance.opacity());
        try (ByteBufferBuilder allocator = new ByteBufferBuilder(4096);
             VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) {
            BufferBuilder builder = new BufferBuilder(allocator, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            for (int index : new int[] {-1, 1}) {
                // Index -1 gives the left marker and 1 the right one.
                var marker = HudXi.railMarker(seconds, index);
                for (int[] corner : new int[][] {{0, 0}, {1, 0}, {1, 1}, {0, 1}}) {
                    double u = corner[0], v = corner[1];
                    // Each marker is a 64 × 76 pixel quad centred on the marker position in 1920 ×
                    // 1080 screen coordinates.
                    double screenX = marker.x() + (u - .5D) * 64D;
                    double screenY = marker.y() + (v - .5D) * 76D;
                    // Projects from a screen centre of (960, 540) with a focal distance of 960
                    // pixels; a screen x of 1920 gives atan2(960, 960) = 45 degrees right of the
                    // heading.
                    double markerYaw = Math.atan2(screenX - 960D, 960D) + Math.toRadians(yaw);
                    double markerPitch = Math.atan2(540D - screenY, Math.hypot(screenX - 960D, 960D));
                    Vector3d worldDirection;
                    // Complete Xi packs place markers on the curved band surface instead, through
                    // the partial or full marker geometry depending on the pack.
                    if (HudPacks.current().completeXi) {
                        var curved = HudPacks.current().partialXiBands ? HudXiBand.partialMarkerPoint(index, seconds, u, v)
                            : HudXiBand.markerPoint(index, seconds, u, v);
                        worldDirection = new Quaterniond(rotation).rotateY(-Math.toRadians(yaw))
                            .transform(new Vector3d(curved.x(), curved.y(), curved.z()).mul(radius));
                    } else {
                        // Flat projection as in sphere: yaw 0 and pitch 0 point along negative z,
                        // and the heading is already added into markerYaw, so only rotation is
                        // applied here.
                        worldDirection = rotation.transform(new Vector3d(radius * Math.cos(markerPitch) * Math.sin(markerYaw),
                            radius * Math.sin(markerPitch), -radius * Math.cos(markerPitch) * Math.cos(markerYaw)));
                    }
                    builder.addVertex((float) worldDirection.x, (float) worldDirection.y, (float) worldDirection.z)
                        .setUv((float) (index > 0 ? 1D - u : u), (float) v).setColor(255, 255, 255,
                            Math.round(255 * (float) (HudPacks.current().completeXi && !HudPacks.current().partialXiBands ? 1D : marker.opacity())));
                }
            }
            buffer.bind();
            buffer.upload(builder.buildOrThrow());
            buffer.drawWithShader(modelView, projection, shader);
        } finally {
            VertexBuffer.unbind();
        }
    }

    /** Two side panels, left and right of the view, facing inward. */
    static void sides(double halfWidth, double height, double yaw, Quaterniond rotation, Matrix4f modelView, Matrix4f projection, int brightness) {
        load();
        if (ids[2] == null) return;
        ShaderInstance shader = PartitionRenderer.hudTextureShader();
        if (shader == null) return;
        shader.setSampler("ArtworkSampler", Minecraft.getInstance().getTextureManager().getTexture(ids[2]).getId());
        // Mode 2 selects side panel artwork in the shader.
        shader.safeGetUniform("TextureMode").set(2F);
        shader.safeGetUniform("Brightness").set(brightness / 100F);
        shader.safeGetUniform("Saturation").set((ServerRenderState.filter.contains("hudSaturation") ? ServerRenderState.filter.getInt("hudSaturation") : 75) / 100F);
        shader.safeGetUniform("HudOpacity").set(HudAppearance.opacity());
        try (ByteBufferBuilder allocator = new ByteBufferBuilder(4096);
             VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) {
            BufferBuilder builder = new BufferBuilder(allocator, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            for (int side : new int[] {-1, 1}) {
                // Each panel sits 90 degrees left or right of the heading, at distance halfWidth
                // from the eye.
                double panelYaw = Math.toRadians(yaw + side * 90D);
                Vector3d center = rotation.transform(new Vector3d(halfWidth * Math.sin(panelYaw), 0D,
                    -halfWidth * Math.cos(panelYaw)));
                // Turns the panel to face back toward the eye, then rolls it by the height
                // argument in degrees, with the roll direction mirrored between sides.
                Quaterniond world = new Quaterniond(rotation).rotateY(Math.PI - panelYaw).rotateZ(Math.toRadians(side * height));
                for (int[] corner : new int[][] {{0, 0}, {1, 0}, {1, 1}, {0, 1}}) {
                    double u = corner[0], v = corner[1];
                    // Square panel with edge 0.57 × halfWidth; y uses 0.5 − v so v 0 is the top
                    // edge.
                    Vector3d worldPoint = world.transform(new Vector3d((u - .5D) * halfWidth * .57D, (.5D - v) * halfWidth * .57D, 0)).add(center);
                    builder.addVertex((float) worldPoint.x, (float) worldPoint.y, (float) worldPoint.z)
                        .setUv((float) u, (float) v).setColor(255, 255, 255, 153);
                }
            }
            buffer.bind();
            buffer.upload(builder.buildOrThrow());
            buffer.drawWithShader(modelView, projection, shader);
        } finally {
            VertexBuffer.unbind();
        }
    }

    /** Door PNG on hatch panels that move with their body. */
    static void doors(Matrix4f modelView, Matrix4f projection, int brightness, float partialTick, Vec3 eye) {
        // Frames are fetched before load, so with no door frames no PNG is read at all.
        var frames = HudXiState.frames(partialTick);
        if (frames.isEmpty()) return;
        load();
        if (ids[1] == null) return;
        ShaderInstance shader = PartitionRenderer.hudTextureShader();
        if (shader == null) return;
        shader.setSampler("ArtworkSampler", Minecraft.getInstance().getTextureManager().getTexture(ids[1]).getId());
        // Mode 1 selects hatch artwork in the shader.
        shader.safeGetUniform("TextureMode").set(1F);
        shader.safeGetUniform("Brightness").set(brightness / 100F);
        var saved = ServerRenderState.filter;
        shader.safeGetUniform("Saturation").set((saved.contains("hudSaturation") ? saved.getInt("hudSaturation") : 75) / 100F);
        shader.safeGetUniform("HudOpacity").set(HudAppearance.opacity());
        try (ByteBufferBuilder allocator = new ByteBufferBuilder(65536);
             VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) {
            BufferBuilder builder = new BufferBuilder(allocator, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            int vertices = 0;
            for (var frame : frames) {
                var anchor = frame.anchor();
                var pose = anchor.body().pose(partialTick);
                // The eye is moved into the body's local frame so facing can be tested against the
                // block-aligned anchor.
                var local = ScreenCoordinates.localEye(pose, new Vector3d(eye.x, eye.y, eye.z));
                // Compares the local eye offset from the anchor block with the panel face and
                // plane to decide visibility.
                if (!PartitionSurface.frontFacing(anchor.face().get3DDataValue(), local.x - anchor.pos().getX(),
                    local.y - anchor.pos().getY(), local.z - anchor.pos().getZ(), anchor.plane())) continue; // skip panels facing away from the eye.
                for (int[] corner : new int[][] {{0, 0}, {1, 0}, {1, 1}, {0, 1}}) {
                    double u = corner[0], v = corner[1];
                    // The last argument is 1 for hatch anchors and 2 otherwise, passed through to
                    // the door geometry.
                    double[] oriented = DoorHudGeometry.point(anchor.face().get3DDataValue(),
                        u, v, anchor.plane(), anchor.hatch() ? 1D : 2D);
                    var world = pose.transformPosition(new Vector3d(anchor.pos().getX() + oriented[0],
                        anchor.pos().getY() + oriented[1], anchor.pos().getZ() + oriented[2])).sub(eye.x, eye.y, eye.z);
                    builder.addVertex((float) world.x, (float) world.y, (float) world.z).setUv((float) u, (float) v)
                        .setColor(255, 255, 255, Math.round(255 * frame.alpha()));
                }
                // Counts accepted panels, one quad each, rather than vertices.
                ++vertices;
            }
            // buildOrThrow fails when no vertex was added, so drawing stops here when every panel
            // was culled; the finally block still unbinds.
            if (vertices == 0) return;
            buffer.bind();
            buffer.upload(builder.buildOrThrow());
            buffer.drawWithShader(modelView, projection, shader);
        } finally {
            VertexBuffer.unbind();
        }
    }

    /**
     * Entry point for the main front artwork; it configures the shader and then delegates the
     * geometry to sphere.
     */
    static void render(double radius, Quaterniond rotation, double yaw, Matrix4f modelView, Matrix4f projection, int brightness, double seconds, double speed) {
        float opacity = HudAppearance.opacity();
        // A fully faded HUD skips loading and drawing.
        if (opacity < .001F) return;
        load();
        if (ids[0] == null) return;
        ShaderInstance shader = PartitionRenderer.hudTextureShader();
        if (shader == null) return;
        shader.setSampler("ArtworkSampler", Minecraft.getInstance().getTextureManager().getTexture(ids[0]).getId());
        shader.safeGetUniform("TextureMode").set(0F);
        // Seconds and Speed are set only for mode 0, the front artwork.
        shader.safeGetUniform("Seconds").set((float) seconds);
        shader.safeGetUniform("Speed").set((float) speed);
        // The lit sampler is bound only when front-lit.png loaded; otherwise the sampler keeps
        // whatever texture it last had.
        if (ids[3] != null) shader.setSampler("LitSampler", Minecraft.getInstance().getTextureManager().getTexture(ids[3]).getId());
        shader.safeGetUniform("Brightness").set(brightness / 100F);
        var tags = ServerRenderState.filter;
        shader.safeGetUniform("Saturation").set((tags.contains("hudSaturation") ? tags.getInt("hudSaturation") : 75) / 100F);
        shader.safeGetUniform("HudOpacity").set(opacity);
        sphere(radius, rotation, yaw, modelView, projection, shader);
    }

    /** Draws the 1920×1080 layout projected onto the sphere, turned with the heading. */
    static void sphere(double radius, Quaterniond rotation, double yaw, Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        // A 32 × 18 grid gives 576 quads and 2304 vertices, fine enough that the curved projection
        // looks smooth.
        int columns = 32, rows = 18;
        try (ByteBufferBuilder allocator = new ByteBufferBuilder(262144);
             VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) {
            BufferBuilder builder = new BufferBuilder(allocator, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            for (int row = 0; row < rows; ++row)
                for (int column = 0; column < columns; ++column) for (int[] vertex : new int[][] {{0, 0}, {1, 0}, {1, 1}, {0, 1}}) {
                    double u = (column + vertex[0]) / (double) columns;
                    double v = (row + vertex[1]) / (double) rows;
                    // Maps u and v to screen pixels with the origin at the centre and y up: u 0
                    // gives x −960, v 0 gives y 540.
                    double x = u * 1920D - 960D;
                    double y = 540D - v * 1080D;
                    // At the left edge markerYaw is yaw − 45 degrees; at the top centre the pitch
                    // is atan2(540, 960), about 29.4 degrees.
                    double markerYaw = Math.atan2(x, 960D) + Math.toRadians(yaw);
                    double pitch = Math.atan2(y, Math.hypot(x, 960D));
                    // Converts yaw and pitch to a point on the sphere of the given radius, with
                    // yaw 0 and pitch 0 along negative z, then applies the view rotation.
                    Vector3d world = rotation.transform(new Vector3d(radius * Math.cos(pitch) * Math.sin(markerYaw),
                        radius * Math.sin(pitch), -radius * Math.cos(pitch) * Math.cos(markerYaw)));
                    // Vertex color is plain white and opaque, so brightness, saturation and
                    // opacity come only from the shader uniforms.
                    builder.addVertex((float) world.x, (float) world.y, (float) world.z).setUv((float) u, (float) v).setColor(255, 255, 255, 255);
                }
            buffer.bind();
            buffer.upload(builder.buildOrThrow());
            // The whole grid is drawn in one call.
            buffer.drawWithShader(modelView, projection, shader);
        } finally {
            // Unbinds even when an exception is thrown, so later draws start with no vertex buffer
            // bound.
            VertexBuffer.unbind();
        }
    }
}
