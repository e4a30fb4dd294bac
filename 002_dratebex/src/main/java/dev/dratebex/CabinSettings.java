/*
 * Holds one display's operator settings (HUD look, highlight regions, item slots, radar positions
 * and a power-change timeline) and round-trips them through NBT. Highlight lookups scan the region
 * list from the end, so the newest matching region decides the opacity. setPower and fault append
 * to three parallel arrays (waveTimes, waveTargets, clickOrigins), first restarting the timeline
 * from the current state once animating reports the last entry is 30 or more game-time units old.
 * load clamps or masks numeric values, and drops a timeline whose saved arrays differ in length or
 * exceed 64 entries. copy clones those arrays so two settings objects never share a timeline.
 */
package dev.dratebex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

// Per-display operator settings.
public final class CabinSettings {
    /**
     * Initial value of wireless; load does not read this constant and treats a missing key as true
     * directly.
     */
    public static final boolean DEFAULT_WIRELESS_PULSE = true;
    /**
     * Reference point for build-local positions: highlight lookups subtract it from world
     * positions, and moveOrigin shifts hudCenter, the radar positions and the highlights when it
     * changes; null turns origin-relative matching off.
     */
    public BlockPos origin;
    /**
     * load keeps only the low six bits and falls back to this same default when the key is absent.
     */
    public int hudMask = 61;
    /**
     * load clamps this to 0..100, default 5.
     */
    public int seamOpacity = 5;
    /**
     * load clamps this to 0..300, default 150.
     */
    public int hudBrightness = 150;
    /**
     * load clamps this to 0..100, default 100.
     */
    public int highlightOpacity = 100;
    /**
     * load clamps this to 50..2000.
     */
    public int hudScale = 200; // % — the hud plane's size
    /**
     * load drops every bit above the low 24.
     */
    public int hudColor = 7929855;
    /**
     * Order matters: lookups walk from the last entry back, so a later region wins an overlap;
     * load reads at most the first 32 saved entries.
     */
    public List<HighlightRegion> highlights = new ArrayList<>();
    public BlockPos faultOrigin; // clicked block of the last fault
    /**
     * -1 means no fault event; both fault fields are cleared whenever a new timeline starts.
     */
    public int faultEvent = -1;  // wave index created by that fault
    // All displays acting as one screen.
    public UUID group;
    // Six-bit face mask.
    public int manualFaces;
    public UUID id;       // cabin de-duplication identity
    public long revision; // newest-wins ordering for survivor merges
    public boolean power; // target electrical state; false is the baseline dark
    // Operator heading in degrees.
    public int heading;
    // HUD-local center of the base plane.
    public Vec3 hudCenter;
    // Ripple phase. Each segment's fade is
    // `visible(waveBase, waveTargets[..i]) != visible(.., waveTargets[..i+1])`
    // against the heading captured when the wave started (waveHeading).
    public boolean waveBase; // dissolve state before the first surviving segment
    /**
     * Captured from heading only when a timeline restarts; load normalizes it into [0, 360).
     */
    public int waveHeading;
    /**
     * The three parallel arrays always share one length; setPower refuses to grow past 64 entries
     * and load discards a timeline longer than 64.
     */
    public long[] waveTimes = {}; // pending commands, ascending game-time
    public boolean[] waveTargets = {}; // parallel: the state each one sets
    public BlockPos[] clickOrigins = {}; // parallel: the face each wipe warps from
    public boolean wireless = DEFAULT_WIRELESS_PULSE;
    public boolean mouseLock = true;
    public boolean mouseWireless = true;
    /**
     * Empty stacks instead of null let save skip them with isEmpty, and load restores absent keys
     * as empty stacks.
     */
    public ItemStack mouseFirst = ItemStack.EMPTY;
    public ItemStack mouseSecond = ItemStack.EMPTY;
    /**
     * Build-local like the highlights, so moveOrigin shifts it; null when unset and then not
     * saved.
     */
    public BlockPos radarLink;
    public BlockPos radarController;
    // This screen's overall transparency.
    public int opacity;
    public ItemStack first = ItemStack.EMPTY;
    public ItemStack second = ItemStack.EMPTY;

