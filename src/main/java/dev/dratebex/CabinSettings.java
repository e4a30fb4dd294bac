/*
 * Holds one cabin's saved state: signal items, HUD and radar settings, highlight regions, and a
 * short history of power toggles that drives a timed wave animation. setPower and fault append to
 * the wave arrays (waveTimes, waveTargets, clickOrigins), which stay the same length and share an
 * index. A new wave starts whenever the newest entry is 30 or more time units old. The highlight
 * lookups scan the region list from newest to oldest and return the first match's opacity. save
 * and load turn the state into an NBT tag and back, and load clamps or masks most numbers into
 * range.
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Saved settings for a cabin. */
public final class CabinSettings {
	/** Whether wireless is on and at least one of the two items is set. */
	public boolean hasPowerSignal() { return wireless && (!first.isEmpty() || !second.isEmpty()); }
	/**
	 * Works like hasPowerSignal, but for the mouse flag and items.
	 */
	public boolean hasMouseSignal() { return mouseWireless && (!mouseFirst.isEmpty() || !mouseSecond.isEmpty()); }

	/** The block position that requested each recorded wave entry (may be null). */
	public BlockPos[] clickOrigins = new BlockPos[0];
	public BlockPos radarLink;
	public BlockPos radarController;

	public static final boolean DEFAULT_WIRELESS_PULSE = true;

	public boolean mouseLock = true;
	public boolean mouseWireless = true;
	public ItemStack mouseFirst = ItemStack.EMPTY;
	public ItemStack mouseSecond = ItemStack.EMPTY;
	/* ---- HUD ---- */

	public Vec3 hudCenter;
	public boolean radarArrows = true;
	public boolean hudEnabled = true;
	public int hudMask = 61;
	public int seamOpacity = 5;
	public int hudBrightness = 150;
	public int highlightOpacity = 100;
	public int hudScale = 200;
	public int hudColor = 7929855;
	public BlockPos origin = null;
	/** Where the last fault came from, and the wave entry it recorded. */
	public BlockPos faultOrigin = null;
	public int faultEvent = -1;
	/** Highlight regions, newest last; the newest match wins. */
	public List<HighlightRegion> highlights = new ArrayList<>();

	/**
	 * Regions with a null body are cabin-local and are tested against pos minus the cabin origin.
	 * They count only when includeCabin is set and an origin exists. Body regions need the same
	 * body UUID, so body must be non-null. A "ship" region matches any pos. A "blocks" region is
	 * tested with pos relative to bodyOrigin. Returns -1 when nothing matches.
	 */
	public int highlightAt(UUID body, BlockPos pos, BlockPos bodyOrigin, boolean includeCabin) {
		for (int i = highlights.size() - 1; i >= 0; i--) {
			HighlightRegion h = highlights.get(i);
			if (h.body() == null) {
				if (includeCabin && origin != null && h.contains(pos.subtract(origin))) return h.opacity();
			} else if (body.equals(h.body()) && (h.kind().equals("ship")
					|| h.kind().equals("blocks") && h.matches(pos.subtract(bodyOrigin)))) {
				return h.opacity();
			}
		}
		return -1;
	}

	/**
	 * Works like the body branch of highlightAt, but pos goes to matches as given, so the caller
	 * supplies the body-relative position.
	 */
	public int blockOpacity(UUID body, BlockPos pos) {
		for (int i = highlights.size() - 1; i >= 0; i--) {
			HighlightRegion h = highlights.get(i);
			if (body.equals(h.body()) && (h.kind().equals("ship") || h.kind().equals("blocks") && h.matches(pos))) return h.opacity();
		}
		return -1;
	}

	/**
	 * Matches only on body and kind, with no position test. The newest match wins, and -1 means
	 * none.
	 */
	public int structureOpacity(UUID body, String kind) {
		for (int i = highlights.size() - 1; i >= 0; i--) {
			HighlightRegion h = highlights.get(i);
			if (body.equals(h.body()) && kind.equals(h.kind())) return h.opacity();
		}
		return -1;
	}

	/** Opacity of the newest cabin-local region containing {@code pos}, or -1. */
	public int override(BlockPos pos) {
		if (origin == null) return -1;
		BlockPos local = pos.subtract(origin);
		for (int i = highlights.size() - 1; i >= 0; i--) {
			if (highlights.get(i).contains(local)) return highlights.get(i).opacity();
		}
		return -1;
	}

