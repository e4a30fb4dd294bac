// Stand-in for Create Big Cannons's BallisticPropertiesComponent (not served here): only what the mod calls.
package rbasamoyai.createbigcannons.munitions.config.components;

/** A projectile's ballistics; gravity is in blocks per tick squared (negative pulls down). */
public record BallisticPropertiesComponent(double gravity) {
}
