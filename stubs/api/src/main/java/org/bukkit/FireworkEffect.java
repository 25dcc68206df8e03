/* Stand-in for the Bukkit server API: an immutable firework burst description. */
package org.bukkit;

public final class FireworkEffect {
    public enum Type {
        BALL, BALL_LARGE, STAR, BURST, CREEPER
    }

    private final Type type;
    private final boolean flicker;
    private final boolean trail;

    private FireworkEffect(Type type, boolean flicker, boolean trail) {
        this.type = type;
        this.flicker = flicker;
        this.trail = trail;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Type getType() {
        return type;
    }

    public boolean hasFlicker() {
        return flicker;
    }

    public boolean hasTrail() {
        return trail;
    }

    public static final class Builder {
        private Type type = Type.BALL;
        private boolean flicker;
        private boolean trail;

        Builder() {
        }

        public Builder with(Type type) {
            this.type = type;
            return this;
        }

        public Builder flicker(boolean flicker) {
            this.flicker = flicker;
            return this;
        }

        public Builder trail(boolean trail) {
            this.trail = trail;
            return this;
        }

        public FireworkEffect build() {
            return new FireworkEffect(type, flicker, trail);
        }
    }
}