	/// move local map data when the cabin moves
	public void moveOrigin(BlockPos origin) {
		if (this.origin != null && !this.origin.equals(origin)) {
			BlockPos delta = this.origin.subtract(origin);
			hudCenter = HudCenterData.move(hudCenter, delta);
			if (radarLink != null) radarLink = radarLink.offset(delta);
			if (radarController != null) radarController = radarController.offset(delta);
			for (int i = 0; i < highlights.size(); i++) highlights.set(i, highlights.get(i).move(delta));
		}
		this.origin = origin;
	}

	/** Records a forced power-off at {@code pos}; a full wave history is restarted instead of dropped. */
	public void fault(long time, BlockPos pos) {
		// Same reset as in setPower. It runs when no wave is animating, so the fault starts a
		// fresh wave.
		if (!animating(time)) {
			faultOrigin = null;
			faultEvent = -1;
			waveBase = power;
			waveTimes = new long[0];
			waveTargets = new boolean[0];
			clickOrigins = new BlockPos[0];
			waveHeading = heading;
		}
		int n = waveTimes.length;
		// On the restart, waveBase takes the current power and the arrays empty out, but
		// waveHeading is kept. The fault then becomes entry 0.
		if (n >= 64) {
			waveBase = power;
			waveTimes = new long[0];
			waveTargets = new boolean[0];
			clickOrigins = new BlockPos[0];
			n = 0;
		}
		// Unlike setPower, this entry is recorded even when power is already off, and its click
		// origin is left null.
		waveTimes = Arrays.copyOf(waveTimes, n + 1);
		waveTargets = Arrays.copyOf(waveTargets, n + 1);
		waveTimes[n] = time;
		waveTargets[n] = false;
		clickOrigins = Arrays.copyOf(clickOrigins, n + 1);
		power = false;
		faultOrigin = pos.immutable();
		// faultEvent is the index of this entry in the wave arrays.
		faultEvent = n;
	}

	public int heading = 0;

	/** Heading captured when the current wave started. */
	public int waveHeading = 0;
	/** The signal level before the first in-flight toggle (the animation base). */
	public boolean waveBase;
	/** In-flight toggles: {@code waveTimes[i]} is when power switched to {@code waveTargets[i]}. */
	public long[] waveTimes = new long[0];
	public boolean[] waveTargets = new boolean[0];
	public boolean broken;
	public ItemStack doorFirst = ItemStack.EMPTY;
	public UUID group;
	public int manualFaces;
	public int doorDelay;
	public UUID id;

	public long revision;
	public boolean power;

	/** True while the newest toggle is less than 30 time units old. */
	public boolean animating(double now) {
		// Example: with a newest toggle at 100, now = 129 is still animating, while now = 130 is
		// not. An empty history is never animating.
		return waveTimes.length > 0 && now - waveTimes[waveTimes.length - 1] < 30.0;
	}

	public void setPower(boolean power, long time) { setPower(power, time, null); }

	/** Appends a toggle to the running wave, or starts a new wave; ignored once 64 toggles are queued. */
	public void setPower(boolean power, long time, BlockPos pos) {
		// A request that doesn't change the power records nothing, so every entry is a real flip.
		if (power == this.power) return;
		// Example: power is false, then true at t=10 and false at t=20. This gives waveBase false,
		// waveTimes [10,20] and waveTargets [true,false].
		if (!animating(time)) {
			faultOrigin = null;
			faultEvent = -1;
			waveBase = this.power;
			waveTimes = new long[0];
			waveTargets = new boolean[0];
			clickOrigins = new BlockPos[0];
			waveHeading = heading;
		}
		// A full history drops the request entirely, so power stays unchanged too.
		if (waveTimes.length >= 64) return;
		int n = waveTimes.length;
		waveTimes = Arrays.copyOf(waveTimes, n + 1);
		waveTargets = Arrays.copyOf(waveTargets, n + 1);
		clickOrigins = Arrays.copyOf(clickOrigins, n + 1);
		clickOrigins[n] = pos == null ? null : pos.immutable();
		waveTimes[n] = time;
		waveTargets[n] = power;
		this.power = power;
	}

	public boolean wireless = DEFAULT_WIRELESS_PULSE;

	public int opacity;

	public ItemStack doorSecond = ItemStack.EMPTY;

	public ItemStack first = ItemStack.EMPTY;
	public ItemStack second = ItemStack.EMPTY;

