/*
 * Receives radar state packets from the cabin and keeps the latest contacts and lock target in
 * static fields. After the level is drawn each frame, it draws contact markers, lock brackets,
 * name labels and off-screen arrows as one camera-relative quad mesh. receive() replaces the
 * contact map as a whole, but keeps each contact's motion, arrow and lock-follow objects when the
 * packet comes from the same cabin and world, so their smoothing continues. running(), linked()
 * and locked() test how fresh the last packet is in game ticks, and render() checks the same
 * freshness before drawing. Use-key presses arrive both as raw mouse-button events and as
 * interaction-key events; each goes through requestLock(), which may consume the press and send a
 * throttled aim packet.
 */
package dev.dratebex.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.dratebex.CabinPackets;
import dev.dratebex.CabinSettings;
import dev.dratebex.DrateBex;
import dev.dratebex.RadarHooks;
import dev.dratebex.region.GazeRingProjection;
import dev.dratebex.region.HudFade;
import dev.dratebex.region.RadarArrowFlow;
import dev.dratebex.region.RadarArrowMath;
import dev.dratebex.region.RadarContactMotion;
import dev.dratebex.region.RadarDetail;
import dev.dratebex.region.RadarLockFollow;
import dev.dratebex.region.RadarMarkerSize;
import dev.dratebex.region.RadarOverlap;
import dev.dratebex.region.RadarSelfFilter;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

/**
 * Client-side radar overlay: contact markers, lock brackets and off-screen
 * arrows drawn over the world while the cabin's radar link is live, plus the
 * use-key handling that requests a radar lock.
 */
@EventBusSubscriber(modid = "omni_display", value = Dist.CLIENT)
public final class RadarOverlay {
	/**
	 * Per-contact state rebuilt on every packet; motion, arrow and lock are reused from the
	 * previous packet on the same track, so interpolation and smoothing carry over instead of
	 * restarting.
	 */
	private record Contact(RadarContactMotion motion, int color, String category, RadarArrowMath arrow,
			boolean vehicle, String name, boolean identified, int detail, RadarLockFollow lock) {
	}

	/**
	 * Replaced as a whole by each receive() with an immutable copy, so render() and plot() always
	 * iterate a complete snapshot.
	 */
	private static Map<String, Contact> contacts = Map.of();
	/**
	 * Render time of the last frame that actually drew; receive() uses it so new samples on the
	 * same track are never stamped earlier than a time already shown.
	 */
	private static double lastRenderTime;

	// The structures reachable from the owning cabin and the radar ids they
	// map to; contacts among them are not drawn.
	private static Set<ClientSubLevel> selfFamily = Set.of();
	private static Set<String> selfIds = Set.of();

	/**
	 * Recomputes the id set only when the reachable structure set differs from the cached one, so
	 * most frames return the cached ids without mapping again.
	 */
	private static Set<String> ownStructures() {
		var family = Attachments.reachable(DisplayRenderer.owner());
		if (!family.equals(selfFamily)) {
			selfFamily = family;
			selfIds = RadarSelfFilter.ids(
					family.stream().map(s -> s.getUniqueId()).toList());
		}
		return selfIds;
	}

	/**
	 * Shared smoothing state for a lock target that is not among the contacts; one instance serves
	 * whichever such target is current.
	 */
	private static final RadarArrowMath fallbackArrow = new RadarArrowMath();
	private static final RadarLockFollow fallbackLock = new RadarLockFollow();
	/**
	 * Both flags come straight from the last packet and are only trusted together with the
	 * freshness checks on received.
	 */
	private static boolean networkLinked;
	private static boolean networkRunning;
	private static long acquired;
	private static UUID cabin;
	/**
	 * Id of the lock target from the last packet; it is empty when the packet had no "id", and
	 * contact ids are never empty, so an empty value matches no contact.
	 */
	private static String targetId = "";
	/**
	 * Latest and prior lock-target positions; the fallback drawing blends from previous to target
	 * over the four ticks after receipt.
	 */
	private static Vec3 target;
	private static Vec3 previous;
	/**
	 * Game time of the last packet; running() accepts packets up to 12 ticks old, while linked()
	 * and render() accept up to 20.
	 */
	private static long received;
	private static ClientLevel world;
	/**
	 * System.nanoTime() of the last aim packet sent, used to throttle requestLock().
	 */
	private static long lastAimNanos;