    // Same-coordinate precedence: later entries beat earlier ones
    // (additions are pushed last and win overlaps).
    public int override(BlockPos worldPos) {
        // Without an origin nothing can be made relative, so -1 (no override). Example: origin
        // (10,0,10) and worldPos (12,1,10) test regions against (2,1,0).
        if (origin == null) return -1;
        BlockPos position = worldPos.subtract(origin);
        for (var i = highlights.size() - 1; i >= 0; i--) {
            var region = highlights.get(i);
            if (region.contains(position)) return region.opacity();
        }
        return -1;
    }

    // Body transparency for world rendering. Regions without a body fall back to
    // coordinate containment relative to the origin when hasOrigin is set.
    public int highlightAt(
        UUID body,
        BlockPos worldPos,
        BlockPos anchor,
        boolean hasOrigin
    ) {
        // Newest region first. A region with no body can match only by origin-relative
        // containment, and only when hasOrigin is true and origin is set. A region with a body
        // must equal body, then "ship" matches anywhere and "blocks" matches when matches accepts
        // the position relative to anchor. body must be non-null once any region with a body is
        // reached.
        for (var i = highlights.size() - 1; i >= 0; i--) {
            var region = highlights.get(i);
            if (region.body() == null) {
                if (hasOrigin
                    && origin != null
                    && region.contains(worldPos.subtract(origin)))
                    return region.opacity();
                continue;
            }
            if (!body.equals(region.body())) continue;
            if (region.kind().equals("ship"))
                return region.opacity();
            if (region.kind().equals("blocks")
                && region.matches(worldPos.subtract(anchor)))
                return region.opacity();
        }
        return -1;
    }

    /**
     * Only body-bound regions can match, since body.equals(null) is false; position is taken as
     * already relative to the body.
     */
    public int blockOpacity(UUID body, BlockPos position) {
        for (var i = highlights.size() - 1; i >= 0; i--) {
            var region = highlights.get(i);
            // && binds tighter than ||, so "ship" matches any position while "blocks" also needs
            // matches(position).
            if (body.equals(region.body())
                && (region.kind().equals("ship")
                    || region.kind().equals("blocks")
                    && region.matches(position)))
                return region.opacity();
        }
        return -1;
    }

    /**
     * Matches on body and the exact kind string, ignoring positions; newest match wins, -1 if
     * none.
     */
    public int structureOpacity(UUID body, String kind) {
        for (var i = highlights.size() - 1; i >= 0; i--) {
            var region = highlights.get(i);
            if (body.equals(region.body()) && kind.equals(region.kind()))
                return region.opacity();
        }
        return -1;
    }

    // Re-anchor build-local positions to a new origin.
    public void moveOrigin(BlockPos newOrigin) {
        // The first assignment (origin null) or an unchanged origin moves nothing. Example: origin
        // (5,0,5) to (3,0,5) gives delta (2,0,0), so a radarLink at (1,0,0) becomes (3,0,0), the
        // same world block (6,0,5).
        if (origin != null && !origin.equals(newOrigin)) {
            var delta = origin.subtract(newOrigin);
            hudCenter = HudCenterData.move(hudCenter, delta);
            if (radarLink != null) radarLink = radarLink.offset(delta);
            if (radarController != null) radarController = radarController.offset(delta);
            for (var i = 0; i < highlights.size(); i++)
                highlights.set(i, highlights.get(i).move(delta));
        }
        origin = newOrigin;
    }

    /**
     * An empty timeline is never animating. Example: last entry at 100 gives true at time 129 and
     * false at 130.
     */
    public boolean animating(double time) {
        return waveTimes.length > 0
            && time - waveTimes[waveTimes.length - 1] < 30.0;
    }

    public void setPower(boolean on, long time) {
        setPower(on, time, null);
    }