	/**
	 * Item stacks and the three wave arrays are duplicated, so changing them in the copy leaves
	 * this object alone. The highlight list is a new list holding the same region objects.
	 */
	public CabinSettings copy() {
		CabinSettings c = new CabinSettings();
		c.broken = broken;
		c.doorFirst = doorFirst.copy();
		c.doorSecond = doorSecond.copy();
		c.group = group;
		c.manualFaces = manualFaces;
		c.doorDelay = doorDelay;
		c.hudBrightness = hudBrightness;
		c.mouseLock = mouseLock;
		c.mouseWireless = mouseWireless;
		c.mouseFirst = mouseFirst.copy();
		c.mouseSecond = mouseSecond.copy();
		c.radarLink = radarLink;
		c.radarController = radarController;
		c.radarArrows = radarArrows;
		c.hudEnabled = hudEnabled;
		c.hudMask = hudMask;
		c.seamOpacity = seamOpacity;
		c.highlightOpacity = highlightOpacity;
		c.hudScale = hudScale;
		c.hudColor = hudColor;
		c.origin = origin;
		c.hudCenter = hudCenter;
		c.faultOrigin = faultOrigin;
		c.faultEvent = faultEvent;
		c.highlights = new ArrayList<>(highlights);
		c.heading = heading;
		c.waveHeading = waveHeading;
		c.waveBase = waveBase;
		c.waveTimes = waveTimes.clone();
		c.waveTargets = waveTargets.clone();
		c.clickOrigins = clickOrigins.clone();
		c.id = id;
		c.revision = revision;
		c.power = power;
		c.wireless = wireless;
		c.opacity = opacity;
		c.first = first.copy();
		c.second = second.copy();
		return c;
	}

	public CompoundTag save(HolderLookup.Provider r) {
		CompoundTag t = new CompoundTag();
		WirelessPulseDefaults.stamp(t);
		t.putBoolean("broken", broken);
		if (!doorFirst.isEmpty()) t.put("doorFirst", doorFirst.save(r));
		if (!doorSecond.isEmpty()) t.put("doorSecond", doorSecond.save(r));
		HudCenterData.save(t, hudCenter);
		if (group != null) t.putUUID("group", group);
		t.putInt("manualFaces", manualFaces);
		t.putInt("doorDelay", doorDelay);
		t.putInt("hudBrightness", hudBrightness);
		// A null origin is written as an empty compound, so list positions stay aligned with
		// waveTimes when loaded.
		ListTag click = new ListTag();
		for (BlockPos p : clickOrigins) {
			CompoundTag e = new CompoundTag();
			if (p != null) e.putLong("pos", p.asLong());
			click.add(e);
		}
		t.put("clickOrigins", click);
		t.putBoolean("mouseLock", mouseLock);
		t.putBoolean("mouseWireless", mouseWireless);
		if (!mouseFirst.isEmpty()) t.put("mouseFirst", mouseFirst.save(r));
		if (!mouseSecond.isEmpty()) t.put("mouseSecond", mouseSecond.save(r));
		if (radarLink != null) t.putLong("radarLink", radarLink.asLong());
		if (radarController != null) t.putLong("radarController", radarController.asLong());
		t.putBoolean("radarArrows", radarArrows);
		t.putBoolean("hudEnabled", hudEnabled);
		t.putInt("hudMask", hudMask);
		t.putInt("seamOpacity", seamOpacity);
		t.putInt("hudScale", hudScale);
		t.putInt("hudColor", hudColor);
		if (origin != null) t.putLong("origin", origin.asLong());
		if (faultOrigin != null) t.putLong("faultOrigin", faultOrigin.asLong());
		t.putInt("faultEvent", faultEvent);
		ListTag hl = new ListTag();
		for (HighlightRegion h : highlights) hl.add(h.save());
		t.put("highlights", hl);
		t.putInt("heading", heading);
		t.putInt("waveHeading", waveHeading);
		t.putBoolean("waveBase", waveBase);
		t.putLongArray("waveTimes", waveTimes);
		// The flags are stored as 1/0 ints, and load treats any non-zero value as true.
		int[] targets = new int[waveTargets.length];
		for (int i = 0; i < targets.length; i++) targets[i] = waveTargets[i] ? 1 : 0;
		t.putIntArray("waveTargets", targets);
		if (id != null) t.putUUID("id", id);
		t.putLong("revision", revision);
		t.putBoolean("power", power);
		t.putBoolean("wireless", wireless);
		if (!first.isEmpty()) t.put("first", first.save(r));
		if (!second.isEmpty()) t.put("second", second.save(r));
		return t;
	}

