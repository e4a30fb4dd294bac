/*
 * Finds the cells a boundary set encloses, in a grid shifted one cell past min. Boundary cells are
 * written as 1 into a sparse byte grid. A breadth-first fill from index 0 then marks every open
 * cell it can reach through the six face neighbours as 2. Cells left at 0 become the interior and
 * are shifted back to world coordinates.
 */
package dev.dratebex.region;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Flood-fills a padded box from outside; cells not reached are the enclosed interior. */
public final class WideEnclosure {
/**
 * Sparse byte array split into 65536-entry pages keyed by index >>> 16; entries that were never
 * written read as 0.
 */
public static final class Pages {
  private final Map<Long, byte[]> values = new HashMap<>();

  public byte get(long index) {
    var page = values.get(index >>> 16);
    return page == null ? 0 : page[(int) (index & 0xFFFFL)];
  }

  public void set(long index, byte value) {
    values.computeIfAbsent(index >>> 16, ignored -> new byte[0x10000])[(int) (index & 0xFFFFL)] = value;
  }
}
  static Enclosure.Result detect(java.util.Set<Enclosure.Cell> boundary, Enclosure.Cell min, Enclosure.Cell max,
      long sizeX, long sizeY, long sizeZ, long volume) {
    var wall = new Pages();
    for (var cell : boundary)
      wall.set(((long) cell.y() - min.y() + 1) * sizeZ * sizeX
          + ((long) cell.z() - min.z() + 1) * sizeX + ((long) cell.x() - min.x() + 1), (byte) 1);
    var queue = new ArrayDeque<Long>(); queue.add(0L); wall.set(0L, (byte) 2);
    while (!queue.isEmpty()) {
      var current = queue.removeFirst();
      var x=current%sizeX;var z=(current/sizeX)%sizeZ;
      var y=current/(sizeX*sizeZ);
      if (x>0) visit(wall,queue,current-1L);
      if(x+1<sizeX) visit(wall,queue,current+1L);
      if(z>0) visit(wall,queue,current-sizeX);
      if(z+1<sizeZ) visit(wall,queue,current+sizeX);
      if(y>0) visit(wall,queue,current-sizeX*sizeZ);
      if(y+1<sizeY) visit(wall,queue,current+sizeX*sizeZ);
    }
    var interior = new HashSet<Enclosure.Cell>();
    for (var position = 0L; position < volume; ++position) if (wall.get(position) == 0) {
        var x=position%sizeX;var z=(position/sizeX)%sizeZ;
        var y=position/(sizeX*sizeZ);
        interior.add(new Enclosure.Cell((int)(min.x()-1+x),(int)(min.y()-1+y),(int)(min.z()-1+z)));
    }
    // Thrown when every non-wall cell was reached from outside.
    if (interior.isEmpty()) throw new IllegalArgumentException("未找到封闭内部：请补齐显示器外壳，普通门或普通方块不能代替显示器及座舱门边界。");
    return new Enclosure.Result(Set.copyOf(boundary), Set.copyOf(interior), min, max);
  }
  private static void visit(Pages wall, ArrayDeque<Long> queue,long adjacent){if(wall.get(adjacent)==0){wall.set(adjacent,(byte)2);queue.addLast(adjacent);}}
}
