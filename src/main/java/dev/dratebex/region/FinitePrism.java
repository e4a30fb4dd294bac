/*
 * Both arrays are [min0, min1, min2, max0, max1, max2]. They merge along an axis only when the
 * other two axes match exactly and the ranges on that axis overlap or touch; otherwise the result
 * is null.
 */
package dev.dratebex.region;

/** Conservatively combines only exact-footprint finite volumes that touch or overlap along one axis. */
public final class FinitePrism {
    private FinitePrism() {}

    public static double[] merge(double[] a, double[] b) {
        for (int axis = 0; axis < 3; axis++) {
            boolean exactFootprint = true;
            for (int other = 0; other < 3; other++) {
                if (other != axis && (a[other] != b[other] || a[other + 3] != b[other + 3])) {
                    exactFootprint = false;
                }
            }
            // Example: [0,0,0,1,1,1] and [0,0,1,1,1,3] match on axes 0 and 1 and touch at 1 on
            // axis 2, giving [0,0,0,1,1,3]. NaN fails every comparison.
            if (exactFootprint && a[axis] <= b[axis + 3] && b[axis] <= a[axis + 3]) {
                var merged = a.clone();
                merged[axis] = Math.min(a[axis], b[axis]);
                merged[axis + 3] = Math.max(a[axis + 3], b[axis + 3]);
                return merged;
            }
        }
        return null;
    }
}
