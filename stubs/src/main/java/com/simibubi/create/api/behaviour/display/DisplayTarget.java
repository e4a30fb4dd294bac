// Stand-in for Create's DisplayTarget (not served here): only what the mod calls.
package com.simibubi.create.api.behaviour.display;

/** A block that display links write to; the mod only passes none. */
public abstract class DisplayTarget {
}
