// Stand-in for Sable's ParticleExtension (not served here): only what the mod calls.
package dev.ryanhcode.sable.mixinterface.particle;

import dev.ryanhcode.sable.sublevel.SubLevel;

/** Added to Particle by Sable's mixin; no stand-in class implements it. */
public interface ParticleExtension {
    SubLevel sable$getTrackingSubLevel();
}
