/*
 * Stand-in for WorldGuard's cuboid region: an id and two block corners, both inclusive.
 */
package com.sk89q.worldguard.protection.regions;

public final class ProtectedCuboidRegion {
    private final String id;
    private final int[] min;
    private final int[] max;

    /**
     * Corners are int arrays of x, y, z here, where WorldGuard's constructor takes BlockVector3
     * corners.
     */
    public ProtectedCuboidRegion(String id, int[] corner1, int[] corner2) {
        this.id = id;
        this.min = new int[3];
        this.max = new int[3];
        for (int i = 0; i < 3; i++) {
            min[i] = Math.min(corner1[i], corner2[i]);
            max[i] = Math.max(corner1[i], corner2[i]);
        }
    }

    public String getId() {
        return id;
    }

    int[] getMin() {
        return min;
    }

    int[] getMax() {
        return max;
    }

    public boolean contains(double x, double y, double z) {
        double[] point = {Math.floor(x), Math.floor(y), Math.floor(z)};
        for (int i = 0; i < 3; i++) {
            if (point[i] < min[i] || point[i] > max[i]) {
                return false;
            }
        }
        return true;
    }
}
