// Stand-in for Sable's ClipContextExtension (not served here): only what the mod calls.
package dev.ryanhcode.sable.mixinterface.clip_overwrite;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.function.Predicate;

/** Added to ClipContext by Sable's mixin; no stand-in class implements it. */
public interface ClipContextExtension {
    void sable$setSubLevelIgnoring(Predicate<SubLevel> ignoring);
}
