package dev.dratebex;

import dev.dratebex.region.StructureGraph;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;

import org.slf4j.LoggerFactory;

/**
 * Links between sub-levels stored by Synaxis. Synaxis is optional and reached only by name, so
 * without it there are no links. Only links that StructureGraph.physical accepts are returned.
 */
public final class SynaxisLinks {
    public record Link(UUID a, UUID b) {}

    /** Synaxis' per-level link store, read through its static links(ServerLevel). */
    private static final String STORE = "dev.synaxis.link.SynaxisLinkStore";
    private static boolean warned;

    public static List<Link> read(ServerLevel level) {
        // Checked before Class.forName, so a missing Synaxis returns no links instead of logging a
        // failure.
        if (!ModList.get().isLoaded("synaxis")) return List.of();
        try {
            List<Link> result = new ArrayList<>();
            // Reflection runs on every call; nothing is cached between reads.
            for (Object link : (Iterable<?>) Class.forName(STORE).getMethod("links", ServerLevel.class).invoke(null, level)) {
                // Each field is read through a no-argument accessor of that name, so a renamed
                // accessor fails the whole read.
                UUID a = (UUID) value(link, "a"), b = (UUID) value(link, "b");
                // String.valueOf turns a missing role into the text "null" instead of throwing.
                if (StructureGraph.physical(String.valueOf(value(link, "role")), (Boolean) value(link, "inert"),
                        (Boolean) value(link, "movable"), a, b))
                    result.add(new Link(a, b));
            }
            return result;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // An unreadable store counts as no links; it is reported once.
            if (!warned) {
                warned = true;
                LoggerFactory.getLogger("DrateBex").warn("Cannot read Synaxis links", failure);
            }
            // Any failure discards the links already read. Callers never get a partial list.
            return List.of();
        }
    }

    private static Object value(Object link, String name) throws ReflectiveOperationException {
        Method accessor = link.getClass().getMethod(name);
        return accessor.invoke(link);
    }
}