    public void setPower(boolean on, long time, BlockPos clickPoint) {
        // Asking for the current state adds no wave entry.
        if (on == power) return;
        // The previous wave has finished, so start a fresh timeline from the present state and
        // heading and clear the fault markers.
        if (!animating(time)) {
            faultOrigin = null;
            faultEvent = -1;
            waveBase = power; waveTimes = new long[0]; waveTargets = new boolean[0];
            clickOrigins = new BlockPos[0];
            waveHeading = heading;
        }
        // At 64 entries the command is dropped entirely, including the power change below.
        if (waveTimes.length >= 64) return;
        var i = waveTimes.length;
        waveTimes = Arrays.copyOf(waveTimes, i + 1);        // cap at 64: bounded render rebuild
        waveTargets = Arrays.copyOf(waveTargets, i + 1);
        clickOrigins = Arrays.copyOf(clickOrigins, i + 1);
        // immutable() detaches a mutable position the caller might keep changing.
        clickOrigins[i] = clickPoint == null ? null : clickPoint.immutable();
        waveTimes[i] = time; waveTargets[i] = on;
        power = on;
    }

    // Appends a power-off wave caused by a fault at the clicked block.
    public void fault(long time, BlockPos clickPoint) {
        // Same restart as setPower, but with no check against the current power state, so a fault
        // appends an off entry even when already off.
        if (!animating(time)) {
            faultOrigin = null;
            faultEvent = -1;
            waveBase = power;
            waveTimes = new long[0];
            waveTargets = new boolean[0];
            clickOrigins = new BlockPos[0];
            waveHeading = heading;
        }
        var i = waveTimes.length;
        // Unlike setPower, a full timeline is restarted from the current state so the fault is
        // never dropped.
        if (i >= 64) {
            waveBase = power;
            waveTimes = new long[0];
            waveTargets = new boolean[0];
            clickOrigins = new BlockPos[0];
            i = 0;
        }
        waveTimes = Arrays.copyOf(waveTimes, i + 1);
        waveTargets = Arrays.copyOf(waveTargets, i + 1);
        waveTimes[i] = time;
        waveTargets[i] = false;
        // The new click origin stays null from copyOf; the fault's block is kept in faultOrigin
        // instead.
        clickOrigins = Arrays.copyOf(clickOrigins, i + 1);
        power = false;
        // clickPoint must be non-null here.
        faultOrigin = clickPoint.immutable();
        // Indexes the entry just appended, for example 0 right after a restart.
        faultEvent = i;
    }

    /**
     * Positions, Vec3, UUIDs and highlight regions are shared by reference; item stacks are copied
     * with ItemStack.copy.
     */
    public CabinSettings copy() {
        var c = new CabinSettings();
        c.group = group;
        c.manualFaces = manualFaces;
        c.origin = origin; c.hudCenter = hudCenter; c.hudMask = hudMask;
        c.faultOrigin = faultOrigin;
        c.faultEvent = faultEvent;
        c.wireless = wireless;
        c.heading = heading;
        c.waveHeading = waveHeading;
        // A new list, so adding or removing regions on one copy leaves the other's list alone.
        c.highlights = new ArrayList<>(highlights);
        c.id = id;
        c.revision = revision;
        c.seamOpacity = seamOpacity;
        c.hudBrightness = hudBrightness;
        c.highlightOpacity = highlightOpacity;
        c.hudScale = hudScale;
        c.hudColor = hudColor;
        // Do not alias mutable arrays: a later edit on either copy
        // must never change the other's timeline.
        c.waveBase = waveBase;
        c.waveTimes = waveTimes.clone();
        c.waveTargets = waveTargets.clone();
        c.clickOrigins = clickOrigins.clone();
        c.mouseLock = mouseLock;
        c.mouseWireless = mouseWireless;
        c.mouseFirst = mouseFirst.copy();
        c.mouseSecond = mouseSecond.copy();
        c.radarLink = radarLink;
        c.radarController = radarController;
        c.opacity = opacity;
        c.power = power;
        c.first = first.copy();
        c.second = second.copy();
        return c;
    }

