// Stand-in for Create Big Cannons's IBigCannonBlockEntity (not served here): only what the mod calls.
package rbasamoyai.createbigcannons.cannons.big_cannons;

/** A big cannon barrel or breech block entity; its behaviour holds the block loaded in it. */
public interface IBigCannonBlockEntity {
    BigCannonBehavior cannonBehavior();
}
