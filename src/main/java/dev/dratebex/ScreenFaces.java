/*
 * Decides which faces of display blocks, doors, trapdoors and attached panels look into a cabin,
 * and writes that choice back into block states and the panel store. collect gathers connected
 * screen cells by flood fill. detect tries the closed-enclosure solver and falls back to an
 * open-cabin solve built from face masks. paint then asks inward about every wall cell. Face masks
 * use one bit per Direction, indexed by get3DDataValue, and placed and selectFace invalidate
 * ScreenTopologyCache before rebuilding.
 */
package dev.dratebex;

import dev.dratebex.region.Enclosure;
import dev.dratebex.region.OpenCabin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Keeps display faces aligned with enclosure-interior rules. */
public final class ScreenFaces {
    private static Enclosure.Cell cell(BlockPos p) { return new Enclosure.Cell(p.getX(), p.getY(), p.getZ()); }

    public static boolean isScreen(Level level, BlockPos p) {
        return DrateBex.isScreen(level.getBlockState(p)) || PanelStore.mask(level, p) != 0;
    }

    /**
     * A face is usable when it lies on the axis a flat block is mounted on (both sides of a
     * trapdoor, thin display or door), on any side of a full display, or where a panel bit is set.
     * Example: a thin display whose attached face is north supports north and south only.
     */
    public static boolean supportsFace(Level level, BlockPos p, Direction face) {
        BlockState state = level.getBlockState(p);
        if (state.is(DrateBex.TRAPDOOR.get()))
            return face.getAxis() == CockpitTrapdoor.attached(state).getAxis();
        if (state.is(DrateBex.THIN_DISPLAY.get()))
            return face.getAxis() == state.getValue(ThinDisplayBlock.ATTACHED_FACE).getAxis();
        if (DrateBex.isDoor(state))
            return face.getAxis() == state.getValue(DoorBlock.FACING).getAxis();
        return state.is(DrateBex.DISPLAY.get()) || (PanelStore.mask(level, p) & 1 << face.get3DDataValue()) != 0;
    }

    /**
     * A closed solve is rejected when a thin display or closed trapdoor touches interior on a side
     * it cannot show, such as interior beside its edge. The open-cabin path is then used instead,
     * as it is when the solver throws IllegalArgumentException.
     */
    public static Enclosure.Result detect(Level level, Set<Enclosure.Cell> screens, BlockPos seed) {
        try {
            Enclosure.Result result = Enclosure.detect(screens, cell(seed));
            for (Enclosure.Cell wall : result.walls()) {
                BlockPos wallPos = new BlockPos(wall.x(), wall.y(), wall.z());
                BlockState state = level.getBlockState(wallPos);
                if (!state.is(DrateBex.THIN_DISPLAY.get())
                        && (!state.is(DrateBex.TRAPDOOR.get()) || state.getValue(CockpitTrapdoor.OPEN)))
                    continue;
                for (Direction f : Direction.values()) {
                    if (result.interior().contains(cell(wallPos.relative(f))) && !supportsFace(level, wallPos, f))
                        return open(level, screens, seed);
                }
            }
            return result;
        } catch (IllegalArgumentException ignored) {
            return open(level, screens, seed);
        }
    }

    /**
     * Merges every explicit face choice: panel bits, the FACES property, and door SIDES, where bit
     * 1 maps to the door's facing and bit 2 to its opposite. Zero means the block has no chosen
     * face.
     */
    public static int assigned(Level level, BlockPos p) {
        int mask = PanelStore.mask(level, p);
        BlockState state = level.getBlockState(p);
        if (state.hasProperty(DrateBex.DisplayBlock.FACES)) mask |= state.getValue(DrateBex.DisplayBlock.FACES);
        if (DrateBex.isDoor(state)) {
            Direction facing = state.getValue(DoorBlock.FACING);
            int sides = state.getValue(CockpitDoor.SIDES);
            if ((sides & 1) != 0) mask |= 1 << facing.get3DDataValue();
            if ((sides & 2) != 0) mask |= 1 << facing.getOpposite().get3DDataValue();
        }
        return mask;
    }

    private static void addFaces(List<OpenCabin.Face> out, Enclosure.Cell cell, int mask) {
        for (Direction f : Direction.values()) {
            if ((mask & 1 << f.get3DDataValue()) != 0)
                out.add(new OpenCabin.Face(cell, f.getStepX(), f.getStepY(), f.getStepZ()));
        }
    }

    /**
     * Runs in two passes. Explicit faces give a first center; when there are none, the cabin block
     * entity's manualFaces are used, limited to faces each block supports. Each unassigned full or
     * thin display then gets the supported face pointing most toward that center, and the solve is
     * rerun with those faces added.
     */
    private static Enclosure.Result open(Level level, Set<Enclosure.Cell> screens, BlockPos seed) {
        List<OpenCabin.Face> faces = new ArrayList<>();
        for (Enclosure.Cell cell : screens)
            addFaces(faces, cell, assigned(level, new BlockPos(cell.x(), cell.y(), cell.z())));
        if (faces.isEmpty() && level.getBlockEntity(seed) instanceof CabinEntity cabin && cabin.settings.manualFaces != 0)
            for (Enclosure.Cell cell : screens) {
                BlockPos p = new BlockPos(cell.x(), cell.y(), cell.z()); int mask = 0;
                for (Direction f : Direction.values())
                    if ((cabin.settings.manualFaces & 1 << f.get3DDataValue()) != 0 && supportsFace(level, p, f)) mask |= 1 << f.get3DDataValue();
                addFaces(faces, cell, mask);
            }
        Enclosure.Result result = OpenCabin.detect(faces);
        for (Enclosure.Cell cell : screens) {
            BlockPos p = new BlockPos(cell.x(), cell.y(), cell.z());
            if (assigned(level, p) != 0) continue;
            BlockState state = level.getBlockState(p);
            if (!state.is(DrateBex.DISPLAY.get()) && !state.is(DrateBex.THIN_DISPLAY.get())) continue;
            Direction best = null; double score = -Double.MAX_VALUE;
            for (Direction f : Direction.values()) {
                if (!supportsFace(level, p, f)) continue;
                // Dot product of the face normal with the vector from the block's center to the
                // cabin center. Example: a block at (0,0,0) with center (5.5,0.5,0.5) scores east
                // 5, west -5 and the rest 0, so east wins; ties keep the earlier Direction because
                // the comparison is strict.
                double dot = (result.centerX() - cell.x() - .5) * f.getStepX()
                        + (result.centerY() - cell.y() - .5) * f.getStepY()
                        + (result.centerZ() - cell.z() - .5) * f.getStepZ();
                if (dot > score) { score = dot; best = f; }
            }
            if (best != null) addFaces(faces, cell, 1 << best.get3DDataValue());
        }
        return OpenCabin.detect(faces);
    }