    /**
     * Null positions, ids and empty stacks are omitted, and load's contains checks turn the gaps
     * back into null or empty.
     */
    public CompoundTag save(HolderLookup.Provider lookup) {
        var tag = new CompoundTag();
        HudCenterData.save(tag, hudCenter);
        if (group != null) tag.putUUID("group", group);
        tag.putInt("manualFaces", manualFaces);
        tag.putInt("hudBrightness", hudBrightness);
        var clicks = new ListTag();
        // One compound per entry, empty for a null origin, so list indices stay aligned with
        // waveTimes.
        for (var position : clickOrigins) {
            var entry = new CompoundTag();
            if (position != null) entry.putLong("pos", position.asLong());
            clicks.add(entry);
        }
        tag.put("clickOrigins", clicks);
        tag.putBoolean("mouseLock", mouseLock);
        tag.putBoolean("mouseWireless", mouseWireless);
        if (!mouseFirst.isEmpty()) tag.put("mouseFirst", mouseFirst.save(lookup));
        if (!mouseSecond.isEmpty()) tag.put("mouseSecond", mouseSecond.save(lookup));
        if (radarLink != null) tag.putLong("radarLink", radarLink.asLong());
        if (radarController != null) tag.putLong("radarController", radarController.asLong());
        tag.putInt("hudMask", hudMask);
        tag.putInt("seamOpacity", seamOpacity);
        tag.putInt("highlightOpacity", highlightOpacity);
        tag.putInt("hudScale", hudScale);
        tag.putInt("hudColor", hudColor);
        if (origin != null) tag.putLong("origin", origin.asLong());
        if (faultOrigin != null) tag.putLong("faultOrigin", faultOrigin.asLong());
        tag.putInt("faultEvent", faultEvent);
        var highlight = new ListTag();
        for (var region : highlights) highlight.add(region.save());
        tag.put("highlights", highlight);
        tag.putInt("heading", heading);
        tag.putInt("waveHeading", waveHeading);
        tag.putBoolean("waveBase", waveBase);
        tag.putLongArray("waveTimes", waveTimes);
        // Stored as 0/1 ints because NBT has no boolean array tag.
        var targets = new int[waveTargets.length];
        for (var i = 0; i < targets.length; i++) targets[i] = waveTargets[i] ? 1 : 0;
        tag.putIntArray("waveTargets", targets);
        if (id != null) tag.putUUID("id", id);
        tag.putLong("revision", revision);
        tag.putBoolean("power", power);
        tag.putBoolean("wireless", wireless);
        tag.putInt("opacity", opacity);
        if (!first.isEmpty()) tag.put("first", first.save(lookup));
        if (!second.isEmpty()) tag.put("second", second.save(lookup));
        return tag;
    }

