/*
 * Exercises the shape rules behind cabin detection with hand-built cell sets. Enclosure.detect
 * finds the closed shell joined to a seed cell, together with its interior. OpenCabin.detect
 * builds an open cabin from panel faces and their normals. GroupedCabin combines shapes that touch
 * and checks that no shape belongs to two bodies. The shell helper builds the hollow boxes used as
 * walls, optionally with holes.
 */
package dev.dratebex.region;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The shape rules that cabin detection rests on. */
class CabinShapeTest {
    /** The shell of a box from (x0,y0,z0) to (x1,y1,z1), without the cells listed in gaps. */
    static Set<Enclosure.Cell> shell(int x0, int y0, int z0, int x1, int y1, int z1, Enclosure.Cell... gaps) {
        // Keeps a cell when any of its coordinates lies on a bound. For (0,0,0) to (3,4,3) that is
        // 4*5*4 = 80 cells minus the 2*3*2 = 12 inner ones, 68 walls.
        Set<Enclosure.Cell> cells = new HashSet<>();
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++)
            if (x == x0 || x == x1 || y == y0 || y == y1 || z == z0 || z == z1) cells.add(new Enclosure.Cell(x, y, z));
        // Removing gap cells that are not in the shell changes nothing.
        cells.removeAll(List.of(gaps));
        return cells;
    }

    @Test
    void closedShellGivesItsInterior() {
        Set<Enclosure.Cell> walls = shell(0, 0, 0, 3, 4, 3);
        Set<Enclosure.Cell> stray = new HashSet<>(walls);
        // A cell far from the shell and not joined to it must be left out of the walls.
        stray.add(new Enclosure.Cell(10, 10, 10));
        Enclosure.Result result = Enclosure.detect(stray, new Enclosure.Cell(0, 0, 0));
        assertEquals(walls, result.walls(), "a screen not joined to the seed is no wall");
        // The interior of the 0..3, 0..4, 0..3 shell is x 1..2, y 1..3 and z 1..2, which is 2*3*2
        // = 12 cells.
        assertEquals(2 * 3 * 2, result.interior().size());
        assertTrue(result.interior().contains(new Enclosure.Cell(1, 1, 1)));
        assertFalse(result.open());
        // max is the largest corner of the walls, not of the interior.
        assertEquals(new Enclosure.Cell(3, 4, 3), result.max());
    }

    @Test
    void openShapeIsRefused() {
        // Without wall cell (1,1,0) the inside joins the outside, so detection throws.
        Set<Enclosure.Cell> holed = shell(0, 0, 0, 3, 3, 3, new Enclosure.Cell(1, 1, 0));
        assertThrows(IllegalArgumentException.class, () -> Enclosure.detect(holed, new Enclosure.Cell(0, 0, 0)));
        // A seed outside every wall cell is refused as well.
        assertThrows(IllegalArgumentException.class, () -> Enclosure.detect(holed, new Enclosure.Cell(9, 9, 9)));
    }

    @Test
    void openCabinSeedsAirInFrontOfItsPanels() {
        // One wall of panels facing +z: the air in front of it is the cabin, the centre is on the
        // normal side.
        List<OpenCabin.Face> faces = new java.util.ArrayList<>();
        for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++)
            faces.add(new OpenCabin.Face(new Enclosure.Cell(x, y, 0), 0, 0, 1));
        Enclosure.Result result = OpenCabin.detect(faces);
        assertTrue(result.open());
        // With the panels on z = 0, the centre lies more than one block along +z.
        assertTrue(result.centerZ() > 1.0);
        assertFalse(result.interior().isEmpty());
        assertTrue(result.interior().stream().allMatch(cell -> cell.z() >= 1));
        // An empty face list is refused.
        assertThrows(IllegalArgumentException.class, () -> OpenCabin.detect(List.of()));
    }

    @Test
    void openCabinFallsBackToTheCellsPastOpposingPanels() {
        // Two faces looking at each other across the same block trim the search box empty; each
        // face then walks out along its normal.
        Enclosure.Cell block = new Enclosure.Cell(0, 0, 0);
        Enclosure.Result result = OpenCabin.detect(List.of(new OpenCabin.Face(block, 1, 0, 0),
                new OpenCabin.Face(block, -1, 0, 0)));
        // Both faces sit on one block, so the interior is the neighbour cell along each normal:
        // (1,0,0) and (-1,0,0).
        assertEquals(Set.of(new Enclosure.Cell(1, 0, 0), new Enclosure.Cell(-1, 0, 0)), result.interior());
    }

    @Test
    void groupedShapesMustJoin() {
        Enclosure.Result left = Enclosure.detect(shell(0, 0, 0, 3, 3, 3), new Enclosure.Cell(0, 0, 0));
        Enclosure.Result right = Enclosure.detect(shell(4, 0, 0, 7, 3, 3), new Enclosure.Cell(4, 0, 0));
        Enclosure.Result far = Enclosure.detect(shell(20, 0, 0, 23, 3, 3), new Enclosure.Cell(20, 0, 0));
        // The shells 0..3 and 4..7 touch at x = 3 and x = 4, so they combine. Their interiors add
        // up, max grows to (7,3,3) and the centre stays that of left, passed as the primary shape.
        Enclosure.Result joined = GroupedCabin.combine(List.of(left, right), left);
        assertEquals(left.interior().size() + right.interior().size(), joined.interior().size());
        assertEquals(new Enclosure.Cell(7, 3, 3), joined.max());
        assertEquals(left.centerX(), joined.centerX());
        // far starts at x = 20 and does not touch left, so combining them is refused.
        assertThrows(IllegalArgumentException.class, () -> GroupedCabin.combine(List.of(left, far), left));
        // Bodies that share no shape pass; the second call lists far in two bodies and is refused.
        GroupedCabin.validateBodies(List.of(List.of(left, right), List.of(far)));
        assertThrows(IllegalArgumentException.class,
                () -> GroupedCabin.validateBodies(List.of(List.of(far), List.of(right, far))));
    }
}
