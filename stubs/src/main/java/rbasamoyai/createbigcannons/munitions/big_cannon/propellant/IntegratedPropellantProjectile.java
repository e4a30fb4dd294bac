// Stand-in for Create Big Cannons's IntegratedPropellantProjectile (not served here): only what the mod calls.
package rbasamoyai.createbigcannons.munitions.big_cannon.propellant;

/** A shell that carries its own charge. */
public interface IntegratedPropellantProjectile extends BigCannonPropellantBlock {
}
