/*
 * Picks which of a screen's targets to show. The primary comes first when live, then each other
 * live target that is display-link bound, or both active and a display-link shortcut. The result
 * is an unmodifiable list in that order.
 */
package dev.dratebex.region;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Selection of the live, active displays for one screen. */
public final class ActiveScreenViews {
    private ActiveScreenViews() {}

    public static <T> List<T> select(List<T> targets, T primary,
            Predicate<T> active,
            Predicate<T> displayLinkShortcut,
            Predicate<T> displayLinkBound,
            Predicate<T> live) {
        var selected = new ArrayList<T>();
        if (live.test(primary)) selected.add(primary);
        for (T target : targets) {
            // The primary is skipped here by reference, so it never appears twice.
            if (target == primary || !live.test(target)) continue;
            if (displayLinkBound.test(target)
                    || active.test(target) && displayLinkShortcut.test(target)) {
                selected.add(target);
            }
        }
        return List.copyOf(selected);
    }
}
