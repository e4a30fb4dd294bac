// Stand-in for Sable's EntityMovementExtension (not served here): only what the mod calls.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

import dev.ryanhcode.sable.sublevel.SubLevel;

/** Added to Entity by Sable's mixin; no stand-in class implements it. */
public interface EntityMovementExtension {
    SubLevel sable$getTrackingSubLevel();
}
