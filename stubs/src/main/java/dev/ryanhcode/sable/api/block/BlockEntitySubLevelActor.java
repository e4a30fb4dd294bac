// Stand-in for Sable's BlockEntitySubLevelActor (not served here): only what the mod calls.
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.sublevel.SubLevel;

/** A block entity in a plot that acts on sub-levels; it names the sub-levels it is joined to (or null). */
public interface BlockEntitySubLevelActor {
    Iterable<SubLevel> sable$getConnectionDependencies();
}
