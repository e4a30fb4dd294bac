/*
 * Reads the public radarLinkRange field and calls its no-argument get for a number. A missing
 * field means unlimited range; other reflection failures throw IllegalStateException.
 */
package dev.dratebex.region;

/** Reads an optional radarLinkRange property by reflection. */
public final class RadarLinkRange {
    private RadarLinkRange() {}
    public static double get(Object contact) {
        try {
            Object property = contact.getClass().getField("radarLinkRange").get(contact);
            return ((Number) property.getClass().getMethod("get").invoke(property)).doubleValue();
        } catch (NoSuchFieldException unavailable) {
            return Double.POSITIVE_INFINITY;
        } catch (ReflectiveOperationException invalid) {
            throw new IllegalStateException("Unable to read radar link range", invalid);
        }
    }
}
