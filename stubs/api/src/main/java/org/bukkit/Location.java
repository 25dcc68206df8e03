/* Stand-in for the Bukkit server API: a position in a world, with the direction it faces. */
package org.bukkit;

import java.util.Objects;

import org.bukkit.util.Vector;

public class Location {
    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0f, 0f);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Location add(double x, double y, double z) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    public Vector toVector() {
        return new Vector(x, y, z);
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    @Override
    public boolean equals(Object obj) {
        // Two locations match here only when their worlds are the same object, while real Bukkit
        // compares the worlds with equals.
        return obj instanceof Location other && world == other.world && Double.compare(x, other.x) == 0
                && Double.compare(y, other.y) == 0 && Double.compare(z, other.z) == 0
                && Float.compare(yaw, other.yaw) == 0 && Float.compare(pitch, other.pitch) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z, yaw, pitch);
    }

    @Override
    public String toString() {
        // This text form differs from real Bukkit's, which reads like
        // Location{world=...,x=...,y=...,z=...,pitch=...,yaw=...}.
        return "Location(" + (world == null ? "no world" : world.getName()) + " " + x + " " + y + " " + z
                + " yaw " + yaw + " pitch " + pitch + ")";
    }
}