	/** Applies one radar state packet from the cabin. */
	public static void receive(final CabinPackets.Data packet) {
		var minecraft = Minecraft.getInstance();
		var tag = packet.tag();
		// With no client level the packet is dropped and all state stays as it was.
		if (minecraft.level == null)
			return;
		var id = tag.getString("id");
		// The target position exists only when the tag has an "id" key; otherwise it is null and
		// the fallback target is not drawn.
		var contact = tag.contains("id")
				? new Vec3(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"))
				: null;
		// The same track needs both the same ClientLevel instance and the same cabin UUID;
		// otherwise every contact starts fresh smoothing state.
		var sameTrack = world == minecraft.level && tag.hasUUID("cabin") && tag.getUUID("cabin").equals(cabin);
		// On the same track the sample time is the later of game time and last render time, e.g.
		// game time 100 and last render 100.6 give 100.6, so motion never steps back in time.
		var now = Math.max(minecraft.level.getGameTime(), sameTrack ? lastRenderTime : minecraft.level.getGameTime());
		var next = new LinkedHashMap<String, Contact>();
		// Colours are cached per category plus friendly flag for this packet only; the key is
		// plain concatenation, e.g. "air" and true give "airtrue".
		var contactColors = new HashMap<String, Integer>();
		for (var node : tag.getList("contacts", Tag.TAG_COMPOUND)) {
			var row = (CompoundTag) node;
			var contactId = row.getString("id");
			var category = row.getString("category");
			var x = row.getDouble("x");
			var y = row.getDouble("y");
			var z = row.getDouble("z");
			// Rows with an empty id or a non-finite coordinate are skipped, so they never reach
			// the motion objects.
			if (contactId.isEmpty() || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
				continue;
			// An existing contact's motion object is updated in place with the new fix; a new
			// contact starts its motion at this fix and time.
			var prior = sameTrack ? contacts.get(contactId) : null;
			var motion = prior == null ? new RadarContactMotion(x, y, z, now) : prior.motion();
			if (prior != null)
				motion.update(x, y, z, now);
			var friendly = row.getBoolean("friendly");
			var color = contactColors.computeIfAbsent(category + friendly,
					key -> RadarContactColors.color(category, friendly));
			// A contact counts as identified if the packet says so or its name passes
			// RadarOverlap.named; detail is clamped to 0..2 (e.g. 5 becomes 2); the lock follower
			// is kept only when the contact is still the target, since targetId here still holds
			// the previous packet's id.
			next.put(contactId, new Contact(motion, color, category,
					prior == null ? new RadarArrowMath() : prior.arrow(),
					row.getBoolean("vehicle"), row.getString("name"),
					row.getBoolean("identified") || RadarOverlap.named(row.getString("name")),
					Math.clamp(row.getInt("detail"), 0, 2),
					prior != null && contactId.equals(targetId) ? prior.lock() : new RadarLockFollow()));
		}
		contacts = Map.copyOf(next);
		// Acquisition time restarts whenever the track changes or the target id differs from the
		// previous one.
		if (!sameTrack || !id.equals(targetId))
			acquired = minecraft.level.getGameTime();
		networkLinked = tag.getBoolean("linked");
		networkRunning = tag.getBoolean("running");
		// Previous keeps the old target only for the same world and target id; otherwise it equals
		// the new position, so the fallback blend starts without a jump.
		previous = world == minecraft.level && target != null && id.equals(targetId) ? target : contact;
		target = contact;
		targetId = id;
		world = minecraft.level;
		received = world.getGameTime();
		cabin = tag.getUUID("cabin");
	}

	/**
	 * Needs the selected cabin to match the packet's cabin, both network flags set, and a packet
	 * no more than 12 ticks old.
	 */
	public static boolean running() {
		var minecraft = Minecraft.getInstance();
		var entry = DisplayRenderer.settings();
		return minecraft.level != null && world == minecraft.level && entry != null && entry.id != null
				&& entry.id.equals(cabin) && networkLinked && networkRunning
				&& minecraft.level.getGameTime() - received <= 12;
	}

	/** One radar plot: a contact in world space, its category colour, whether it is the engaged target. */
	public record PlotPoint(String id, Vec3 position, int color, boolean selected) {}

	/**
	 * Latest radar plots sampled at the given time, with the cabin's own
	 * structures filtered out the same way the rendered pass does.
	 */
	public static List<PlotPoint> plot(double time) {
		// When the link is not running an empty immutable list is returned; otherwise a new
		// mutable list with each contact's motion sampled at the given time.
		if (!running())
			return List.of();
		var self = ownStructures();
		var points = new ArrayList<PlotPoint>();
		for (var contact : contacts.entrySet())
			if (!RadarSelfFilter.hidden(contact.getKey(), self)) {
				var motion = contact.getValue().motion().sample(time);
				points.add(new PlotPoint(contact.getKey(),
						new Vec3(motion.x(), motion.y(), motion.z()), contact.getValue().color(),
						contact.getKey().equals(targetId)));
			}
		return points;
	}

	/**
	 * Runs at highest priority and also on events already cancelled; it acts only when the use key
	 * is bound to a mouse button and the button is pressed, and cancels the event only when a lock
	 * request was taken.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void mouse(final InputEvent.MouseButton.Pre event) {
		var key = Minecraft.getInstance().options.keyUse.getKey();
		if (key.getType() == InputConstants.Type.MOUSE && event.getButton() == key.getValue()
				&& event.getAction() == InputConstants.PRESS) {
			if (requestLock())
				event.setCanceled(true);
			return;
		}
	}

	/**
	 * The same lock path for the main-hand use interaction; a taken request also suppresses the
	 * hand swing.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
	public static void input(final InputEvent.InteractionKeyMappingTriggered event) {
		if (event.isUseItem() && event.getHand() == InteractionHand.MAIN_HAND && requestLock()) {
			event.setCanceled(true);
			event.setSwingHand(false);
		}
	}

	/**
	 * True when the crosshair is on a block the display keeps that is neither a screen nor a panel
	 * screen, or on an entity other than the player that one of the display bodies retains; such
	 * clicks are left to normal interaction instead of becoming lock requests.
	 */
	private static boolean interiorInteraction() {
		var minecraft = Minecraft.getInstance();
		if (minecraft.level == null)
			return false;
		if (minecraft.hitResult instanceof BlockHitResult block && block.getType() == HitResult.Type.BLOCK) {
			var position = block.getBlockPos();
			var state = minecraft.level.getBlockState(position);
			return DisplayRenderer.keeps(position) && !DrateBex.isScreen(state)
					&& !DisplayRenderer.panelScreen(position);
		}
		if (minecraft.hitResult instanceof EntityHitResult entity) {
			var hit = entity.getEntity();
			if (hit.isRemoved() || hit == minecraft.player)
				return false;
			for (var body : DisplayRenderer.bodies())
				if (DisplayRenderer.retainsEntity(hit, body.sub()))
					return true;
		}
		return false;
	}

	/**
	 * Returns false, leaving the input to normal handling, unless the player is in-world with the
	 * mouse grabbed, no screen open, not sneaking, with an empty main hand, and the radar view,
	 * mouse lock, power, radar link and running link are all present.
	 */
	private static boolean requestLock() {
		var minecraft = Minecraft.getInstance();
		var entry = DisplayRenderer.settings();
		if (minecraft.player == null || minecraft.level == null || minecraft.screen != null
				|| !minecraft.isWindowActive() || !minecraft.mouseHandler.isMouseGrabbed()
				|| minecraft.player.isShiftKeyDown() || !minecraft.player.getMainHandItem().isEmpty()
				|| !RadarHooks.available() || !DisplayRenderer.viewActive() || entry == null
				|| !entry.mouseLock || !entry.power || entry.radarLink == null || !running())
			return false;
		if (interiorInteraction())
			return false;
		var origin = DisplayRenderer.anchor();
		if (origin == null)
			return false;
		// Send at most one aim request every 120 ms; presses in between are still consumed.
		var now = System.nanoTime();
		if (now - lastAimNanos < 120_000_000)
			return true;
		lastAimNanos = now;
		// The aim is sent as the camera position and look direction, so the server gets the
		// player's actual line of sight.
		var camera = minecraft.gameRenderer.getMainCamera();
		PacketDistributor.sendToServer(new CabinPackets.Aim(origin, origin, camera.getPosition(),
				new Vec3(camera.getLookVector())));
		return true;
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void render(final RenderLevelStageEvent event) {
		// Draws only at the after-level stage, so the overlay sits on top of the finished world.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL)
			return;
		var minecraft = Minecraft.getInstance();
		var entry = DisplayRenderer.settings();
		// Skips the frame on a world mismatch, an open screen, a hidden or disabled HUD, a missing
		// radar link, another cabin, a packet older than 20 ticks, or nothing to draw.
		if (minecraft.level != world || minecraft.screen != null || !PartitionRenderer.hudVisible() || entry == null || !entry.hudEnabled
				|| entry.radarLink == null || !entry.id.equals(cabin) || world.getGameTime() - received > 20
				|| target == null && contacts.isEmpty())
			return;
		var partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		// Fractional render time, e.g. game time 200 with partial tick 0.25 gives 200.25; every
		// motion and animation sample uses it.
		var renderTime = (double) world.getGameTime() + partialTick;
		var hudBrightness = HudAppearance.brightness(entry.hudBrightness);
		// Zero brightness, zero opacity or an almost finished fade skip all drawing, and
		// lastRenderTime is then not advanced.
		if (hudBrightness == 0)
			return;
		if (HudAppearance.opacity() <= 0f)
			return;
		var fade = (float) HudFade.amount(entry.waveBase, entry.waveTimes, entry.waveTargets, renderTime);
		if (fade < 0.001)
			return;
		lastRenderTime = renderTime;
		var camera = event.getCamera();
		var origin = camera.getPosition();
		var look = new Vec3(camera.getLookVector());
		// Camera right and up vectors in world space; markers are built in this plane so they
		// always face the viewer.
		var right = new Vector3f(1, 0, 0).rotate(camera.rotation());
		var up = new Vector3f(0, 1, 0).rotate(camera.rotation());
		// Null when no owning display or HUD bounds exist, which turns off every off-screen arrow
		// this frame.
		var frame = arrowFrame(origin, partialTick, entry, event, renderTime);
		var self = ownStructures();
		// Computed before drawing because overlap can only be decided once every visible vehicle
		// marker has been projected.
		var fullVehicles = fullVehicles(renderTime, origin, look, event, right, up, self);
		// The 64 KiB buffer is freed when the try block ends, including on the early return when
		// the mesh is empty.
		try (var memory = new ByteBufferBuilder(64 * 1024)) {
			var builder = new BufferBuilder(memory, VertexFormat.Mode.QUADS,
					DefaultVertexFormat.POSITION_COLOR);
			var labels = new ArrayList<RadarLabels.Label>();
			for (var contact : contacts.entrySet()) {
				if (RadarSelfFilter.hidden(contact.getKey(), self))
					continue;
				var motion = contact.getValue().motion().sample(renderTime);
				var offset = new Vec3(motion.x(), motion.y(), motion.z()).subtract(origin);
				var selected = contact.getKey().equals(targetId);
				// A category colour from the HUD pack overrides the colour sent in the packet.
				var markerColor = HudPacks.radar().categoryColors
						.getOrDefault(contact.getValue().category(), contact.getValue().color());
				if (visible(offset, look, event, right, up)) {
					// A visible vehicle that lost the overlap test is skipped entirely: no marker,
					// no label and no lock bracket.
					if (contact.getValue().vehicle() && !fullVehicles.contains(contact.getKey()))
						continue;
					drawMarker(builder, offset, right, up,
							contact.getValue().vehicle() ? "vehicle" : "detected", markerColor,
							hudBrightness, fade);
					if (contact.getValue().vehicle() && fullVehicles.contains(contact.getKey()))
						labels.add(new RadarLabels.Label(
								contact.getValue().name().isBlank() ? "UNKNOWN" : contact.getValue().name(), offset));
					if (selected)
						drawLock(builder, offset, origin, right, up,
								contact.getValue().lock(), renderTime, hudBrightness, fade);
				} else if (offset.lengthSqr() > 0.01 && frame != null && entry.radarArrows) {
					drawArrow(builder, offset, frame, contact.getValue().arrow(), selected,
							markerColor, renderTime, hudBrightness, fade);
				}
			}
			// A lock target missing from the contact list is drawn from the target fields; two
			// ticks after receipt the ratio is 0.5, so it sits halfway between previous and
			// target.
			if (target != null && !contacts.containsKey(targetId) && !RadarSelfFilter.hidden(targetId, self)) {
				var ratio = Math.clamp((renderTime - received) / 4.0, 0.0, 1.0);
				var actual = previous == null ? target : previous.lerp(target, ratio);
				var offset = actual.subtract(origin);
				if (visible(offset, look, event, right, up) && fullVehicles.contains(targetId)) {
					drawMarker(builder, offset, right, up, "vehicle", 0xB7AED8, hudBrightness, fade);
					drawLock(builder, offset, origin, right, up, fallbackLock, renderTime,
							hudBrightness, fade);
				} else if (!visible(offset, look, event, right, up) && offset.lengthSqr() > 0.01
						&& frame != null && entry.radarArrows)
					drawArrow(builder, offset, frame, fallbackArrow, true, 0xF7C34C, renderTime,
							hudBrightness, fade);
			}
			// An empty builder yields no mesh, and then nothing is uploaded.
			var mesh = builder.build();
			if (mesh == null)
				return;
			// The shader colour and GL flags are captured so the finally block can put back
			// exactly what was there before.
			var color = RenderSystem.getShaderColor().clone();
			var depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
			var blend = GL11.glIsEnabled(GL11.GL_BLEND);
			var cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
			var mask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
			try (var vertices = new VertexBuffer(VertexBuffer.Usage.DYNAMIC)) {
				vertices.bind();
				vertices.upload(mesh);
				RenderSystem.setShaderColor(1, 1, 1, 1);
				RenderSystem.enableBlend();
				RenderSystem.defaultBlendFunc();
				RenderSystem.disableDepthTest();
				RenderSystem.depthMask(false);
				// Depth test and depth writes are off and culling is disabled, so markers draw
				// over all geometry whatever the winding of their quads.
				RenderSystem.disableCull();
				vertices.drawWithShader(event.getModelViewMatrix(), event.getProjectionMatrix(),
						PartitionRenderer.hudShader());
				// Labels are drawn inside the try so the same state restore also covers them.
				RadarLabels.draw(labels, right, up, event.getModelViewMatrix(), event.getProjectionMatrix(),
						hudBrightness, fade);
			} finally {
				VertexBuffer.unbind();
				RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
				if (depth)
					RenderSystem.enableDepthTest();
				else
					RenderSystem.disableDepthTest();
				// Blend is turned off only if it was off before, and cull is turned back on only
				// if it was on, undoing just what the draw changed.
				if (!blend)
					RenderSystem.disableBlend();
				if (cull)
					RenderSystem.enableCull();
				RenderSystem.depthMask(mask);
			}
		}
	}

	/**
	 * Projects each visible, non-own vehicle contact and the fallback target to a screen rectangle
	 * and returns the ids that RadarOverlap.full keeps for full drawing; the fallback target uses
	 * the same four-tick blend as render() so its rectangle matches where it is drawn.
	 */
	private static Set<String> fullVehicles(final double time, final Vec3 origin, final Vec3 forward,
			final RenderLevelStageEvent event, final Vector3f right, final Vector3f up,
			final Set<String> self) {
		var markers = new ArrayList<RadarOverlap.Marker>();
		for (var contact : contacts.entrySet()) {
			if (!contact.getValue().vehicle() || RadarSelfFilter.hidden(contact.getKey(), self))
				continue;
			var motion = contact.getValue().motion().sample(time);
			var offset = new Vec3(motion.x(), motion.y(), motion.z()).subtract(origin);
			if (visible(offset, forward, event, right, up))
				projectMarker(markers, contact.getKey(), offset, right, up, event,
						contact.getValue().identified(), contact.getKey().equals(targetId));
		}
		if (target != null && !contacts.containsKey(targetId) && !RadarSelfFilter.hidden(targetId, self)) {
			var ratio = Math.clamp((time - received) / 4.0, 0.0, 1.0);
			var actual = previous == null ? target : previous.lerp(target, ratio);
			var offset = actual.subtract(origin);
			if (visible(offset, forward, event, right, up))
				projectMarker(markers, targetId, offset, right, up, event, false, true);
		}
		return RadarOverlap.full(markers);
	}

	/**
	 * Marker bounds start at zero, so the box always contains the marker centre; each stroke
	 * widens it by 1.2 times its width, e.g. a stroke from (-1,0) to (1,0) with width 0.5 gives
	 * -1.6..1.6 horizontally and -0.6..0.6 vertically.
	 */
	private static void projectMarker(final List<RadarOverlap.Marker> markers, final String id,
			final Vec3 offset, final Vector3f right, final Vector3f up,
			final RenderLevelStageEvent event, final boolean verifiedName, final boolean locked) {
		double lowerHorizontal = 0, upperHorizontal = 0, lowerVertical = 0, upperVertical = 0;
		for (var stroke : HudPacks.radar().marker("vehicle")) {
			var inset = stroke.width() * 1.2;
			lowerHorizontal = Math.min(lowerHorizontal, Math.min(stroke.x(), stroke.u()) - inset);
			upperHorizontal = Math.max(upperHorizontal, Math.max(stroke.x(), stroke.u()) + inset);
			lowerVertical = Math.min(lowerVertical, Math.min(stroke.y(), stroke.v()) - inset);
			upperVertical = Math.max(upperVertical, Math.max(stroke.y(), stroke.v()) + inset);
		}
		// Marker units become world units through the same distance-based radius drawMarker uses,
		// so the box matches the drawn marker.
		var scale = RadarMarkerSize.radius(offset.length(), HudPacks.radar().markerScale);
		var left = Double.POSITIVE_INFINITY;
		var bottom = Double.POSITIVE_INFINITY;
		var rightEdge = Double.NEGATIVE_INFINITY;
		var topEdge = Double.NEGATIVE_INFINITY;
		for (var horizontal : new double[] { lowerHorizontal, upperHorizontal })
			for (var vertical : new double[] { lowerVertical, upperVertical }) {
				// The local name world shadows the static field; here it is the clip-space
				// position of one box corner.
				var world = new Vector4f(
						(float) (offset.x + right.x * horizontal * scale + up.x * vertical * scale),
						(float) (offset.y + right.y * horizontal * scale + up.y * vertical * scale),
						(float) (offset.z + right.z * horizontal * scale + up.z * vertical * scale), 1f)
						.mul(event.getModelViewMatrix()).mul(event.getProjectionMatrix());
				// If any corner is at or behind the camera plane the marker is left out, so it
				// never takes part in the overlap test.
				if (world.w <= 0f)
					return;
				// The perspective divide gives normalized device coordinates, in which the screen
				// rectangle is compared.
				var x = world.x / world.w;
				var y = world.y / world.w;
				left = Math.min(left, x);
				rightEdge = Math.max(rightEdge, x);
				bottom = Math.min(bottom, y);
				topEdge = Math.max(topEdge, y);
			}
		markers.add(new RadarOverlap.Marker(id, left, bottom, rightEdge, topEdge, verifiedName, locked));
	}

	private record ArrowFrame(Vector3d center, Vector3d origin, Quaterniond rotation, double radius) {
	}

	/**
	 * Returns null without an owner or HUD bounds; otherwise it builds the ring the arrows ride
	 * on, centred on the HUD pose and relative to the camera.
	 */
	private static ArrowFrame arrowFrame(final Vec3 origin, final float partialTick, final CabinSettings entry,
			final RenderLevelStageEvent event, final double now) {
		var bounds = DisplayRenderer.hudBounds();
		if (DisplayRenderer.owner() == null || bounds == null)
			return null;
		var measuredCenter = bounds.getCenter();
		var center = DisplayRenderer.hudPose(partialTick, false)
				.transformPosition(new Vector3d(measuredCenter.x, measuredCenter.y, measuredCenter.z))
				.sub(origin.x, origin.y, origin.z);
		var displaySizeBlocks = Math.min(bounds.getXsize(),
				Math.min(bounds.getYsize(), bounds.getZsize()));
		// The ring radius is half the smallest bounds extent plus 0.45, then scaled by the HUD
		// scale percent, e.g. extent 3 gives 1.95 and scale 80 gives 1.56.
		var ringRadius = 0.5 * displaySizeBlocks + 0.45;
		var flightRingRadius = ringRadius * (entry.hudScale / 100.0);
		// Transforming the zero vector by the inverted model-view matrix gives the eye position in
		// this camera-relative space.
		return new ArrowFrame(center, new Matrix4d(event.getModelViewMatrix()).invert()
				.transformPosition(new Vector3d()),
				FlightHud.gazeRotation(event.getModelViewMatrix(), now, entry), flightRingRadius);
	}

	/**
	 * May return null; callers treat that as a point that cannot be placed on the ring and skip
	 * its shape.
	 */
	private static Vector3d arrowVertex(final ArrowFrame frame, final double horizontal,
			final double vertical) {
		return GazeRingProjection.vertex(frame.center(), frame.origin(), frame.rotation(),
				frame.radius(), horizontal, vertical);
	}

	private static void drawArrow(final BufferBuilder builder, final Vec3 offset, final ArrowFrame frame,
			final RadarArrowMath arrow, final boolean selected, final int contactColor,
			final double now, final int hudBrightness, final float accessOpacity) {
		// Moves the contact offset into the gaze frame relative to the eye, and the arrow smoother
		// turns it into an angle around the ring; z is negated before the call.
		var local = frame.rotation().conjugate(new Quaterniond()).transform(new Vector3d(
				offset.x, offset.y, offset.z).sub(frame.origin()));
		var rawAngle = arrow.update(local.x, local.y, -local.z, now);
		var cos = Math.cos(rawAngle);
		var sin = Math.sin(rawAngle);
		var pack = HudPacks.radar();
		// The arrow's anchor sits on an ellipse with the pack's heading and pitch radii, and dx,
		// dy is the unit direction of that same point, e.g. angle 0 gives (1,0), so each shape
		// points outward.
		var arrowX = pack.arrowHeadingRadius * cos;
		var arrowY = pack.arrowPitchRadius * sin;
		var arrowScale = pack.arrowScale * pack.arrowSize
				* (selected ? pack.arrowLockedScale : 1);
		var ellipseVectorX = pack.arrowHeadingRadius * cos;
		var ellipseVectorY = pack.arrowPitchRadius * sin;
		var ellipseLength = Math.hypot(ellipseVectorX, ellipseVectorY);
		var dx = ellipseVectorX / ellipseLength;
		var dy = ellipseVectorY / ellipseLength;
		var kind = selected ? "offscreenLocked" : "offscreenDetected";
		var flowPhase = RadarArrowFlow.phase(now);
		var flowOpacity = RadarArrowFlow.opacity(flowPhase);
		// Each fill needs at least three points; the first three become one quad with the third
		// vertex repeated, i.e. a triangle in QUADS mode.
		for (var fill : pack.fills.getOrDefault(kind, List.of())) {
			var vertices = new ArrayList<Vector3d>();
			for (var point : fill.points()) {
				// Flow fills slide along the arrow by 0.42 times the flow phase and take the flow
				// opacity, giving a moving pulse.
				var pointX = point.x() + (fill.flow() ? flowPhase * 0.42 : 0.0);
				var pointY = point.y();
				vertices.add(arrowVertex(frame,
						arrowX + arrowScale * (pointX * dx - pointY * dy),
						arrowY + arrowScale * (pointX * dy + pointY * dx)));
			}
			if (vertices.stream().anyMatch(Objects::isNull))
				continue;
			// A fill colour of 0x1000000 takes the contact colour instead.
			var color = HudAppearance.color(
					fill.color() == 0x1000000 ? contactColor : fill.color(), hudBrightness);
			var opacity = accessOpacity * HudAppearance.coverage(
					(int) Math.round(fill.opacity() * 255.0)) / 255f
					* (fill.flow() ? (float) flowOpacity : 1f);
			for (var index : new int[] { 0, 1, 2, 2 }) {
				var vertex = vertices.get(index);
				builder.addVertex((float) vertex.x, (float) vertex.y, (float) vertex.z)
						.setColor((color >> 16) & 255, (color >> 8) & 255, color & 255,
								Math.round(opacity * 255));
			}
		}
		for (var stroke : HudPacks.radarArrow(selected)) {
			var start = arrowVertex(frame, arrowX + arrowScale * (stroke.x() * dx - stroke.y() * dy),
					arrowY + arrowScale * (stroke.x() * dy + stroke.y() * dx));
			var end = arrowVertex(frame, arrowX + arrowScale * (stroke.u() * dx - stroke.v() * dy),
					arrowY + arrowScale * (stroke.u() * dy + stroke.v() * dx));
			if (start == null || end == null)
				continue;
			// The stroke normal is perpendicular both to the segment and to the direction from the
			// eye, so the stroke widens across the line of sight.
			var segment = new Vector3d(end).sub(start);
			var outward = new Vector3d(start).add(end).mul(0.5).sub(frame.origin());
			var normal = segment.cross(outward);
			if (normal.lengthSquared() < 1.0e-12)
				continue;
			// Half-width scales with the ring radius, the arrow scale taken as degrees, and the
			// stroke width; a degenerate normal skips the stroke.
			normal.normalize().mul(frame.radius() * Math.toRadians(arrowScale)
					* stroke.width() * 0.5);
			var opacity = accessOpacity * HudAppearance.coverage(
					(int) Math.round(stroke.opacity() * 255.0)) / 255f;
			var color = HudAppearance.color(
					stroke.color() == 0x1000000 ? contactColor : stroke.color(), hudBrightness);
			// A dark backing 2.2 times wider at 80 percent opacity goes first, with the coloured
			// stroke over it; Vec3.ZERO is passed because the vertices are already
			// camera-relative.
			outline(builder, Vec3.ZERO, new Vector3f((float) start.x, (float) start.y,
					(float) start.z), new Vector3f((float) end.x, (float) end.y,
							(float) end.z), new Vector3f((float) normal.x, (float) normal.y,
									(float) normal.z).mul(2.2f), 0x07121C, opacity * 0.8f);
			outline(builder, Vec3.ZERO, new Vector3f((float) start.x, (float) start.y,
					(float) start.z), new Vector3f((float) end.x, (float) end.y,
							(float) end.z), new Vector3f((float) normal.x, (float) normal.y,
									(float) normal.z), color, opacity);
		}
	}

	/**
	 * Rejects offsets within 0.1 block or not in front of the camera, then requires clip x and y
	 * inside the frustum; depth is not tested, so distant contacts still count.
	 */
	private static boolean visible(final Vec3 offset, final Vec3 forward,
			final RenderLevelStageEvent event, final Vector3f right, final Vector3f up) {
		if (offset.lengthSqr() < 0.01 || offset.dot(forward) <= 0)
			return false;
		var clip = new Vector4f((float) offset.x, (float) offset.y, (float) offset.z, 1f)
				.mul(event.getModelViewMatrix()).mul(event.getProjectionMatrix());
		return clip.w > 0f && Math.abs(clip.x) <= clip.w && Math.abs(clip.y) <= clip.w;
	}

	private static void drawLock(final BufferBuilder builder, final Vec3 offset, final Vec3 origin,
			final Vector3f right, final Vector3f up, final RadarLockFollow follow,
			final double now, final int hudBrightness, final float fade) {
		// The lock follower smooths the bracket toward the target's world position, so the bracket
		// trails and settles rather than snapping.
		var worldTarget = offset.add(origin);
		var actual = follow.sample(worldTarget.x, worldTarget.y, worldTarget.z, now);
		var renderedOffset = new Vec3(actual.x(), actual.y(), actual.z()).subtract(origin);
		// Packs with both the outer and the inner lock marker get two counter-animated rings whose
		// angles come from the render time; otherwise a single still locked marker is drawn.
		if (HudPacks.radar().markers.containsKey("lockedOuter") && HudPacks.radar().markers.containsKey("lockedInner")) {
			drawMarker(builder, renderedOffset, right, up, "lockedOuter", 0xB7AED8, hudBrightness, fade,
					RadarDetail.outerAngle(now));
			drawMarker(builder, renderedOffset, right, up, "lockedInner", 0xB7AED8, hudBrightness, fade,
					RadarDetail.innerAngle(now));
		} else {
			drawMarker(builder, renderedOffset, right, up, "locked", 0xB7AED8, hudBrightness, fade);
		}
	}

	/**
	 * Unrotated overload; angle 0 leaves right and up unchanged.
	 */
	private static void drawMarker(final BufferBuilder builder, final Vec3 offset, final Vector3f right,
			final Vector3f up, final String kind, final int contactColor, final int hudBrightness,
			final float fade) {
		drawMarker(builder, offset, right, up, kind, contactColor, hudBrightness, fade, 0);
	}

	private static void drawMarker(final BufferBuilder builder, final Vec3 offset, final Vector3f right,
			final Vector3f up, final String kind, final int contactColor, final int hudBrightness,
			final float fade, final double angle) {
		// Rotates the marker basis by the angle within the camera plane before the strokes are
		// placed.
		var radians = Math.toRadians(angle);
		var markerRight = new Vector3f(right).mul((float) Math.cos(radians))
				.fma((float) Math.sin(radians), up);
		var markerUp = new Vector3f(up).mul((float) Math.cos(radians))
				.fma((float) -Math.sin(radians), right);
		var range = offset.length();
		var scale = RadarMarkerSize.radius(range, HudPacks.radar().markerScale);
		// The distant and unknown vehicle kinds fall back to the plain vehicle marker when the
		// pack lacks them.
		var markerKind = kind.equals("vehicleDistant") || kind.equals("vehicleUnknown")
				? HudPacks.radar().markers.containsKey(kind) ? kind : "vehicle" : kind;
		for (var stroke : HudPacks.radar().marker(markerKind)) {
			var dx = stroke.u() - stroke.x();
			var dy = stroke.v() - stroke.y();
			var length = Math.hypot(dx, dy);
			// Zero-length strokes are skipped, because they have no direction to take a width
			// from.
			if (length < 1e-8)
				continue;
			var from = new Vector3f(markerRight).mul((float) (stroke.x() * scale))
					.fma((float) (stroke.y() * scale), markerUp);
			var to = new Vector3f(markerRight).mul((float) (stroke.u() * scale))
					.fma((float) (stroke.v() * scale), markerUp);
			// Half-width vector perpendicular to the stroke, e.g. a stroke (0,0)-(1,0) with width
			// 0.2 at scale 2 gives up times 0.2.
			var width = new Vector3f(markerRight).mul((float) (-dy / length * scale * stroke.width() * 0.5))
					.fma((float) (dx / length * scale * stroke.width() * 0.5), markerUp);
			var coverage = HudAppearance.coverage((int) Math.round(stroke.opacity() * 255.0));
			var alpha = fade * coverage / 255f;
			var color = HudAppearance.color(stroke.color() == 0x1000000 ? contactColor : stroke.color(), hudBrightness);
			// A dark backing 2.1 times wider at 70 percent alpha goes under each coloured stroke.
			outline(builder, offset, from, to, new Vector3f(width).mul(2.1f), 0x0C1220, alpha * 0.7f);
			outline(builder, offset, from, to, width, color, alpha);
		}
	}

	/**
	 * Unlike running(), this needs only the linked flag and a packet within 20 ticks.
	 */
	public static boolean linked() {
		var minecraft = Minecraft.getInstance();
		var entry = DisplayRenderer.settings();
		return minecraft.level != null && minecraft.level == world && entry != null && entry.id.equals(cabin)
				&& world.getGameTime() - received <= 20 && networkLinked;
	}

	public static boolean locked() {
		// The lock holds only while linked, with a target that is not one of the cabin's own
		// structures.
		return linked() && target != null && !RadarSelfFilter.hidden(targetId, ownStructures());
	}

	/**
	 * Emits one quad from the two endpoints pushed out by half the width on both sides, in an
	 * order that goes round its outline.
	 */
	private static void outline(final BufferBuilder builder, final Vec3 offset, final Vector3f from,
			final Vector3f to, final Vector3f halfWidth, final int color, final float opacity) {
		mark(builder, offset, new Vector3f(from).sub(halfWidth), color, opacity);
		mark(builder, offset, new Vector3f(to).sub(halfWidth), color, opacity);
		mark(builder, offset, new Vector3f(to).add(halfWidth), color, opacity);
		mark(builder, offset, new Vector3f(from).add(halfWidth), color, opacity);
	}

	/**
	 * The colour is 0xRRGGBB split into channels, and alpha is the opacity scaled to 0..255 and
	 * rounded.
	 */
	private static void mark(final BufferBuilder builder, final Vec3 offset, final Vector3f point,
			final int color, final float opacity) {
		builder.addVertex((float) offset.x + point.x, (float) offset.y + point.y, (float) offset.z + point.z)
				.setColor((color >> 16) & 255, (color >> 8) & 255, color & 255, Math.round(opacity * 255));
	}

}
