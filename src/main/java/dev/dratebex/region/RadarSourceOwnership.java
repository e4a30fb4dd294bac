/*
 * Reports whether a non-null owner id is among the given own sources.
 */
package dev.dratebex.region;

import java.util.Set;

public final class RadarSourceOwnership {
	public static <T> boolean isOwn(Set<T> ownSources, T ownerId) {
		return ownerId != null && ownSources.contains(ownerId);
	}
}
