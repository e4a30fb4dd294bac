/*
 * Builds a set of UUID strings and lowercases each entity id before lookup, so upper-case ids
 * still match the lowercase form that UUID.toString produces.
 */
package dev.dratebex.region;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class RadarSelfFilter {
	public static Set<String> ids(Collection<UUID> candidates) {
		var ids = new HashSet<String>();
		for (var candidate : candidates) ids.add(candidate.toString());
		return Set.copyOf(ids);
	}

	public static boolean hidden(String entityId, Set<String> ownIds) {
		return entityId != null && ownIds.contains(entityId.toLowerCase(Locale.ROOT));
	}
}
