// Stand-in for Create Big Cannons's IAutocannonBlockEntity (not served here): only what the mod calls.
package rbasamoyai.createbigcannons.cannons.autocannon;

/** Marks an autocannon barrel or breech block entity. */
public interface IAutocannonBlockEntity {
}
