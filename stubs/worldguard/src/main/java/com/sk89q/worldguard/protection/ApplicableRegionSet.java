/*
 * Stand-in for WorldGuard's set of regions that apply at a point.
 */
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;

import java.util.Set;

public final class ApplicableRegionSet {
    private final Set<ProtectedCuboidRegion> regions;

    public ApplicableRegionSet(Set<ProtectedCuboidRegion> regions) {
        this.regions = Set.copyOf(regions);
    }

    public Set<ProtectedCuboidRegion> getRegions() {
        return regions;
    }
}