    /**
     * Closed results use interior adjacency. Open results use the assigned mask, or, when nothing
     * is assigned, the same center-facing choice that open makes, so both agree on the face.
     */
    public static boolean inward(Level level, Enclosure.Result result, BlockPos p, Direction face) {
        if (result == null || !supportsFace(level, p, face)) return false;
        int mask = assigned(level, p);
        if (!result.open()) return result.interior().contains(cell(p.relative(face)));
        if (mask != 0) return (mask & 1 << face.get3DDataValue()) != 0;
        Direction best = null; double score = -Double.MAX_VALUE;
        for (Direction f : Direction.values()) {
            if (!supportsFace(level, p, f)) continue;
            double dot = (result.centerX()-p.getX()-.5)*f.getStepX()
                    + (result.centerY()-p.getY()-.5)*f.getStepY()
                    + (result.centerZ()-p.getZ()-.5)*f.getStepZ();
            if (dot > score) { score = dot; best = f; }
        }
        return face == best;
    }

    /**
     * Server-only reaction to a screen change. The cache is dropped first so the rescan sees
     * current blocks, and a solver failure leaves faces as they were.
     */
    public static void placed(Level level, BlockPos p) {
        if (level.isClientSide) return;
        ScreenTopologyCache.invalidate(level);
        try { paint(level, scan(level, p)); } catch (IllegalArgumentException ignored) { }
    }

    /**
     * Replaces the whole FACES mask with the single chosen face, with flag 2 syncing clients. The
     * cache and cabins are then rebuilt so the change takes effect.
     */
    public static void selectFace(Level level, BlockPos p, Direction face) {
        BlockState state = level.getBlockState(p);
        if (!supportsFace(level, p, face)) return;
        level.setBlock(p, state.setValue(DrateBex.DisplayBlock.FACES, 1 << face.get3DDataValue()), 2);
        ScreenTopologyCache.invalidate(level);
        CabinManager.rebuild(level);
    }

    public static Enclosure.Result scan(Level level, BlockPos p) {
        return detect(level, collect(level, p), p);
    }

    /**
     * Breadth-first flood fill over all 26 neighbours, diagonals included, limited to loaded
     * chunks. A non-screen seed yields an empty set; neighbours are queued only after passing
     * isScreen, and seen stops revisits.
     */
    public static Set<Enclosure.Cell> collect(Level level, BlockPos p) {
        Set<Enclosure.Cell> screens = new HashSet<>();
        Set<BlockPos> seen = new HashSet<>(); ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(p); seen.add(p);
        while (!queue.isEmpty()) {
            BlockPos at = queue.remove();
            if (!isScreen(level, at)) continue;
            screens.add(cell(at));
            for (int x=-1;x<=1;x++) for (int y=-1;y<=1;y++) for (int z=-1;z<=1;z++) {
                BlockPos next = at.offset(x,y,z);
                if (seen.add(next) && level.hasChunkAt(next) && isScreen(level, next)) queue.add(next);
            }
        }
        return screens;
    }

    /**
     * Displays and trapdoors get a FACES mask and doors get SIDES bits. Panels are checked
     * separately, so a display that also carries panels gets both.
     */
    public static void paint(Level level, Enclosure.Result result) {
        for (Enclosure.Cell wall : result.walls()) {
            BlockPos p = new BlockPos(wall.x(), wall.y(), wall.z());
            BlockState old = level.getBlockState(p), state = old;
            if (old.is(DrateBex.DISPLAY.get()) || old.is(DrateBex.THIN_DISPLAY.get()) || old.is(DrateBex.TRAPDOOR.get())) {
                int mask = 0;
                for (Direction f : Direction.values()) if (inward(level, result, p, f)) mask |= 1 << f.get3DDataValue();
                state = old.setValue(DrateBex.DisplayBlock.FACES, mask);
            } else if (DrateBex.isDoor(old)) {
                Direction facing = old.getValue(DoorBlock.FACING);
                int sides = (inward(level, result, p, facing) ? 1 : 0)
                        | (inward(level, result, p, facing.getOpposite()) ? 2 : 0);
                state = old.setValue(CockpitDoor.SIDES, sides);
            }
            if (PanelStore.mask(level, p) != 0) {
                int mask = 0;
                for (Direction f : Direction.values()) if (inward(level, result, p, f)) mask |= 1 << f.get3DDataValue();
                PanelStore.paint(level, p, mask);
            }
            // setValue returns the same state instance when nothing changed, so unchanged walls
            // skip the block update.
            if (state != old) level.setBlock(p, state, Block.UPDATE_CLIENTS);
        }
    }
}
