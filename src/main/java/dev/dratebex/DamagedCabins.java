/*
 * Keeps per-level saved data that maps cabin UUIDs to Enclosure.Result shapes on the server. The
 * static get, put and remove methods do nothing on the client or for a null id, and get returns
 * null in those cases. put, and any remove that actually drops an entry, mark the data dirty so
 * the next save writes it. encode and decode pack each cell into a long through BlockPos and back
 * through CabinManager.cell. save and load wrap these in a "cabins" list, one compound per entry.
 */
package dev.dratebex;

import dev.dratebex.region.Enclosure;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class DamagedCabins extends SavedData {
	private final Map<UUID, Enclosure.Result> shapes = new HashMap<>();

	private static DamagedCabins data(Level level) {
		// The cast to ServerLevel means this must never run on the client; each public accessor
		// checks isClientSide before calling it.
		var context = new Factory<DamagedCabins>(DamagedCabins::new, DamagedCabins::load, null);

		return ((ServerLevel) level).getDataStorage().computeIfAbsent(context, "omni_display_damaged_cabins");
	}

	public static Enclosure.Result get(Level level, UUID id) {
		return id == null || level.isClientSide ? null : data(level).shapes.get(id);
	}

	public static void put(Level level, UUID id, Enclosure.Result shape) {
		if (id == null || level.isClientSide)
			return;

		var data = data(level);
		data.shapes.put(id, shape);
		data.setDirty();
	}

	public static void remove(Level level, UUID id) {
		if (id == null || level.isClientSide)
			return;

		var data = data(level);

		// Dirty is only set when an entry existed, so removing an unknown id triggers no save.
		if (data.shapes.remove(id) != null)
			data.setDirty();
	}

	public static CompoundTag encode(Enclosure.Result shape) {
		var tag = new CompoundTag();

		// BlockPos.asLong packs x and z into 26 bits and y into 12 bits, so cells must lie in that
		// range to decode back to the same coordinates.
		tag.putLongArray("walls", shape.walls().stream().mapToLong(
				cell -> new BlockPos(cell.x(), cell.y(), cell.z()).asLong()).toArray());

		tag.putLongArray("inside", shape.interior().stream().mapToLong(
				cell -> new BlockPos(cell.x(), cell.y(), cell.z()).asLong()).toArray());

		tag.putLong("min", new BlockPos(shape.min().x(), shape.min().y(), shape.min().z()).asLong());
		tag.putLong("max", new BlockPos(shape.max().x(), shape.max().y(), shape.max().z()).asLong());
		return tag;
	}

	public static Enclosure.Result decode(CompoundTag tag) {
		var walls = new HashSet<Enclosure.Cell>();
		var inside = new HashSet<Enclosure.Cell>();

		// A missing key yields an empty array and so an empty set. A missing min or max reads as
		// 0, which decodes to the cell at 0, 0, 0.
		for (long packed : tag.getLongArray("walls"))
			walls.add(CabinManager.cell(BlockPos.of(packed)));

		for (long packed : tag.getLongArray("inside"))
			inside.add(CabinManager.cell(BlockPos.of(packed)));

		// Set.copyOf gives the result unmodifiable sets.
		return new Enclosure.Result(
				Set.copyOf(walls),
				Set.copyOf(inside),
				CabinManager.cell(BlockPos.of(tag.getLong("min"))),
				CabinManager.cell(BlockPos.of(tag.getLong("max"))));
	}

	private static DamagedCabins load(CompoundTag tag, HolderLookup.Provider provider) {
		var data = new DamagedCabins();

		for (var element : tag.getList("cabins", Tag.TAG_COMPOUND)) {
			var cabin = (CompoundTag) element;

			// Entries without an "id" UUID are dropped silently on load.
			if (cabin.hasUUID("id"))
				data.shapes.put(cabin.getUUID("id"), decode(cabin));
		}

		return data;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
		var cabins = new ListTag();

		for (var entry : shapes.entrySet()) {
			var data = encode(entry.getValue());
			// The id is written into the same compound as the walls, inside, min and max keys,
			// which is the layout load reads back.
			data.putUUID("id", entry.getKey());
			cabins.add(data);
		}

		tag.put("cabins", cabins);
		return tag;
	}
}
