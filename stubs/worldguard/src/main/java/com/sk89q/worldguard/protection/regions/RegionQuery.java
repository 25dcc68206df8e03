/*
 * Stand-in for WorldGuard's region query: finds the regions that contain a location.
 */
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.ApplicableRegionSet;

import java.util.LinkedHashSet;
import java.util.Set;

public final class RegionQuery {
    private final RegionContainer container;

    RegionQuery(RegionContainer container) {
        this.container = container;
    }

    public ApplicableRegionSet getApplicableRegions(Location location) {
        Set<ProtectedCuboidRegion> found = new LinkedHashSet<>();
        for (ProtectedCuboidRegion region : container.getRegions(location.getWorldName())) {
            if (region.contains(location.getX(), location.getY(), location.getZ())) {
                found.add(region);
            }
        }
        // ApplicableRegionSet's Set.copyOf drops this order, while WorldGuard sorts applicable
        // regions by priority.
        return new ApplicableRegionSet(found);
    }
}