    /**
     * Missing keys fall back to the field initializers' values, and numeric settings are clamped
     * or masked into the ranges noted on each field.
     */
    public static CabinSettings load(CompoundTag tag, HolderLookup.Provider lookup) {
        var settings = new CabinSettings();
        settings.group = tag.hasUUID("group") ? tag.getUUID("group") : null;
        // Only the low six bits are kept, one per face.
        settings.manualFaces = tag.getInt("manualFaces") & 0x3F;
        settings.hudCenter = HudCenterData.load(tag);
        settings.hudBrightness = tag.contains("hudBrightness")
            ? Math.clamp(tag.getInt("hudBrightness"), 0, 300)
            : 150;
        // A missing key reads as true, matching the field default.
        settings.mouseLock = !tag.contains("mouseLock") || tag.getBoolean("mouseLock");
        settings.mouseWireless = !tag.contains("mouseWireless")
            || tag.getBoolean("mouseWireless");
        // getCompound gives an empty tag for a missing key, which parseOptional turns into an
        // empty stack.
        settings.mouseFirst = ItemStack.parseOptional(
            lookup, tag.getCompound("mouseFirst"));
        settings.mouseSecond = ItemStack.parseOptional(
            lookup, tag.getCompound("mouseSecond"));
        settings.radarLink = tag.contains("radarLink")
            ? BlockPos.of(tag.getLong("radarLink")) : null;
        settings.radarController = tag.contains("radarController")
            ? BlockPos.of(tag.getLong("radarController")) : null;
        settings.hudMask = tag.contains("hudMask")
            ? tag.getInt("hudMask") & 0x3F
            : 61;
        settings.seamOpacity = tag.contains("seamOpacity")
            ? Math.clamp(tag.getInt("seamOpacity"), 0, 100)
            : 5;
        settings.highlightOpacity = tag.contains("highlightOpacity")
            ? Math.clamp(tag.getInt("highlightOpacity"), 0, 100)
            : 100;
        settings.hudScale = tag.contains("hudScale")
            ? Math.clamp(tag.getInt("hudScale"), 50, 2000)
            : 200;
        settings.hudColor = tag.contains("hudColor")
            ? tag.getInt("hudColor") & 0xFFFFFF
            : 7929855;
        settings.origin = tag.contains("origin") ? BlockPos.of(tag.getLong("origin")) : null;
        settings.faultOrigin = tag.contains("faultOrigin")
            ? BlockPos.of(tag.getLong("faultOrigin")) : null;
        settings.faultEvent = tag.contains("faultEvent") ? tag.getInt("faultEvent") : -1;
        var highlight = tag.getList("highlights", Tag.TAG_COMPOUND);
        // At most 32 regions are loaded; any beyond that are dropped.
        for (var i = 0; i < Math.min(32, highlight.size()); i++)
            settings.highlights.add(HighlightRegion.load(highlight.getCompound(i)));
        settings.id = tag.hasUUID("id") ? tag.getUUID("id") : null;
        // Missing revision and power read as 0 and false.
        settings.revision = tag.getLong("revision");
        settings.power = tag.getBoolean("power");
        settings.wireless = !tag.contains("wireless") || tag.getBoolean("wireless");
        settings.opacity = tag.contains("opacity")
            ? Math.clamp(tag.getInt("opacity"), 0, 100)
            : 0;
        // Normalize headings into [0, 360).
        settings.heading = Math.floorMod(tag.getInt("heading"), 360);
        settings.waveHeading = Math.floorMod(tag.getInt("waveHeading"), 360);
        // An old tag without waveBase starts the timeline from the loaded power state.
        settings.waveBase = tag.contains("waveBase")
            ? tag.getBoolean("waveBase")
            : settings.power;
        settings.waveTimes = tag.getLongArray("waveTimes");
        var waveTargets = tag.getIntArray("waveTargets");
        // Drop a mismatched or oversized timeline.
        if (waveTargets.length != settings.waveTimes.length || waveTargets.length > 64)
            settings.waveTimes = new long[0];
        // Lengths follow waveTimes after the check above, so waveTargets[i] is read only when both
        // saved arrays had this length.
        settings.waveTargets = new boolean[settings.waveTimes.length];
        for (var i = 0; i < settings.waveTargets.length; i++)
            settings.waveTargets[i] = waveTargets[i] != 0;
        settings.clickOrigins = new BlockPos[settings.waveTimes.length];
        var clicks = tag.getList("clickOrigins", Tag.TAG_COMPOUND);
        // The loop stops at the shorter of saved clicks and timeline length; entries without "pos"
        // stay null.
        for (var i = 0; i < Math.min(clicks.size(), settings.clickOrigins.length); i++)
            if (clicks.getCompound(i).contains("pos"))
                settings.clickOrigins[i] = BlockPos.of(clicks.getCompound(i).getLong("pos"));
        settings.first = ItemStack.parseOptional(lookup, tag.getCompound("first"));
        settings.second = ItemStack.parseOptional(lookup, tag.getCompound("second"));
        return settings;
    }
}