	public static CabinSettings load(CompoundTag t, HolderLookup.Provider r) {
		CabinSettings s = new CabinSettings();
		s.broken = t.getBoolean("broken");
		// Missing items come back as an empty tag, which parseOptional reads as an empty stack.
		s.doorFirst = ItemStack.parseOptional(r, t.getCompound("doorFirst"));
		s.doorSecond = ItemStack.parseOptional(r, t.getCompound("doorSecond"));
		s.group = t.hasUUID("group") ? t.getUUID("group") : null;
		// Only the low six bits are kept. Example: 125 & 63 = 61.
		s.manualFaces = t.getInt("manualFaces") & 63;
		s.doorDelay = Math.clamp(t.getInt("doorDelay"), 0, 60);
		s.hudCenter = HudCenterData.load(t);
		s.hudBrightness = t.contains("hudBrightness") ? Math.clamp(t.getInt("hudBrightness"), 0, 300) : 150;
		// A missing key defaults to true.
		s.mouseLock = !t.contains("mouseLock") || t.getBoolean("mouseLock");
		s.mouseWireless = WirelessPulseDefaults.read(t, "mouseWireless");
		s.mouseFirst = ItemStack.parseOptional(r, t.getCompound("mouseFirst"));
		s.mouseSecond = ItemStack.parseOptional(r, t.getCompound("mouseSecond"));
		s.radarLink = t.contains("radarLink") ? BlockPos.of(t.getLong("radarLink")) : null;
		s.radarController = t.contains("radarController") ? BlockPos.of(t.getLong("radarController")) : null;
		s.hudMask = t.contains("hudMask") ? t.getInt("hudMask") & 63 : 61;
		s.radarArrows = !t.contains("radarArrows") || t.getBoolean("radarArrows");
		// Older tags without the flag are on only when the mask is non-zero.
		s.hudEnabled = t.contains("hudEnabled") ? t.getBoolean("hudEnabled") : s.hudMask != 0;
		s.seamOpacity = t.contains("seamOpacity") ? Math.clamp(t.getInt("seamOpacity"), 0, 100) : 5;
		s.highlightOpacity = 100;
		// Example: a stored 20 loads as 50, and 5000 loads as 2000.
		s.hudScale = t.contains("hudScale") ? Math.clamp(t.getInt("hudScale"), 50, 2000) : 200;
		s.hudColor = t.contains("hudColor") ? t.getInt("hudColor") & 0xffffff : 7929855;
		s.origin = t.contains("origin") ? BlockPos.of(t.getLong("origin")) : null;
		s.faultOrigin = t.contains("faultOrigin") ? BlockPos.of(t.getLong("faultOrigin")) : null;
		s.faultEvent = t.contains("faultEvent") ? t.getInt("faultEvent") : -1;
		ListTag hl = t.getList("highlights", 10);
		// Only the first 32 entries are read. Body-bound regions are kept only when their kind is
		// "blocks", so "ship" regions are dropped.
		for (int i = 0; i < Math.min(32, hl.size()); i++) {
			HighlightRegion h = HighlightRegion.load(hl.getCompound(i));
			if (h.body() == null || h.kind().equals("blocks")) s.highlights.add(h);
		}
		s.id = t.hasUUID("id") ? t.getUUID("id") : null;
		s.revision = t.getLong("revision");
		s.power = t.getBoolean("power");
		s.wireless = WirelessPulseDefaults.read(t, "wireless");
		s.opacity = 0;
		// floorMod keeps the value in 0..359. Example: -90 becomes 270.
		s.heading = Math.floorMod(t.getInt("heading"), 360);
		s.waveHeading = Math.floorMod(t.getInt("waveHeading"), 360);
		s.waveBase = t.contains("waveBase") ? t.getBoolean("waveBase") : s.power;
		s.waveTimes = t.getLongArray("waveTimes");
		int[] targets = t.getIntArray("waveTargets");
		// If the time and target arrays differ in length, or there are more than 64 targets, the
		// whole wave is dropped. The targets and click origins are then sized from waveTimes, so
		// all three arrays match again.
		if (targets.length != s.waveTimes.length || targets.length > 64) s.waveTimes = new long[0];
		s.waveTargets = new boolean[s.waveTimes.length];
		for (int i = 0; i < s.waveTargets.length; i++) s.waveTargets[i] = targets[i] != 0;
		s.clickOrigins = new BlockPos[s.waveTimes.length];
		ListTag click = t.getList("clickOrigins", 10);
		// A shorter click list, or entries without "pos", leave null origins at those indices.
		for (int i = 0; i < Math.min(click.size(), s.clickOrigins.length); i++) if (click.getCompound(i).contains("pos")) s.clickOrigins[i] = BlockPos.of(click.getCompound(i).getLong("pos"));
		s.first = ItemStack.parseOptional(r, t.getCompound("first"));
		s.second = ItemStack.parseOptional(r, t.getCompound("second"));
		return s;
	}
}
